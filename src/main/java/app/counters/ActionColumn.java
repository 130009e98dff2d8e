/*
 * Shows an order's side as a localized BUY or SELL label in a table column that sorts as strings.
 * The cell colors that text with the row's status color. getValueText maps the row's side
 * character through Side.fromCode. The nested cell then colors the text right after the base
 * update has filled it in.
 */
package app.counters;

import android.view.View;

import atws.app.R;
import atws.shared.ui.table.ColumnCell;

import control.Side;

import app.resources2.ResourceStrings;

import model2.ColumnModelBase;

import app.jaltavio.table.TextColumn;
import app.jaltavio.table.OrderRow;

import app.sort.ValueComparator;

public class ActionColumn extends TextColumn {

    public static final int columnWeight = ResourceStrings.getInteger(R.integer.orders_action_column_weight);

    public ActionColumn() {
        super("o.ac", columnWeight, 5, ResourceStrings.getString(R.string.ACTION));
        setFilter2(ValueComparator.STRING_COMPARATOR);
    }

    @Override
    public Integer[] getResourceIds() {
        return getFieldIds();
    }

    @Override
    public Integer[] getFieldIds() {
        // With no field ids, this column asks for no market data fields, and getResourceIds
        // returns the same empty array.
        return new Integer[]{};
    }

    @Override
    public String getValueText(OrderRow model) {
        final Character result = model.getSide();
        // A row with no side shows an empty cell instead of a label.
        if (result == null) {
            return "";
        }
        // Any side whose isBuy is false shows SELL, not only an explicit sell code.
        return ResourceStrings.getString(Side.fromCode((char)result).isBuy() ? R.string.BUY : R.string.SELL);
    }

    @Override
    public ColumnCell createViewHolder(View view) {
        final int maxWidth = getMaxWidth();
        // The same view serves as the cell view and as the host whose context resolves the status
        // color.
        return new ActionCell(view, maxWidth, getWeight(), view);
    }

    public class ActionCell extends TextCell {

        private final View hostView;

        public ActionCell(View view, int maxWidth, int weight, View hostView) {
            super(view, maxWidth, weight);
            this.hostView = hostView;
        }

        @Override
        public void update(int position, ColumnModelBase model) {
            // The base update sets the text first, and the color is applied over it; models that
            // are not OrderRow keep the default color.
            super.update(position, model);
            if (model instanceof OrderRow) {
                getTextView().setTextColor(((OrderRow)model).getStatusColor(hostView.getContext()));
            }
        }
    }
}
