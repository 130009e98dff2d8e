package atws.shared.fyi;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import atws.app.R;
import atws.shared.ui.component.LinkTextView;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.ColumnLayout;
import model2.ColumnModelBase;

/**
 * The row layout of the FYI list: it makes the holder of a row view, which binds a row's title, text, details tap
 * and disclaimer. Subclasses give their own holders.
 */
public class BaseFyiRowAdapter extends ColumnLayout {

    private final BaseFyiListLogic m_listLogic;

    public BaseFyiRowAdapter(BaseFyiListLogic listLogic) {
        super(new ArrayList());
        m_listLogic = listLogic;
    }

    public BaseFyiListLogic listLogic() {
        return m_listLogic;
    }

    public FyiRowViewHolder createViewHolder(View view, FyiSubscriptionBase subscription) {
        return new FyiRowViewHolder(view, subscription);
    }

    /** The views of one FYI row. */
    public static class FyiRowViewHolder extends ColumnCell {
        public final FyiSubscriptionBase subscription;
        public final TextView symbolView;
        public final TextView descriptionView;
        public final View statusView;
        public final LinkTextView linkView;
        public final View m_disclaimerText;

        public FyiRowViewHolder(View view, FyiSubscriptionBase subscription) {
            super(view);
            this.subscription = subscription;
            symbolView = view.findViewById(R.id.SYMBOL);
            descriptionView = view.findViewById(R.id.DESCRIPTION);
            statusView = view.findViewById(R.id.more_button);
            linkView = view.findViewById(R.id.disclaimer_link);
            m_disclaimerText = view.findViewById(R.id.fyi_disclaimer_text);
        }

        @Override
        public void bind(ColumnModelBase data) {
            FyiTableRow row = (FyiTableRow) data;
            bindTitle(row);
            bindDetails(row);
            bindVisibility(row);
            bindListeners(row);
        }

        /** An open row shows its text and its disclaimer (unless hidden); a closed one (or none) only its title. */
        public void bindVisibility(FyiTableRow row) {
            boolean opened = row != null && row.state().isOpened();
            descriptionView.setVisibility(opened ? View.VISIBLE : View.GONE);
            m_disclaimerText.setVisibility(opened && !row.fyiData().isDisclaimerHidden() ? View.VISIBLE : View.GONE);
            statusView.setVisibility(row != null && !row.isLoadMoreRow() && row.notification().hasDetails() ? View.VISIBLE : View.GONE);
        }

        public void bindListeners(FyiTableRow row) {
            statusView.setOnClickListener(row.isLoadMoreRow() ? null : createMoreClickListener(row));
            linkView.setOnClickListener(row.isLoadMoreRow() ? null : v -> subscription.setDisclaimerFlag(row.getRowId(), true));
        }

        public void bindTitle(FyiTableRow row) {
            symbolView.setText(row != null ? row.symbol() : "");
        }

        /** The row's text and its disclaimer. */
        public void bindDetails(FyiTableRow row) {
            descriptionView.setText(row.description());
            if (m_disclaimerText instanceof TextView) {
                String disclaimer = row.fyiData().getDisclaimer();
                ((TextView) m_disclaimerText).setText(disclaimer != null ? disclaimer : "");
            }
        }

        /** A tap that shows the row's full (extended) text. */
        public View.OnClickListener createMoreClickListener(FyiTableRow row) {
            return v -> subscription.showExtendedHtml(row.getRowId());
        }
    }
}
