/*
 * Defines the low-price column of portfolio tables in a single and a pair form. A cell shows
 * getRecordValue of the position's market data record; getValue is left to the base chain, which
 * ends in null, so a position without a record or low shows an empty cell.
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
 * The day's low price in portfolio tables, from the position's market data.
 */
public class LowColumn extends PortfolioColumn {

    /**
     * Read once, when the class loads; the base constructor uses the id as both column id and
     * width.
     */
    public static final int columnId = ResourceStrings.getInteger(ColorIds.low_column);
    public static final int pairColumnId = ResourceStrings.getInteger(ColorIds.low_pair_column);

    public LowColumn(String id, int titleResId) {
        super(id, titleResId, ViewIds.column_value, new String[]{ResourceStrings.getString(StringIds.low_header)});
    }

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultLayout(new LowColumn("p.low", columnId));
    }

    public static TableColumn createPairColumn() {
        return TableColumn.applyDefaultWidths(new LowColumn("pp.low", pairColumnId));
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(StringIds.low_title);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.LOW};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.low();
    }
}
