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

    @Override
    public String selectNext() {
        return ResourceStrings.getString(R.string.NO_ORDERS);
    }
}
