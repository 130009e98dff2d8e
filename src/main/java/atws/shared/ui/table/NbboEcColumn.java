/*
 * Defines a table column that cannot be sorted and shows a record's last NBBO text from market
 * data fields FIELD_71 and FIELD_73 in its own cell layout, last_nbbo_cell. Cell text comes from
 * DisplayTextColumn, whose computeValue hook is wired back to formatValue here.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import app.marketdata.MarketDataField;

import control.OrderEntryBase;
import control.Record;

import h5.LayoutIds;
import h5.StringIds;
import h5.ViewIds;

import app.resources2.ResourceStrings;

public class NbboEcColumn extends BaseColumn {

    public NbboEcColumn(int defWidth) {
        super("q.lst.nbbo.ec", defWidth, 5, ViewIds.value_text, new String[]{ResourceStrings.getString(StringIds.last_nbbo)});
    }

    public static TableColumn createColumn() {
        // Passes null for the comparator; isSortable below also returns false, so the two should
        // change together.
        return TableColumn.applyDefaultLayoutWithFilter(new NbboEcColumn(defaultWidth), null);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.FIELD_71, MarketDataField.FIELD_73};
    }

    @Override
    public String formatValue(OrderEntryBase row) {
        return ((Record) row).lastNbbo();
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.last_nbbo_cell;
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public String getDescription() {
        return ResourceStrings.getString(StringIds.last_nbbo_description);
    }

    @Override
    public CellHolder createCellHolder(final View convertView) {
        int idNormal = getViewId();
        return new DisplayTextColumn(convertView, idNormal, getGravity()) {

            @Override
            public String getCellText(OrderEntryBase row) {
                // The base class produces the text, which is then copied to the content
                // description of the whole cell view under LAST_NBBO_COLUMN.
                String value = super.getCellText(row);
                BaseUIUtil.setContentDescriptionByMode(convertView, value, "LAST_NBBO_COLUMN");
                return value;
            }

            @Override
            public String computeValue(OrderEntryBase row) {
                // Goes through formatValue, which casts to Record, so rows that are not Records
                // throw here.
                return NbboEcColumn.this.formatValue(row);
            }
        };
    }

}
