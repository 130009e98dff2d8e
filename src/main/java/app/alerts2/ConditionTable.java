/*
 * Defines a single table column whose cells show a name view and a value view, filled from
 * OrderRowItem models.
 */
package app.alerts2;

import android.view.View;
import android.widget.TextView;

import app.orders.OrderRowItem;
import app.resources2.ResourceStrings;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.TableColumn;
import model2.ColumnModelBase;
import resources.StringIds;
import resources.ViewIds;

public class ConditionTable extends TableColumn {
    public ConditionTable() {
        // The header title comes from the column_title string resource, and the cell layout is
        // row_cell.
        super(100, 3, ViewIds.row_cell, new String[]{ResourceStrings.getString(StringIds.column_title)});
    }

    @Override
    public ColumnCell createViewHolder(View root) {
        return new ConditionRowHolder(root);
    }

    public static class ConditionRowHolder extends ColumnCell {
        public final TextView nameView;
        public final TextView valueView;

        public ConditionRowHolder(View view) {
            super(view);
            this.nameView = view.findViewById(ViewIds.row_name);
            this.valueView = view.findViewById(ViewIds.row_value);
        }

        @Override
        public void bind(ColumnModelBase model) {
            // Only OrderRowItem models whose getSize is false are drawn. For any other model, the
            // cell keeps the text and colors it already had.
            if ((model instanceof OrderRowItem) && !model.getSize()) {
                OrderRowItem rowItem = (OrderRowItem) model;
                // Only the name view takes the row's background and text colors.
                this.nameView.setBackgroundColor(rowItem.getBackgroundColor());
                this.nameView.setTextColor(rowItem.getTextColor());
                this.nameView.setText(rowItem.getPrimaryText());
                this.valueView.setText(rowItem.getSecondaryText());
            }
        }
    }
}
