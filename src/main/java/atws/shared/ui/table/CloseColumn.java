/*
 * Defines the close-price column: it asks for FIELD_CLOSE, sorts as doubles and fills cells from
 * Record.close under the localized close header. Its renderer sets the parent's content
 * description on each text fetch. After the base text and colour update, the renderer gives the
 * cell view a pip count derived from the same close text.
 */
package atws.shared.ui.table;

import android.view.View;

import app.marketdata.MarketDataField;
import app.resources2.ResourceStrings;
import app.sort.ValueComparator;

import atws.shared.util.BaseUIUtil;

import control.OrderEntryBase;
import control.Record;

import model2.ColumnModelBase;

import resources.StringIds;
import resources.ViewIds;

/**
 * Renders the "Close" column.
 */
public class CloseColumn extends RecordTextColumn2 {

    public final Integer[] types = new Integer[]{MarketDataField.FIELD_CLOSE};

    public CloseColumn(int size) {
        super("q.close", size, 5, ViewIds.plain_cell, new String[]{ResourceStrings.getString(StringIds.close)});
    }

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultWidthsWithFilter(new CloseColumn(defaultWidth), ValueComparator.DOUBLE_COMPARATOR);
    }

    @Override
    public Integer[] getFieldIds() {
        return types;
    }

    @Override
    public String formatValue(OrderEntryBase a_) {
        // The cast is unchecked, so formatValue must only receive a Record.
        return ((Record) a_).close();
    }

    @Override
    public ColumnCell createViewHolder(View parent) {
        // No fallback here: a max width of zero or less reaches the renderer unchanged.
        int ww = getMaxWidth();

        return new TextCellRenderer(parent, ww, getWeight()) {

            @Override
            public void updateTextAndColor(ColumnModelBase item, int alpha) {
                super.updateTextAndColor(item, alpha);
                // The pip count is set after super, from the text returned by getText; an item
                // with no record gives "" and so 0 pips.
                ColumnDecorations.setPips(asDataItem(item), getTextView(), getText(item));
            }

            @Override
            public String getCellText(OrderEntryBase rec) {
                String text = formatValue(rec);
                BaseUIUtil.setContentDescriptionByMode(parent, text, "CLOSE_COLUMN");
                return text;
            }

        };
    }


}
