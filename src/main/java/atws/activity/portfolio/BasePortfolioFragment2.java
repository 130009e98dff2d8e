/*
 * Connects a portfolio table data source to a PortfolioTableLogic. Subscribe, unsubscribe, reload,
 * filter and scroll requests go to the logic. The logic's requests to the UI (viewport sync, row
 * selection, clearing selection) go to whichever TableController is attached as listener. The
 * logic field must be set through setLogic before any of those calls, because each one uses it
 * without a null check. Work posted from the logic goes through postRunnable, except that postNow
 * runs it at once when already on the main thread.
 */
package atws.activity.portfolio;

import android.os.Looper;

import atws.activity.base.BaseActivity;
import atws.shared.ui.table.TableController;
import atws.shared.ui.table.TableDataModel;

import app.items.UiHost;

import ui.portfolio.table.PortfolioTableLogic;

abstract public class BasePortfolioFragment2 extends PortfolioQueuedSubscription implements UiHost {

    public PortfolioTableLogic logic;

    public BasePortfolioFragment2( BasePortfolioAdapter adapter ) {
        super( adapter );
    }

    @Override
    public void subscribe() {
        logic.subscribeData();
    }

    @Override
    public void unsubscribe() {
        // The parent's unsubscribe runs first, and only then does the logic drop all of its
        // subscriptions.
        super.unsubscribe();
        logic.unsubscribeAll();
    }

    @Override
    public void setListener( TableController tableController ) {
        super.setListener( tableController );
        // controller detached: let the logic release its table state
        if( tableController == null ) {
            logic.reset();
        }
    }

    @Override
    public TableDataModel getTableModel() {
        // Both the table model and the row view are this object, so the logic reads rows and row
        // views from one place.
        return this;
    }

    @Override
    public TableDataModel getRowView() {
        return this;
    }

    @Override
    public void syncViewport( boolean scroll ) {
        // The cast assumes that any attached listener is a BasePortfolioTable; a null listener
        // skips the sync, so a sync requested while detached is dropped.
        BasePortfolioTable table = (BasePortfolioTable) getListener();
        if( table != null ) {
            table.scheduleViewportSync( scroll );
        }
    }

    @Override
    public void onDataUpdated() {
        BaseActivity.notifyOnData();
    }

    @Override
    public void post(Runnable runnable) {
        postRunnable(runnable);
    }

    @Override
    public void postNow(Runnable runnable) {
        // Comparing the current thread's looper with the main looper tells whether we are already
        // on the UI thread; there the runnable runs synchronously, and elsewhere it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            postRunnable(runnable);
        }
    }

    /** Collapses the expanded row of the table, if one is attached. */
    @Override
    public void clearExpansion() {
        TableController controller = getListener();
        if (controller != null) {
            controller.clearSelection();
        }
    }

    @Override
    public void selectRow(String id, int index) {
        // Only the index reaches the controller; the id argument is not used.
        TableController controller = getListener();
        if (controller != null) {
            controller.select(index);
        }
    }

    @Override
    public void onSortChanged() {
        onSortReset();
    }

    public PortfolioTableLogic getLogic() {
        return logic;
    }

    public void setLogic( PortfolioTableLogic logic ) {
        this.logic = logic;
    }

    public void applyState(int scrollToState, boolean fromBackgroundApps)
    {
        logic.scrollTo(scrollToState, fromBackgroundApps);
    }

    public void enableFilter()
    {
        // enableFilter and refresh2 differ only in the flag they pass to reloadData: true here,
        // false in refresh2.
        getLogic().reloadData(true);
    }

    public void refresh2()
    {
        getLogic().reloadData(false);
    }

    /** Reloads the rows from the portfolio, keeping the scroll position. */
    @Override
    public void refresh() {
        refresh2();
    }
}
