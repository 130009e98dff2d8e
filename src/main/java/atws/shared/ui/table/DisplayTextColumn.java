package atws.shared.ui.table;

import android.view.View;

import control.OrderEntryBase;
import control.Record;

import app.navigation.NavigationHub;

import options.BboExchangesDialog;

import text.StringUtils;

/**
 * Base renderer for cells that can be clicked to open a dialog of the record's BBO exchanges.
 * getCellText stores the record's bboExchanges string and the formatted value from computeValue.
 * The click action later passes those stored values, together with the current activity, to
 * BboExchangesDialog.show2.
 */
public abstract class DisplayTextColumn extends TextCellRenderer {

    /**
     * Both fields are overwritten on each getCellText call, so the dialog shows the values from
     * the most recent call on this holder.
     */
    private String rawValue, formatted;

    public abstract String computeValue(OrderEntryBase item);

    public DisplayTextColumn(View v, int columnId, int weight) {
        super(v, columnId, weight);
    }

    @Override
    public Runnable getOnClickAction() {
        return new Runnable() {
            @Override
            public void run() {
                // Runs on click, reading the fields then rather than when the Runnable was
                // created.
                BboExchangesDialog.show2(NavigationHub.getCurrentActivity(), rawValue, formatted);
            }
        };
    }

    @Override
    public String getCellText(OrderEntryBase item) {
        // A non-Record item leaves rawValue at whatever the previous call stored.
        if (item instanceof Record) {
            rawValue = ((Record) item).bboExchanges();
        }
        // The formatted text is both kept for the dialog and returned as the cell text.
        return formatted = StringUtils.format(computeValue(item));
    }

    @Override
    public boolean hasClickAction() {
        return true;
    }
}
