/*
 * Defines a sortable table column that shows a record's in-the-money value from market data field
 * FIELD_87, formatted as a double. Its cell holder recomputes the text on each update, adds pip
 * decorations, and turns on a highlight color only while there is a record and its text is
 * non-empty.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import app.marketdata.MarketDataField;

import control.OrderEntryBase;
import control.Record;

import h5.DimenIds;
import h5.StringIds;
import h5.ViewIds;

import text.StringUtils;

import model2.ColumnModelBase;

import app.sort.ValueComparator;

import app.resources2.ResourceStrings;

/*
* In The Money Column
* @see BaseColumn
*/
public class InTheMoneyColumn extends BaseColumn {

    public InTheMoneyColumn(int defWidth) {
        super("q.in.the.money", defWidth, 5, ViewIds.value_text, new String[]{ResourceStrings.getString(StringIds.in_the_money)});
    }

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultLayoutWithFilter(new InTheMoneyColumn(BaseColumn.defaultWidth), ValueComparator.DOUBLE_COMPARATOR);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.FIELD_87};
    }

    @Override
    public String getDescription() {
        return ResourceStrings.getString(StringIds.in_the_money_description);
    }

    @Override
    public CellHolder createCellHolder(final View convertView) {
        final int idNormal = getViewId();
        // Resolved once per cell holder from the cell's own TextView context. The view found by
        // idNormal must be a TextView, or the cast fails when the holder is created.
        final int textColor = BaseUIUtil.resolveColor(((TextView) convertView.findViewById(idNormal)).getContext(), DimenIds.in_the_money_color);
        return new TextCellRenderer(convertView, idNormal, getGravity()) {
            @Override
            public String getCellText(OrderEntryBase row) {
                String value = InTheMoneyColumn.this.formatValue(row);
                BaseUIUtil.setContentDescriptionByMode(convertView, value, "IN_THE_MONEY_COLUMN");
                return value;
            }

            @Override
            public void updateCell(ColumnModelBase row, int marketDataMode) {
                super.updateCell(row, marketDataMode);
                // getCellText is called here and again in the check below, so one update rewrites
                // the content description at least twice.
                ColumnDecorations.setPips(ColoredTextColumn.asDataItem(row), getTextView(), getCellText(row));
                OrderEntryBase record = BaseColumn.recordOf(row);
                // For example, a row with no record or with empty text gets color 0 instead of
                // textColor, so a reused holder does not keep the color it set for an earlier row.
                if (record != null && StringUtils.isNotEmpty(getCellText(record))) {
                    setHighlightColor(textColor);
                } else {
                    setHighlightColor(0);
                }
            }
        };
    }

    @Override
    public String formatValue(OrderEntryBase row) {
        // Casts to Record and passes the raw value through BaseUIUtil.formatDouble before it is
        // shown.
        return BaseUIUtil.formatDouble(((Record) row).inTheMoney());
    }
}
