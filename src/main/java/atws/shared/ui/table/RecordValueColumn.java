/*
 * Base renderer whose cell text is taken from a Record through extractValue, with an empty string
 * used for non-Record rows or null results. The color methods branch on getTextWidth. When it
 * returns Integer.MAX_VALUE, the default color comes from the report intents' colorFor on the cell
 * text, and getColorFor defers to its parent; any other width value is returned as the color.
 */
package atws.shared.ui.table;

import android.view.View;

import control.OrderEntryBase;
import control.Record;

import model2.ColumnModelBase;

import app.navigation.NavigationHub;

public abstract class RecordValueColumn extends TextCellRenderer {

    public abstract String extractValue(Record record);

    @Override
    public int getDefaultColor(ColumnModelBase item) {
        // Integer.MAX_VALUE from getTextWidth means the column has no fixed width.
        final int fw = getTextWidth(item);
        // Only the Integer.MAX_VALUE case computes a color, from the cell text and the highlight
        // flag.
        return fw == Integer.MAX_VALUE ? NavigationHub.getReportIntents().colorFor(getCellText(item), isHighlightEnabled()) : fw;
    }

    @Override
    public int getColorFor(ColumnModelBase item, int iDefaultWidth) {
        final int fw = getTextWidth(item);
        // Same branch as getDefaultColor, but the Integer.MAX_VALUE case defers to the parent
        // renderer.
        return fw == Integer.MAX_VALUE ? super.getColorFor(item, iDefaultWidth) : fw;
    }

    @Override
    public String getCellText(OrderEntryBase oeb) {
        // Subclasses never see non-Record rows, and their null results are turned into an empty
        // string, so the cell text is never null.
        String ret = oeb instanceof Record ? extractValue((Record) oeb) : "";
        return ret != null ? ret : "";
    }

    public RecordValueColumn(View v, int columnId, int weight) {
        super(v, columnId, weight);
    }
}
