/*
 * Defines the last-price table column, fed by market data fields FIELD_0 and FIELD_59, in two
 * forms: the standard q.lst column from createColumn and an rp.last column from createRpLastColumn
 * with its own width. Its cell holder always allows a placeholder, shows a frozen label in market
 * data mode 4, and decorates the text view with pips, a diamond for the mode, and a tick from the
 * record's position.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import app.marketdata.MarketDataField;

import control.OrderEntryBase;

import h5.ColorIds;
import h5.LayoutIds;
import h5.StringIds;
import h5.ViewIds;

import model2.ColumnModelBase;
import model2.ModelItemBase;

import app.sort.ValueComparator;

import app.resources2.ResourceStrings;

/*
 * column that implements last price 
 * @see TableColumn
 */
public class LastPriceColumn extends BaseColumn {

    /**
     * Width read from resources once, at class load, and used by createColumn.
     */
    public static final int WIDTH = ResourceStrings.getDimension(ColorIds.last_width);

    public LastPriceColumn(int defWidth) {
        this("q.lst", defWidth);
    }

    /**
     * The identifier lets the same column class appear under different keys, such as q.lst and
     * rp.last.
     */
    public LastPriceColumn(String identifier, int defWidth) {
        super(identifier, defWidth, Gravity.END, ViewIds.last_text, new String[]{ResourceStrings.getString(StringIds.last)});
    }

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultLayoutWithFilter(new LastPriceColumn(WIDTH), ValueComparator.DOUBLE_COMPARATOR);
    }

    public static TableColumn createRpLastColumn() {
        // Built by hand rather than through applyDefaultLayoutWithFilter: the width limits are set
        // directly and the double comparator goes in through setFilter2.
        LastPriceColumn column = new LastPriceColumn("rp.last", ResourceStrings.getDimension(ColorIds.rp_last_width));
        column.setMaxWidth(ViewIds.rp_last);
        column.setMinWidth(LayoutIds.rp_last_cell);
        column.setFilter2(ValueComparator.DOUBLE_COMPARATOR);
        return column;
    }

    /*
     * realtime market date
     */
    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.FIELD_0, MarketDataField.FIELD_59};
    }

    @Override
    public String formatValue(OrderEntryBase row) {
        // Returns the row's display name or default rather than a Record field, so this works on
        // any OrderEntryBase without a cast.
        return row.getDisplayNameOrDefault();
    }

    @Override
    public CellHolder createCellHolder(final View convertView) {
        int idNormal = getViewId();
        // A non-positive view id falls back to last_price.
        if (idNormal <= 0) {
            idNormal = ViewIds.last_price;
        }
        return new TextCellRenderer(convertView, idNormal, getGravity()) {
            @Override
            public String getCellText(OrderEntryBase row) {
                String value = LastPriceColumn.this.formatValue(row);
                BaseUIUtil.setContentDescriptionByMode(convertView, value, "LAST_COLUMN");
                return value;
            }

            @Override
            public boolean isPlaceholderEnabled() {
                return true;
            }

            @Override
            public void updateCell(ColumnModelBase row, int marketDataMode) {
                // The base update runs first, so the frozen label and the decorations act on the
                // text it sets.
                super.updateCell(row, marketDataMode);
                TextView valueView = getTextView();
                // In mode 4 the text becomes the frozen label, or blank for special rows, before
                // the decorations run.
                if (marketDataMode == 4) {
                    valueView.setText(row.isSpecial() ? "" : ResourceStrings.getString(StringIds.last_frozen));
                }
                ColumnDecorations.setPips(ColoredTextColumn.asDataItem(row), valueView, getCellText(row));
                ColumnDecorations.setDiamondDecoration(valueView, marketDataMode);
                // The tick decoration is applied only to ModelItemBase rows; a row with no record
                // passes position 0.
                if (row instanceof ModelItemBase) {
                    OrderEntryBase record = ((ModelItemBase) row).record();
                    ColumnDecorations.setTickDecoration(valueView, record != null ? record.getPosition() : 0);
                }
            }
        };
    }
}
