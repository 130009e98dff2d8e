/*
 * Shows an order's description text in a 25-weight, end-aligned column, and colours it from the
 * order's type. Only OrderRow rows carry data. Other rows get empty text and the fallback colour
 * code.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import atws.shared.util.BaseUIUtil;

import control.OrderEntryBase;

import model2.ColumnModelBase;

import orders.OrderData;

import resources.ViewIds;

import app.jaltavio.table.OrderRow;

public class DescriptionColumn2 extends TableColumn {

    public DescriptionColumn2() {
        // The weight of 25 is a percent of the screen width once ColumnTableAdapter.applyWidths
        // sizes the header.
        super(25, Gravity.END, ViewIds.descriptionHeader, new String[]{""});
    }

    @Override
    public DescriptionViewHolder createViewHolder(View v) {
        return new DescriptionViewHolder(v, ViewIds.description);
    }

    public static class DescriptionViewHolder extends ColoredTextColumn {
        public DescriptionViewHolder(View convertView, int layoutId) {
            super(convertView, layoutId, 25);
        }

        @Override
        public String getCellText(ColumnModelBase row) {
            // Only an OrderRow's record is read, and that record is cast to OrderData.
            if (row instanceof OrderRow) {
                return ((OrderData) ((OrderRow) row).record()).getDescription();
            } else {
                return "";
            }
        }

        @Override
        public int getColorCode(ColumnModelBase row) {
            // The colour is derived only for an OrderRow whose getSize() is false. Every other
            // case falls through to 3.
            if (row instanceof OrderRow && !row.getSize()) {
                OrderRow orderRow = (OrderRow) row;
                OrderData order = (OrderData) orderRow.record();
                // The secondary tag and the row's highlight state both feed into the colour, next
                // to the order itself.
                return BaseUIUtil.getOrderTypeFromRecord(order, order.getSecondaryTag(), orderRow.isHighlighted());
            }
            return 3;
        }
    }
}
