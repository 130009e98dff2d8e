/*
 * Text cells for order rows, where subclasses supply getValueText. That text also serves as the
 * column's extra value, and it is parsed for the numeric value. Each cell is a fixed-width text
 * view that takes the column's gravity on bind. It shows null for rows that are not orders or that
 * have no order record.
 */
package app.jaltavio.table;

import android.view.View;
import android.widget.TextView;

import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.FixedWidthColumn;
import atws.shared.ui.table.ResourceIdsProvider;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.WidthAdjustable;

import model2.ColumnModelBase;
import resources.ViewIds;
import utils.NumberUtils;

/**
 * Base for order-table columns whose cell is plain text from getValueText. Each instance takes
 * TableColumn's default layout as it is constructed.
 */
public abstract class TextColumn extends TableColumn implements ResourceIdsProvider {

    public TextColumn(String columnId, int maxWidth, int weight, String defaultColumnText) {
        super(columnId, maxWidth, weight, ViewIds.columnText, new String[]{defaultColumnText});
        TableColumn.applyDefaultLayout(this);
    }

    public abstract String getValueText(OrderRow orderRow);

    public Double getNumericValue(ColumnModelBase row) {
        // The text is parsed as a double by NumberUtils; because of the cast, the row must be an
        // OrderRow.
        return NumberUtils.parseDouble(getValueText((OrderRow) row));
    }

    public Object getValue2(OrderRow orderRow) {
        return getValueText(orderRow);
    }

    @Override
    public ColumnCell createViewHolder(View view) {
        return new TextCell(view, getMaxWidth(), getWeight());
    }

    @Override
    public Object getExtra(ColumnModelBase row) {
        // Rows that are not orders give no extra value.
        return row instanceof OrderRow ? getValue2((OrderRow) row) : null;
    }

    public class TextCell extends FixedWidthColumn implements WidthAdjustable {

        public TextCell(View view, int fieldWidth, int weight) {
            super(view, fieldWidth, weight);
        }

        @Override
        public void setExtraWidth(int extraWidth) {
            TextView textView = getTextView();
            // Extra width is passed on only when the text view is a FixedColumnTextView; other
            // views ignore it.
            if (textView instanceof FixedColumnTextView) {
                ((FixedColumnTextView) textView).extraWidth(extraWidth);
            }
        }

        @Override
        public void bind(ColumnModelBase rowI) {
            super.bind(rowI);
            // Gravity is applied after the base bind, on every bind.
            getTextView().setGravity(TextColumn.this.getGravity());
        }

        @Override
        public String getCellText(ColumnModelBase orderRow) {
            if (orderRow instanceof OrderRow) {
                // getValueText is never called for a row without an order record.
                return ((OrderRow) orderRow).getOrderRecord() != null ? TextColumn.this.getValueText((OrderRow) orderRow) : null;
            } else {
                return null;
            }
        }
    }
}
