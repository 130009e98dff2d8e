/*
 * Defines the opening price column, fed only by the OPEN field and showing the row record's
 * openPrice string as both text and content description. Each cell update runs the base update
 * first and then decorates the text with pips, as AvgPriceColumn does.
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

public class OpenColumn extends RecordTextColumn2 {
    public OpenColumn(int iWidth) {
        super("q.open", iWidth, 5, ViewIds.COLUMN_HEADER, new String[]{ResourceStrings.getString(StringIds.OPEN_TITLE)});
    }

    public static TableColumn createOpen() {
        // Default width and layout, with numeric comparison when filtering.
        return TableColumn.applyDefaultLayoutWithFilter(new OpenColumn(defaultWidth), ValueComparator.DOUBLE_COMPARATOR);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.OPEN};
    }

    @Override
    public String formatValue(OrderEntryBase oeb) {
        // Unchecked cast: rows must be Records.
        return ((Record) oeb).openPrice();
    }

    @Override
    public ColumnCell createViewHolder(final View v) {
        return new TextCellRenderer(v, getViewId(), getWeight()) {

            @Override
            public void updateCell(ColumnModelBase row, int position) {
                super.updateCell(row, position);
                // The pip text comes from another getCellText call, which sets the content
                // description a second time on each update.
                ColumnDecorations.setPips(ColoredTextColumn.asDataItem(row), getTextView(), getCellText(row));
            }

            @Override
            public String getCellText(OrderEntryBase oeb) {
                String retVal = formatValue(oeb);
                // The formatted string is returned as is; unlike the bid and ask columns, a blank
                // value is not replaced.
                BaseUIUtil.setContentDescriptionByMode(v, retVal, "OPEN_COLUMN");
                return retVal;
            }
        };
    }
}
