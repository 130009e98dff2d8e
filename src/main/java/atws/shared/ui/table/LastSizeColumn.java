/*
 * Defines a sortable table column that shows a record's last size from market data field FIELD_72,
 * with the double comparator as its filter. The cell holder takes its text from formatValue, which
 * casts the row to Record, and copies that text into the cell view's content description.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import app.marketdata.MarketDataField;

import control.OrderEntryBase;
import control.Record;

import h5.StringIds;
import h5.ViewIds;

import app.sort.ValueComparator;

import app.resources2.ResourceStrings;

public class LastSizeColumn extends BaseColumn {

    /**
     * Uses the value_text view id; createCellHolder has no fallback when getViewId() is not
     * positive.
     */
    public LastSizeColumn(int defWidth) {
        super("q.lst.sz", defWidth, 5, ViewIds.value_text, new String[]{ResourceStrings.getString(StringIds.last_size)});
    }

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultLayoutWithFilter(new LastSizeColumn(BaseColumn.defaultWidth), ValueComparator.DOUBLE_COMPARATOR);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.FIELD_72};
    }

    @Override
    public String formatValue(OrderEntryBase row) {
        return ((Record) row).lastSize();
    }

    @Override
    public String getDescription() {
        return ResourceStrings.getString(StringIds.last_size_description);
    }

    @Override
    public CellHolder createCellHolder(final View convertView) {
        int idNormal = getViewId();
        return new TextCellRenderer(convertView, idNormal, getGravity()) {

            @Override
            public String getCellText(OrderEntryBase row) {
                // Cell text comes from formatValue, so there is one place to change how the size
                // is shown.
                String value = LastSizeColumn.this.formatValue(row);
                BaseUIUtil.setContentDescriptionByMode(convertView, value, "LAST_SIZE_COLUMN");
                return value;
            }

        };
    }

}
