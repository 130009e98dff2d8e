package app.items;

import atws.shared.ui.table.TableDataModel;

/**
 * Lets a table row reach its table, refresh it and schedule work.
 */
public interface TableRowHost {

    TableDataModel getRowView();

    void refresh();

    void runOnBackground(Runnable r);

    void postRunnable2(Runnable r);
}
