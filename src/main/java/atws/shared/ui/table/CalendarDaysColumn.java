/*
 * Defines a table column that shows the record's calendarDaysToLtd text. It asks for the single
 * market data field FIELD_QUOTES_CALENDAR_DAYS_TO_LTD and sorts with the double comparator.
 * createColumn builds it at the default width. createViewHolder makes a renderer for each cell
 * view; the renderer fetches the text through formatValue and sets the parent's content
 * description to it. After the base text and colour update, it passes the same text to
 * ColumnDecorations.setPips.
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

import resources.ColorIds;
import resources.StringIds;
import resources.ViewIds;

public class CalendarDaysColumn extends RecordTextColumn2 {

    public static final int daysColor = ResourceStrings.getColor(ColorIds.calendar_days);

    /**
     * createColumn passes defaultWidth into this size argument.
     */
    public CalendarDaysColumn(int size) {
        // The header array holds only the short label; getText supplies the full column title.
        super("q.cldr.days", size, 5, ViewIds.plain_cell, new String[]{ResourceStrings.getString(StringIds.calendar_days_short)});
    }

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultWidthsWithFilter(new CalendarDaysColumn(defaultWidth), ValueComparator.DOUBLE_COMPARATOR);
    }

    @Override
    public String getText() {
        return ResourceStrings.getString(StringIds.calendar_days);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.FIELD_QUOTES_CALENDAR_DAYS_TO_LTD};
    }

    @Override
    public String formatValue(OrderEntryBase a_) {
        // The cast is unchecked, so formatValue must only receive a Record.
        return ((Record) a_).calendarDaysToLtd();
    }

    @Override
    public ColumnCell createViewHolder(View parent) {
        // Used as is, even when zero or less; the change columns replace such a value with a fixed
        // width.
        int ww = getMaxWidth();

        return new TextCellRenderer(parent, ww, getWeight()) {

            @Override
            public void updateTextAndColor(ColumnModelBase item, int alpha) {
                super.updateTextAndColor(item, alpha);
                // Runs after super so the pip count is taken from the text just shown; an item
                // with no record gives "", which decimalPlaces turns into 0 pips.
                ColumnDecorations.setPips(asDataItem(item), getTextView(), getText(item));
            }

            @Override
            public String getCellText(OrderEntryBase rec) {
                String text = formatValue(rec);
                // Each text fetch also refreshes the parent view's accessibility description with
                // this column's tag.
                BaseUIUtil.setContentDescriptionByMode(parent, text, "QUOTES_CALENDAR_DAYS_TO_LTD_COLUMN");
                return text;
            }

        };
    }

}
