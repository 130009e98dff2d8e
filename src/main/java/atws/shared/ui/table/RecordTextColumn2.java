/*
 * A table column base for RecordRow models. quoteOf and recordOf pull the row's quote or record
 * out of the model, and getExtra turns the quote into the column's extra value through
 * formatValue, which subclasses override.
 */
package atws.shared.ui.table;

import app.sort.ValueComparator;
import control.OrderEntryBase;
import app.resources2.ResourceStrings;
import model2.ColumnModelBase;
import model2.RecordRow;
import resources.ColorIds;
import utils.NumberUtils;

/**
 * Works only with RecordRow argument.
 */
public abstract class RecordTextColumn2 extends TableColumn implements ResourceIdsProvider {

    public final static int defaultWidth = ResourceStrings.getInteger(ColorIds.default_column_width);

    /**
     * Uses the key "no" and passes tag on in the weight position.
     */
    public RecordTextColumn2(int header, int gravity, int tag, String... propName) {
        this("no", header, gravity, tag, propName);
    }

    public RecordTextColumn2(String key, int header, int gravity, int weight, String... recordProp) {
        super(key, header, gravity, weight, recordProp);
    }

    public static OrderEntryBase quoteOf(ColumnModelBase model) {
        // Returns null when the model isn't a RecordRow or when its getSize() is true.
        return model instanceof RecordRow && !model.getSize() ? ((RecordRow) model).quote() : null;
    }

    public static OrderEntryBase recordOf(ColumnModelBase model) {
        return model instanceof RecordRow && !model.getSize() ? ((RecordRow) model).record() : null;
    }

    /**
     * The id of the cell's text view in the row layout.
     */
    public int getViewId() {
        return headerId;
    }

    @Override
    public Integer[] getResourceIds() {
        return getFieldIds();
    }

    public String formatValue(OrderEntryBase anyRecord) {
        return null;
    }

    @Override
    public final Object getExtra(ColumnModelBase model) {
        final OrderEntryBase record = quoteOf(model);
        if (record == null) {
            // Rows without a quote yield an empty string rather than null.
            return "";
        }
        final String formatted = formatValue(record);
        // With the DOUBLE_COMPARATOR filter, the formatted text is parsed by
        // NumberUtils.parseNumber so the comparator gets a number; otherwise the string is
        // returned as is.
        return getFilter() == ValueComparator.DOUBLE_COMPARATOR ? NumberUtils.parseNumber(formatted) : formatted;
    }
}
