package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import app.contracts.SymbolInfo;
import control.Record;
import text.StringUtils;

/**
 * The header of the chart's price selection: the contract and its last price. A click asks for market data (or,
 * where only primary data is available, a snapshot).
 */
public class PriceSelectHeaderAdapter extends BaseSymbolOrderHolder {
    /** The prices come from snapshots instead of streaming market data. */
    public boolean snapshot;

    public PriceSelectHeaderAdapter(Activity activity, View root, View.OnClickListener clickListener, boolean primaryOnly, Record record) {
        super(activity, root, clickListener, primaryOnly, record);
        snapshot = primaryOnly;
        updateFromRecord(record);
    }

    @Override
    public void updateFromRecord(Record record) {
        if (root instanceof TextView) {
            String text = "";
            if (record != null) {
                String last = record.lastPrice();
                text = StringUtils.isNotEmpty(last) ? SymbolInfo.describeRecord(record) + " " + last : SymbolInfo.describeRecord(record);
            }
            ((TextView) root).setText(text);
        }
    }

    /** The prices are taken from snapshots from now on. */
    public void switchToSnapshot() {
        snapshot = true;
        refresh();
    }

    public void setAlpha(float alpha) {
        root.setAlpha(alpha);
    }
}
