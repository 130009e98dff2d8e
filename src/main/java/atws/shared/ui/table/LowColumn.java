/*
 * Column that shows the LOW market data field of a record, sorts by double value and decorates its
 * cell text with pips.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import control.OrderEntryBase;
import control.Record;

import app.resources2.ResourceStrings;

import app.marketdata.MarketDataField;

import model2.ColumnModelBase;

import resources.StringIds;
import resources.ViewIds;

import app.sort.ValueComparator;

public class LowColumn extends BaseColumn  {

    public LowColumn(int width) {
        super("q.low", width, 5, ViewIds.low_column, new String[]{ResourceStrings.getString(StringIds.low_header)});
    }

    /**
     * Wraps a default-width LowColumn with default widths and a double-valued comparator.
     */
    public static TableColumn createLowColumn() {
        return TableColumn.applyDefaultWidthsWithFilter(new LowColumn(BaseColumn.defaultWidth), ValueComparator.DOUBLE_COMPARATOR);
    }

    @Override
    public Integer[] getResourceIds() {
        return new Integer[] {MarketDataField.LOW};
    }

    @Override
    public String formatValue(OrderEntryBase obj) {
        // Assumes obj is a Record; any other OrderEntryBase throws ClassCastException.
        return ((Record)obj).low();
    }

    @Override
    public CellHolder createViewHolder(View view) {
        // The value named width is the column's view id; it is used both for the content
        // description and as the renderer's second argument.
        int width = getViewId();
        BaseUIUtil.setContentDescriptionRes(view, width, "LOW_COLUMN");
        return new TextCellRenderer(view, width, getWeight()) {
            @Override
            public void updateCell(ColumnModelBase baseItem, int distinctId) {
                super.updateCell(baseItem, distinctId);
                // Runs after the base update, so the pips styling applies to the text just set.
                ColumnDecorations.setPips(ColoredTextColumn.asDataItem(baseItem), getTextView(), getCellText(baseItem));
            }
            @Override public String getCellText(OrderEntryBase rec) {
                return LowColumn.this.formatValue(rec);
            }
        };
    }
}
