/*
 * Defines the market-value column. It reads the market value from a position or a record and
 * subscribes to the market-value field. Its cell holder displays the column's display value and
 * sets it as a content description tagged "MARKET_VALUE_COLUMN". The factories produce a
 * standalone column with the default layout and a pair-table column with only the default widths.
 */
package portfolio.columns;

import android.view.View;

import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;
import control.Record;
import app.resources2.ResourceStrings;
import resources.AppStrings;
import app.marketdata.MarketDataField;
import portfolio.PositionRecord;
import resources.ColorIds;
import resources.StringIds;
import resources.ViewIds;

/**
 * Market Value Column in Portfolio tables.
 */
public class MarketValueColumn extends PortfolioColumn {
    /**
     * Both ids are read from resources when the class loads.
     */
    public static final int columnId = ResourceStrings.getInteger(ColorIds.market_value_column);
    public static final int pairColumnId = ResourceStrings.getInteger(ColorIds.market_value_pair_column);

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultLayout(new MarketValueColumn("p.mkt.val", columnId));
    }

    public static TableColumn createPairColumn() {
        return TableColumn.applyDefaultWidths(new MarketValueColumn("pp.mkt.val", pairColumnId));
    }

    @Override
    public String getTitle() {
        // The title is taken from AppStrings, while the header in the constructor comes from
        // ResourceStrings.
        return AppStrings.getString(AppStrings.MARKET_VALUE);
    }

    @Override
    public CellHolder createCellHolder(View view) {
        return new CellHolder(view, getKey(), getWeight()) {
            @Override
            public String getDisplayText(PositionRecord position) {
                // The text comes from the outer column's getDisplayValue and doubles as the
                // content description.
                String s = MarketValueColumn.this.getDisplayValue(position);
                BaseUIUtil.setContentDescriptionByMode(view, s, "MARKET_VALUE_COLUMN");
                return s;
            }
        };
    }

    @Override
    public String getValue(PositionRecord pos) {
        // Both the position path and the record path read a market value.
        return pos.getMarketValue();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.MARKET_VALUE };
    }

    @Override
    public String getRecordValue(Record r) {
        return r.getMarketValue();
    }

    public MarketValueColumn(String id, int titleResId) {
        // This constructor applies no layout; the factories apply it.
        super(id, titleResId, ViewIds.column_value, new String[]{ResourceStrings.getString(StringIds.market_value_header)});
    }
}
