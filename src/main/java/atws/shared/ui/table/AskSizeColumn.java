/*
 * Defines the ask size column. It requests only the ask size market data field, shows the row
 * record's askSize string, and sets that string as the cell's content description.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import control.OrderEntryBase;
import control.Record;

import app.resources2.ResourceStrings;

import app.marketdata.MarketDataField;

import resources.StringIds;
import resources.ViewIds;

import app.sort.ValueComparator;

public class AskSizeColumn extends RecordTextColumn2 {

    public static TableColumn createAskSize() {
        // Default width and layout, with a double comparator so filter values are compared as
        // numbers rather than text.
        return TableColumn.applyDefaultLayoutWithFilter(new AskSizeColumn(defaultWidth), ValueComparator.DOUBLE_COMPARATOR);
    }

    public AskSizeColumn(final int iWidth) {
        // The header carries the short ask size title, while getTitle returns the full one.
        super("q.ask.sz", iWidth, 5, ViewIds.COLUMN_HEADER, new String[]{ResourceStrings.getString(StringIds.ASK_SIZE_TITLE)});
    }

    @Override
    public String formatValue(final OrderEntryBase oeb) {
        // Unchecked cast; a row that is not a Record throws ClassCastException.
        return ((Record) oeb).askSize();
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(StringIds.ASK_SIZE_FULL_TITLE);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.ASK_SIZE};
    }

    @Override
    public ColumnCell createViewHolder(final View v) {
        return new TextCellRenderer(v, getViewId(), getWeight()) {
            @Override
            public String getCellText(final OrderEntryBase oeb) {
                // The text is returned unchanged after it has been used as the accessibility
                // description.
                String retVal = formatValue(oeb);
                BaseUIUtil.setContentDescriptionByMode(v, retVal, "ASK_SIZE_COLUMN");
                return retVal;
            }
        };
    }
}
