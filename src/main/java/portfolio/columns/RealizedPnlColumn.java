/*
 * Defines the realized-PnL column. Its color rules prefer a color stored with the row data:
 * getColorFor falls back to the base holder's color, and getDefaultColor falls back to the sign
 * color of the cell text. Values are the position's local currency or the record's realized PnL.
 * The column subscribes to the realized-PnL field. The tooltip reuses the header string.
 */
package portfolio.columns;

import android.view.View;

import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;
import control.Record;
import app.resources2.ResourceStrings;
import app.marketdata.MarketDataField;
import model2.ColumnModelBase;
import portfolio.PositionRecord;
import resources.ColorIds;
import resources.StringIds;
import resources.ViewIds;

/**
 * Realized PNL column in portfolio table.
 */
public class RealizedPnlColumn extends PortfolioColumn {
    /**
     * Both ids are read from resources at class load, one for each variant.
     */
    public static final int columnId = ResourceStrings.getInteger(ColorIds.realized_pnl_column);
    public static final int pairColumnId = ResourceStrings.getInteger(ColorIds.realized_pnl_pair_column);

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultLayout(new RealizedPnlColumn("p.rlz.pnl", columnId));
    }

    public static TableColumn createPairColumn() {
        return TableColumn.applyDefaultWidths(new RealizedPnlColumn("pp.rlz.pnl", pairColumnId));
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(StringIds.realized_pnl_title);
    }

    @Override
    public CellHolder createCellHolder(View view) {
        return new CellHolder(view, getKey(), getWeight()) {
            @Override
            public int getColorFor(ColumnModelBase data, int position) {
                // Integer.MAX_VALUE means no color is stored, so the base getColorFor decides; any
                // other value is used directly.
                int color = getStoredColor(data);
                if (color == Integer.MAX_VALUE) {
                    return super.getColorFor(data, position);
                }
                return color;
            }

            @Override
            public String getDisplayText(PositionRecord position) {
                // The text comes from the outer column and is set as the "REALIZED_PNL_COLUMN"
                // content description.
                String string = RealizedPnlColumn.this.getDisplayValue(position);
                BaseUIUtil.setContentDescriptionByMode(view, string, "REALIZED_PNL_COLUMN");
                return string;
            }

            @Override
            public int getDefaultColor(ColumnModelBase data) {
                // Same sentinel check, but the fallback here is the sign color. For example, text
                // "-40.00" with nothing stored gets the color returned for that negative string.
                int color = getStoredColor(data);
                if (color == Integer.MAX_VALUE) {
                    return BaseUIUtil.getSignColor(getCellText(data), getContext2());
                }
                return color;
            }
        };
    }

    @Override
    public String getValue(PositionRecord pos) {
        // The position's local currency serves as this column's value.
        return pos.getLocalCurrency();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.REALIZED_PNL };
    }

    @Override
    public String getRecordValue(Record r) {
        return r.realizedPnl();
    }

    @Override
    public String getTooltip() {
        // The tooltip is the same header string the constructor places in the header array.
        return ResourceStrings.getString(StringIds.realized_pnl_header);
    }

    public RealizedPnlColumn(String id, int titleResId) {
        super(id, titleResId, ViewIds.column_value, new String[]{ResourceStrings.getString(StringIds.realized_pnl_header)});
    }
}
