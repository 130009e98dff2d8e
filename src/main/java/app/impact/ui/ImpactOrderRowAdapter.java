/*
 * A single table column whose cells are bound through an OrderRowHolder wrapped around each row
 * view; the constructor passes fixed sizing numbers and one empty header label.
 */
package app.impact.ui;

import android.view.View;

import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.TableColumn;

import app.contractdetails.sheet.OrderRowHolder;

public class ImpactOrderRowAdapter extends TableColumn {
    public ImpactOrderRowAdapter() {
        super(100, 3, -1, new String[]{""});
    }

    @Override
    public ColumnCell createViewHolder(View view) {
        return new OrderRowHolder(view);
    }
}
