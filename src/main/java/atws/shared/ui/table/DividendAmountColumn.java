/*
 * Defines a sortable table column that shows a record's dividend amount from market data field
 * FIELD_34, with the double comparator set in createColumn. Each cell holder gets its text from
 * formatValue, which casts the row to Record, so any row given to this column must be a Record or
 * the cast throws a ClassCastException.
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
* Dividend Amount Column
* @see BaseColumn
*/
public class DividendAmountColumn extends BaseColumn {

    /**
     * Read from resources once, when the class loads, and used both as the column width and as the
     * width of every RecordColumn cell holder.
     */
    public static final int WIDTH = ResourceStrings.getDimension(ColorIds.dividend_amount_width);

    public DividendAmountColumn() {
        super("q.dvdnd.amt", DividendAmountColumn.WIDTH, 5, ViewIds.dividend_amount, new String[]{ResourceStrings.getString(StringIds.dividend_amount)});
    }

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultLayoutWithFilter(new DividendAmountColumn(), ValueComparator.DOUBLE_COMPARATOR);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.FIELD_34};
    }

    @Override
    public String formatValue(OrderEntryBase row) {
        return ((Record) row).dividendAmount();
    }

    @Override
    public String getDescription() {
        return ResourceStrings.getString(StringIds.dividend_amount_description);
    }

    @Override
    public CellHolder createCellHolder(final View convertView) {
        int idNormal = getViewId();
        // Uses getViewId() with no fallback id.
        return new RecordColumn(convertView, idNormal, WIDTH) {

            @Override
            public String getRecordText(Record row) {
                // Sends the cell text back through the outer formatValue, so the column and its
                // cells use one source for the value.
                return DividendAmountColumn.this.formatValue(row);
            }

            @Override
            public String getCellText(OrderEntryBase row) {
                String value = super.getCellText(row);
                // Copies the shown text into the content description of the whole recycled cell
                // view, under DIV_AMOUNT_COLUMN, each time the text is computed.
                BaseUIUtil.setContentDescriptionByMode(convertView, value, "DIV_AMOUNT_COLUMN");
                return value;
            }
        };
    }
}
