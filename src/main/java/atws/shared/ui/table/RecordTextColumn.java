/*
 * Text cell renderer for Record rows: subclasses supply the text, and colours come from
 * getTextWidth unless it returns Integer.MAX_VALUE.
 */
package atws.shared.ui.table;

import android.view.View;

import control.OrderEntryBase;
import control.Record;

import model2.ColumnModelBase;

import app.navigation.NavigationHub;

public abstract class RecordTextColumn extends TextCellRenderer {

    public RecordTextColumn(View view, int defaultWidthDimenId, int id) {
        super(view, defaultWidthDimenId, id);
    }

    public abstract String getRecordText(Record rec);

    @Override
    public int getColorFor(ColumnModelBase baseItem, int distinctId) {
        int dynamicWidth = getTextWidth(baseItem);
        // Integer.MAX_VALUE from getTextWidth falls back to the base colour.
        return dynamicWidth == Integer.MAX_VALUE ? super.getColorFor(baseItem, distinctId) : dynamicWidth;
    }

    @Override
    public String getCellText(OrderEntryBase rec) {
        // Rows that are not Records show empty text.
        return rec instanceof Record ? getRecordText((Record)rec) : "";
    }

    @Override
    public int getDefaultColor(ColumnModelBase cm) {
        int w = getTextWidth(cm);

        if (w == Integer.MAX_VALUE)
            w =  NavigationHub.getReportIntents().colorFor(getCellText(cm), isHighlightEnabled());

        return w;
    }
}
