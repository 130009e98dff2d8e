package atws.shared.activity.orders;

import android.view.View;

import app.flags.OrderPreviewModel;
import control.Record;
import orders.OrderRulesResponse;

/**
 * The rows of the order preview in the order entry's preview section: the preview's primary and secondary lines,
 * shown while a successful preview is bound and hidden otherwise.
 */
public class OrderPreviewPanel {
    public final OrderPreviewViews views;
    public final Record record;
    public final OrderEntryView2 host;
    /** The account's buying power cell and the order rules of the last bound preview. */
    public CellHolder allowedFields;
    public OrderRulesResponse rules;

    public OrderPreviewPanel(View rootView, Record record, OrderEntryView2 host) {
        views = new OrderPreviewViews(rootView);
        this.record = record;
        this.host = host;
    }

    /** Shows the preview; a null or failed one hides the rows. */
    public void bind(OrderPreviewModel.OrderPreviewInfo preview, CellHolder allowedFields, OrderRulesResponse rules) {
        this.allowedFields = allowedFields;
        this.rules = rules;
        views.bindPreview(preview);
    }

    /** Hides the rows. */
    public void clear() {
        views.bindPreview(null);
    }
}
