/*
 * Defines the open-price column of portfolio tables in a single and a pair form. The cell text
 * comes from the OPEN value of the position's market data record; without a record the base chain
 * gives null and the cell is empty.
 */
package portfolio.columns;

import app.marketdata.MarketDataField;
import app.resources2.ResourceStrings;
import atws.shared.ui.table.TableColumn;
import control.Record;
import resources.ColorIds;
import resources.StringIds;
import resources.ViewIds;

/**
 * The day's open price in portfolio tables, from the position's market data.
 */
public class OpenColumn extends PortfolioColumn {

    public static final int columnId = ResourceStrings.getInteger(ColorIds.open_column);
    public static final int pairColumnId = ResourceStrings.getInteger(ColorIds.open_pair_column);

    public OpenColumn(String id, int titleResId) {
        super(id, titleResId, ViewIds.column_value, new String[]{ResourceStrings.getString(StringIds.open_header)});
    }

    /**
     * "p." keys the single column and "pp." the pair one; each construction registers the column
     * under its key, replacing an earlier column with that key.
     */
    public static TableColumn createColumn() {
        return TableColumn.applyDefaultLayout(new OpenColumn("p.open", columnId));
    }

    public static TableColumn createPairColumn() {
        return TableColumn.applyDefaultWidths(new OpenColumn("pp.open", pairColumnId));
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(StringIds.open_title);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.OPEN};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.open();
    }
}
