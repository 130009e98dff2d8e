/*
 * Defines a table column that shows a record's time value percent from market data field FIELD_95,
 * ordered with the string comparator. Cells read timeValuePercent directly and copy it into the
 * content description, and a non-positive view id falls back to time_value_pct.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import app.marketdata.MarketDataField;

import control.OrderEntryBase;
import control.Record;

import h5.ColorIds;
import h5.StringIds;
import h5.ViewIds;

import app.sort.ValueComparator;

import app.resources2.ResourceStrings;

public class TimeValuePctColumn extends BaseColumn {

    /**
     * Both widths read the same time_value_pct_width dimension, so the constructor flag gives the
     * same width either way.
     */
    public static final int WIDTH_TRUE = ResourceStrings.getDimension(ColorIds.time_value_pct_width);
    public static final int WIDTH_FALSE = ResourceStrings.getDimension(ColorIds.time_value_pct_width);

    public TimeValuePctColumn(boolean isRemoteTable) {
        super("q.time.val.pct", (isRemoteTable) ? WIDTH_TRUE : WIDTH_FALSE, 5, ViewIds.time_value_pct_text, new String[]{ResourceStrings.getString(StringIds.time_value_pct)});
    }

    public static TableColumn createColumn() {
        // Created with true and given STRING_COMPARATOR as its filter.
        return TableColumn.applyDefaultLayoutWithFilter(new TimeValuePctColumn(true), ValueComparator.STRING_COMPARATOR);
    }

    /**
     * realtime market date
     */
    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.FIELD_95};
    }

    @Override
    public String getDescription() {
        return ResourceStrings.getString(StringIds.time_value_pct_description);
    }

    @Override
    public String formatValue(OrderEntryBase record) {
        return ((Record) record).timeValuePercent();
    }

    /**
     * Returns cell renderer object
     */
    @Override
    public CellHolder createCellHolder(final View convertView) {
        int idNormal = getViewId();
        // Falls back to time_value_pct when getViewId() is not positive.
        if (idNormal <= 0) {
            idNormal = ViewIds.time_value_pct;
        }

        return new TextCellRenderer(convertView, idNormal, getGravity()) {

            @Override
            public String getCellText(OrderEntryBase row) {
                // Reads the Record field directly instead of calling formatValue. Both return the
                // same value now, so a change to formatValue must be repeated here.
                String value = ((Record) row).timeValuePercent();
                BaseUIUtil.setContentDescriptionByMode(convertView, value, "TIME_VALUE_PCT_COLUMN");
                return value;
            }
        };
    }
}
