package atws.shared.ui.table;

import android.app.Activity;

import model2.ColumnModelBase;

/**
 * Operations a table screen exposes to its columns and rows. They cover redrawing rows or the
 * whole table, selection, sorting and expanding rows, showing details or messages, pausing and
 * resuming updates, and reaching the model and the activity.
 */
public interface TableController {
    void redrawRows(int[] indices);

    boolean isColumnVisible(int position);

    TableDataModel getModel();

    void showDetail(ColumnModelBase item);

    void setSort(ExpanderRow exp);

    void animateRefresh(boolean onlyToInvisible, int idx2, Runnable r);

    void redraw();

    void showMessage(String s, int duration);

    void clearSelection();

    void select(int idx);

    void redrawRow(int idx);

    void reload();

    boolean expandRowAt(int idx);

    void notifyChange();

    void notifyDataSetChanged();

    void pauseUpdates();

    void resumeUpdates();

    Activity activity();
}
