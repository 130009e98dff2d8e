/*
 * Defines a sortable table column that shows a record's dividend date from market data field
 * FIELD_36, with the double comparator set as its filter in createColumn. Cells get their text
 * through formatValue, which casts each row to Record, so rows that are not Records throw a
 * ClassCastException.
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

/*
* Dividend Date Column
* @see BaseColumn
*/
public class DividendDateColumn extends BaseColumn {

    /**
     * Computed once when the class loads and shared by the column and by each RecordColumn cell
     * holder it creates.
     */
    public static final int WIDTH = ResourceStrings.getDimension(ColorIds.dividend_date_width);

    public DividendDateColumn() {
        super("q.dvdnd.date", DividendDateColumn.WIDTH, 5, ViewIds.dividend_date, new String[]{ResourceStrings.getString(StringIds.dividend_date)});
    }

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultLayoutWithFilter(new DividendDateColumn(), ValueComparator.DOUBLE_COMPARATOR);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.FIELD_36};
    }

    @Override
    public String getDescription() {
        return ResourceStrings.getString(StringIds.dividend_date_description);
    }

    @Override
    public String formatValue(OrderEntryBase row) {
        return ((Record) row).dividendDate();
    }

    @Override
    public CellHolder createCellHolder(final View convertView) {
        int idNormal = getViewId();
        // Uses getViewId() with no fallback id.
        return new RecordColumn(convertView, idNormal, WIDTH) {

            @Override
            public String getRecordText(Record row) {
                // Delegates to the outer column so cell text and formatValue always agree.
                return DividendDateColumn.this.formatValue(row);
            }

            @Override
            public String getCellText(OrderEntryBase row) {
                String value = super.getCellText(row);
                // Copies the displayed text into the cell view's content description under the
                // DIV_DATE_COLUMN tag.
                BaseUIUtil.setContentDescriptionByMode(convertView, value, "DIV_DATE_COLUMN");
                return value;
            }

        };
    }

}
