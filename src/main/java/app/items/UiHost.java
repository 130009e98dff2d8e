package app.items;

import atws.shared.ui.table.TableDataModel;

import portfolio.PositionRecord;

/**
 * The screen that shows a portfolio table (ui.portfolio.table.PortfolioTableLogic): it builds the
 * rows of the positions, runs work on its UI thread and keeps the selection and the viewport.
 */
public interface UiHost {

    TableDataModel getTableModel();

    /** Runs the work on the UI thread, later. */
    void post(Runnable runnable);

    /** Runs the work on the UI thread, at once when called there. */
    void postNow(Runnable runnable);

    PortfolioRowItem createRow(PositionRecord record);

    void clearExpansion();

    void selectRow(String id, int index);

    void onDataUpdated();

    void onSortChanged();

    void syncViewport(boolean force);
}
