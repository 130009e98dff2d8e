package app.items;

import atws.shared.ui.table.TableModel;

/**
 * Host a table row reaches for its view, refresh and runnables.
 */
public interface TableRowHost {

    TableModel getRowView();

    void refresh();

    void runOnBackground(Runnable r);

    void postRunnable2(Runnable r);
}
