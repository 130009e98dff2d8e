/*
 * Defines the unrealized-PnL-percent column. Both the position path and the record path pass their
 * raw string through StringUtils.formatPercent. Values are shown in the percent_value view, and
 * the column subscribes to the unrealized-PnL-percent field. Its color rules prefer a color stored
 * with the row data: getColorFor falls back to the base holder's color, and getDefaultColor falls
 * back to the sign color of the cell text.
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
import text.StringUtils;

/**
 * Unrealized PNL per cent Column in Portfolio tables.
 */
public class UnrealizedPnlPercColumn extends PortfolioColumn {
    /**
     * Both ids are read from resources at class load, one for each variant.
     */
    public static final int columnId = ResourceStrings.getInteger(ColorIds.unrealized_pnl_pct_column);
    public static final int pairColumnId = ResourceStrings.getInteger(ColorIds.unrealized_pnl_pct_pair_column);

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultLayout(new UnrealizedPnlPercColumn("p.urlzd.pnl.perc", columnId));
    }

    public static TableColumn createPairColumn() {
        return TableColumn.applyDefaultWidths(new UnrealizedPnlPercColumn("pp.urlzd.pnl.perc", pairColumnId));
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(StringIds.unrealized_pnl_pct_title);
    }

    @Override
    public CellHolder createCellHolder(View view) {
        return new CellHolder(view, getKey(), getWeight()) {
            @Override
            public int getColorFor(ColumnModelBase data, int position) {
                // Integer.MAX_VALUE means no stored color, so the base class picks the color;
                // otherwise the stored one is used.
                int color = getStoredColor(data);
                if (color == Integer.MAX_VALUE) {
                    return super.getColorFor(data, position);
                }
                return color;
            }

            @Override
            public String getDisplayText(PositionRecord position) {
                String string = UnrealizedPnlPercColumn.this.getDisplayValue(position);
                // Note the tag is "UNREALIZED_PNL_COLUMN", the string this holder uses for the
                // content description.
                BaseUIUtil.setContentDescriptionByMode(view, string, "UNREALIZED_PNL_COLUMN");
                return string;
            }

            @Override
            public int getDefaultColor(ColumnModelBase data) {
                // The same sentinel check, falling back to the sign color of the formatted text,
                // such as a leading minus in a negative percent.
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
        // The position's local symbol is formatted as a percent, matching the record path's
        // formatting.
        return StringUtils.formatPercent(pos.getLocalSymbol());
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.UNREALIZED_PNL_PCT};
    }

    @Override
    public String getRecordValue(Record r) {
        // The record's unrealized-PnL percent gets the same percent formatting as position values.
        return StringUtils.formatPercent(r.unrealizedPnlPercent());
    }

    public UnrealizedPnlPercColumn(String id, int titleResId) {
        // Uses the percent_value view rather than column_value.
        super(id, titleResId, ViewIds.percent_value, new String[]{ResourceStrings.getString(StringIds.unrealized_pnl_pct_header)});
    }
}
