package atws.activity.portfolio;

import atws.activity.base.BaseActivity;
import atws.shared.ui.table.TableController;
import atws.shared.ui.table.TableDataModel;

import items.ItemsListener;

import ui.portfolio.table.PortfolioTableLogic;

/**
 * Acts as its own table model. Logic must be set through setLogic before subscribe, unsubscribe or
 * a null controller reaches it, since those calls use it unchecked.
 */
abstract public class BasePortfolioFragment2 extends PortfolioQueuedSubscription implements ItemsListener {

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
        // The base unsubscribe runs first, then the logic drops all of its subscriptions.
        super.unsubscribe();
        logic.unsubscribeAll();
    }

    @Override
    public void setTableController( TableController tableController ) {
        super.setTableController( tableController );
        // controller detached: let the logic release its table state
        if( tableController == null ) {
            logic.cleanup();
        }
    }

    @Override
    public TableDataModel getTableModel() {
        return this;
    }

    @Override
    public void syncViewport( boolean scroll ) {
        // The cast assumes the adapter's table is a BasePortfolioTable; with no table attached,
        // nothing is scheduled.
        BasePortfolioTable table = (BasePortfolioTable) getTable();
        if( table != null ) {
            table.scheduleViewportSync( scroll );
        }
    }

    @Override
    public void onDataUpdated() {
        BaseActivity.notifyOnData();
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
        getLogic().reloadData(true);
    }

    public void refresh2()
    {
        getLogic().refresh();
    }
}
