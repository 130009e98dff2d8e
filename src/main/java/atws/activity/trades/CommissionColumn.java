/*
 * A trade-table column that shows each trade's commission, right-aligned, with full and short
 * titles from string resources, and names the one data field it needs.
 */
package atws.activity.trades;

import android.view.Gravity;

import atws.app.R;

import app.resources2.ResourceStrings;

public class CommissionColumn extends TradeColumn {

    public final static int commissionColumnWeight = ResourceStrings.getInteger(R.integer.trade_comission_column_weight);

    public CommissionColumn() {
        super("t.co", commissionColumnWeight, Gravity.RIGHT, ResourceStrings.getString(R.string.COMMISSION));
    }

    @Override
    public String getShortTitle() {
        return ResourceStrings.getString(R.string.COMM);
    }

    @Override
    public String cellText(TradeRow row) {
        Double c = row.getOrder().getCommission();
        // A missing commission gives null cell text; otherwise Double.toString is used, so 2.5
        // shows as "2.5", with no rounding or currency.
        return c == null ? null : c.toString();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{11};
    }
}
