package app.orders;

import java.util.List;

import account.Account;
import app.contracts.ConidExchange;
import model2.ColumnModelBase;
import model2.ListViewModel;
import orders.JaltaVioSubscription;
import orders.LiveOrderStatusFilterFlagType;
import orders.OrderRecord3;
import orders.OrdersStatusFilter;
import utils.BaseDataRecord;
import utils.ObjectFilter;

/**
 * An orders list that can be narrowed to one contract, to a status filter and to the orders that
 * an extra filter accepts. Subclasses may add rows of their own around the orders.
 */
public class FilterableModel extends FilteredOrderList {

    private ConidExchange m_conidEx;
    private ObjectFilter m_objectFilter;
    private boolean m_filterEnabled = true;
    private boolean m_headerVisible = true;
    private List m_items;

    public FilterableModel(ListViewModel model, OrderIdentity identity, ConidExchange conidEx, long flagMask, List orderIds,
                           int sortType, String viewName, String keyPrefix, boolean autoUpdateParentOrder,
                           LiveOrderStatusFilterFlagType flags, Boolean filterable, Integer pageLimit) {
        super(model, identity, flagMask, orderIds, sortType, viewName, keyPrefix, autoUpdateParentOrder, flags, filterable, pageLimit);
        m_conidEx = conidEx;
    }

    public ConidExchange getConidExchange() {
        return m_conidEx;
    }

    public ConidExchange conidEx() {
        return m_conidEx;
    }

    public void setConidExchange(ConidExchange conidEx) {
        m_conidEx = conidEx;
    }

    public ListViewModel listModel() {
        return getViewModel();
    }

    public OrdersStatusFilter getFilter() {
        return getStatusFilter();
    }

    public void setFilter(OrdersStatusFilter filter) {
        setStatusFilter(filter);
    }

    public void setFilterEnabled(boolean enabled) {
        m_filterEnabled = enabled;
    }

    public void setObjectFilter(ObjectFilter filter) {
        m_objectFilter = filter;
    }

    public void setHeaderVisible(boolean visible) {
        m_headerVisible = visible;
    }

    public boolean isHeaderVisible() {
        return m_headerVisible;
    }

    /** The subscription that holds the orders of the list, by order id. */
    public JaltaVioSubscription getModel() {
        return getStorage();
    }

    public boolean isDataReceived() {
        JaltaVioSubscription subscription = getOrdersSubscription();
        return subscription != null && subscription.getOrders() != null;
    }

    /** Takes the rows of the table; the subclass's own rows are put in again among them. */
    public void setItems(List items) {
        m_items = items;
        if (items != null) {
            removeExtraRows(items);
            addExtraRows(items, true);
        }
    }

    public List getItems() {
        return m_items;
    }

    /** The orders of the list may be changed from it; a read-only list says no. */
    public boolean isEditable() {
        return true;
    }

    /** Takes the subclass's own rows out of the rows. */
    public void removeExtraRows(List rows) {
    }

    /** Adds the subclass's own rows to the rows; master is set for the list that the screen shows. */
    public void addExtraRows(List rows, boolean master) {
    }

    /**
     * Beside the rule of the base list, an order of another contract than the list's, or one that
     * the extra filter rejects while filtering is on, is left out.
     */
    @Override
    public boolean isFilteredOut(BaseDataRecord record, ColumnModelBase row) {
        if (super.isFilteredOut(record, row)) {
            return true;
        }
        if (!m_filterEnabled || !(record instanceof OrderRecord3)) {
            return false;
        }
        OrderRecord3 order = (OrderRecord3) record;
        if (!matchesTextFilter(order)) {
            return true;
        }
        if (m_conidEx != null && !m_conidEx.isEmpty()) {
            ConidExchange orderContract = order.getConidExchange();
            if (orderContract == null || orderContract.getConid() != m_conidEx.getConid()) {
                return true;
            }
        }
        // the object filter (PostTradeExperienceSubscription's order filter) reads the order's fields: its request
        return m_objectFilter != null && !m_objectFilter.accept(order.getSource());
    }

    /** Subscribes the orders of the account, narrowed to the list's contract where it has one; the rows that arrive fill the list. */
    @Override
    public void onAccountReady(Account account) {
        JaltaVioSubscription subscription = getOrdersSubscription();
        if (subscription == null) {
            return;
        }
        subscription.subscribeJaltaVioWithFilter(account, m_conidEx, getStatusFilter(), null, 0L, getOrderIds(), () -> runWhenReady(this::refilter),
                getViewName(), getFilterFlags(), null, getPageLimit());
        if (isAutoUpdateParentOrder()) {
            updateParentTexts();
        }
    }
}
