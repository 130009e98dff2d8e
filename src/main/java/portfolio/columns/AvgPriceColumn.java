/*
 * Defines the average-price column. Its cell holder adds pip decoration, enables placeholders and
 * applies a color rule: a color stored with the row data wins, otherwise the color follows the
 * sign of the cell text. The holder switches off auto scaling and color codes for these cells.
 * Values come from the position's last price or the record's average price. The column subscribes
 * to the average-price field.
 */
package portfolio.columns;

import android.view.View;
import android.widget.TextView;

import atws.shared.ui.table.ColumnDecorations;
import atws.shared.ui.table.ColoredTextColumn;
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
 * Avg Price Column in Portfolio tables.
 */
public class AvgPriceColumn extends PortfolioColumn {
    public static final int columnId = ResourceStrings.getInteger(ColorIds.avg_price_column);
    public static final int pairColumnId = ResourceStrings.getInteger(ColorIds.avg_price_pair_column);

    /**
     * Unlike AskColumn's, this constructor applies no layout; each factory method applies its own.
     */
    public AvgPriceColumn(String id, int titleResId) {
        super(id, titleResId, ViewIds.column_value, new String[]{ResourceStrings.getString(StringIds.avg_price_header)});
    }

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultLayout(new AvgPriceColumn("p.avg.price", columnId));
    }

    public static TableColumn createPairColumn() {
        return TableColumn.applyDefaultWidths(new AvgPriceColumn("pp.avg.price", pairColumnId));
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(StringIds.avg_price_title);
    }

    @Override
    public CellHolder createCellHolder(View view) {
        return new CellHolder(view, getKey(), getWeight()) {
            @Override
            public void updateTextAndColor(ColumnModelBase data, int color) {
                TextView view = getTextView();
                // Pips are set on the text view from the cell text first, then the base class
                // writes the text and the passed color.
                ColumnDecorations.setPips(ColoredTextColumn.asDataItem(data), view, getCellText(data));
                super.updateTextAndColor(data, color);
            }

            @Override
            public String getDisplayText(PositionRecord position) {
                // Text comes from the outer column, and the same string is set as the
                // "AVG_PRICE_COLUMN" content description.
                String string = AvgPriceColumn.this.getDisplayValue(position);
                BaseUIUtil.setContentDescriptionByMode(view, string, "AVG_PRICE_COLUMN");
                return string;
            }

            @Override
            public boolean isPlaceholderEnabled() {
                return true;
            }

            @Override
            public int getDefaultColor(ColumnModelBase data) {
                // Integer.MAX_VALUE is treated as "no stored color". For example, text "-1.25"
                // with nothing stored takes the sign color returned for that text, while any other
                // stored value is returned unchanged.
                int color = getStoredColor(data);
                if (color == Integer.MAX_VALUE) {
                    return BaseUIUtil.getSignColor(getCellText(data), getContext2());
                }
                return color;
            }

            @Override
            public boolean isAutoScaled() {
                return false;
            }

            @Override
            public boolean usesColorCodes() {
                return false;
            }
        };
    }

    @Override
    public String getValue(PositionRecord pos) {
        // The position's last price serves as the value, while records supply avgPrice through
        // getRecordValue.
        return pos.getLastPrice();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.AVG_PRICE};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.avgPrice();
    }
}
