package atws.activity.contractdetails;

import atws.app.R;

import java.util.List;

import app.jaltavio.table.OrdersTableBase;

import app.orders.FilteredOrderList;
import orderlist.SortedOrderList;

import orders.OrdersStatusFilter;

import app.resources2.ResourceStrings;

public abstract class OrdersContractDetails extends OrdersTableBase {

    /**
     * Lists orders for this conid, sorted by group and unfiltered by status, because the status
     * filter is set to ALL.
     */
    public OrdersContractDetails(Long conid, List orderGroups) {
        // set presenter
        setPresenter(new SortedOrderList(this, this, conid, getRefreshId(), orderGroups, FilteredOrderList.SORT_BY_GROUP, getFilterKey()));
        ((SortedOrderList)getPresenter()).setStatusFilter(OrdersStatusFilter.ALL);
    }

    /** The sorted order list that shows this table's orders. */
    public SortedOrderList getTableView() {
        return (SortedOrderList) getPresenter();
    }

    /** Stops the list's refresh (a request that is not refreshing any more). */
    public void cancelRequest() {
        cancelRefresh();
    }

    /** Ends the live request of a table that is still refreshing. */
    public void finishRequest() {
        unsubscribe();
    }

    @Override
    public String selectNext() {
        return ResourceStrings.getString(R.string.NO_ORDERS);
    }
}
