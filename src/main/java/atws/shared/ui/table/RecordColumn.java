/*
 * Base renderer for cells backed by a Record: rows that are not a Record render as "", and
 * subclasses only supply getRecordText. For colouring, getTextWidth acts as an override. Any value
 * other than Integer.MAX_VALUE is used directly as the colour; otherwise the superclass colour or
 * the report-intents colour for the cell text applies.
 */
package atws.shared.ui.table;

import android.view.View;

import app.navigation.NavigationHub;

import control.OrderEntryBase;
import control.Record;

import model2.ColumnModelBase;

public abstract class RecordColumn extends TextCellRenderer {

    public RecordColumn(View view, int size, int weight) {
        super(view, size, weight);
    }

    public abstract String getRecordText(Record rec);

    @Override
    public int getColorFor(ColumnModelBase item, int alpha) {
        int textWidth = getTextWidth(item);
        return textWidth == Integer.MAX_VALUE ? super.getColorFor(item, alpha) : textWidth;
    }

    @Override
    public String getCellText(OrderEntryBase record) {
        return record instanceof Record ? getRecordText((Record) record) : "";
    }

    @Override
    public int getDefaultColor(ColumnModelBase record) {
        int textWidth = getTextWidth(record);
        if (textWidth == Integer.MAX_VALUE) {
            // Falls back to the colour that the report intents give the cell text, honouring the
            // highlight setting.
            return NavigationHub.getReportIntents().colorFor(getText(record), isHighlightEnabled());
        }
        return textWidth;
    }
}
