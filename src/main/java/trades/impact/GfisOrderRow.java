/*
 * Special trade row for GFIS entries, reporting a fixed sort rank of 2 and a size flag of true.
 */
package trades.impact;

import atws.activity.trades.TradeRow;

public final class GfisOrderRow extends TradeRow.SpecialTradeRow {
    @Override
    public int getSortRank() {
        return 2;
    }

    @Override
    public boolean getSize() {
        return true;
    }
}
