/*
 * Keeps a list view model of order rows fed by a JaltaVioSubscription whose name is keyPrefix plus
 * a fresh id. onStart marks the list loading, picks the set or current account, renews the
 * subscription and calls the subclass's onAccountReady; onStop drops the subscription's view only
 * if that start happened. refilter rebuilds the rows from the subscription's orders and sorts them
 * by sortType. The status flag mask, order ids, text filter, status filter and page limit are
 * state kept for callers and subclasses.
 */
package app.orders;

import account.Account;

import amc.table.ListState;

import atws.activity.orders.OrderRowUtils;
import atws.shared.orders.OrderStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.marketdata.MarketDataField;

import model2.ColumnModelBase;
import model2.ListViewModel;

import orders.LiveOrderStatusFilterFlagType;
import orders.JaltaVioSubscription;
import orders.OrderRecord3;
import orders.OrdersCommandLight;
import orders.OrdersStatusFilter;

import text.StringUtils;

import utils.BaseDataRecord;
import utils.Logger2;
import utils.OrderComparators;
import utils.SubscriptionBase;
import utils.ValueComparator;

public abstract class FilteredOrderList extends OrderListBase {

    @Override
    public ValueComparator getComparator(List list) {
        ValueComparator sort = null;
        if (sortType == SORT_BY_ID) {
            sort = ORDER_ID_COMPARATOR;
        } else if (sortType == SORT_BY_GROUP) {
            sort = OrderComparators.create(list);
        }
        return sort;
    }

    public final int sortType;

    /**
     * Compares rows by order id parsed as a long, so "9" sorts before "10" though it would come
     * after in string order; each id string must parse as a long.
     */
    public static final ValueComparator ORDER_ID_COMPARATOR = new ValueComparator() {
        @Override
        public int compare(Object obj1, Object obj2) {
            final OrderRecord3 r1 = ((BaseOrderRow) obj1).getRecord();
            final OrderRecord3 r2 = ((BaseOrderRow) obj2).getRecord();
            final long id1 = Long.parseLong(r1.getIdString());
            final long id2 = Long.parseLong(r2.getIdString());

            return id1 == id2 ? 0 : id1 < id2 ? -1 : 1;
        }
    };

    /**
     * Values for sortType, compared with == in getComparator.
     */
    public static int SORT_NONE = 0;
    public static int SORT_BY_ID = 1;
    public static int SORT_BY_GROUP = 2;

    public final String keyPrefix;
    public JaltaVioSubscription subscription;
    public boolean started;
    public String label;
    public String textFilter;

    /**
     * A row with no record never matches; the record's key must be a Long, and a null key never
     * matches.
     */
    public static boolean matchesOrderId(Long key, Object obj) {
        final OrderRecord3 record = ((BaseOrderRow) obj).getRecord();
        if (record == null)
            return false;
        final Long recKey = (Long) record.getKey();
        return recKey.equals(key);
    }

    /**
     * One bit per status id, set by addStatusFlags.
     */
    public long flagMask;
    public List orderIds;
    public Account account;
    public boolean refreshEnabled = true;
    public LiveOrderStatusFilterFlagType filterFlags;
    public Boolean filterable;
    public Integer pageLimit;
    public final String viewName;
    public OrdersStatusFilter statusFilter;

    public LiveOrderStatusFilterFlagType getFilterFlags() {
        return filterFlags;
    }

    public void setFilterFlags(LiveOrderStatusFilterFlagType filterFlags) {
        this.filterFlags = filterFlags;
    }

    public List getOrderIds() {
        return orderIds;
    }

    public long getFlagMask() {
        return flagMask;
    }

    public String getViewName() {
        return this.viewName;
    }

    public Integer getPageLimit() {
        return pageLimit;
    }

    public OrdersStatusFilter getStatusFilter() {
        return statusFilter;
    }

    public void setStatusFilter(OrdersStatusFilter statusFilter) {
        this.statusFilter = statusFilter;
    }

    /** Shows the orders of every status again. */
    public void clearFilter() {
        setStatusFilter(OrdersStatusFilter.ALL);
    }

    public JaltaVioSubscription getSubscription() {
        return subscription;
    }

    public FilteredOrderList(
            ListViewModel model,
            OrderIdentity oi,
            long flagMask,
            List orderId,
            int sortType,
            String viewName,
            String keyPrefix,
            boolean autoUpdateParentOrder,
            LiveOrderStatusFilterFlagType flags,
            Boolean filterable,
            Integer pageLimit) {
        super(model, oi, autoUpdateParentOrder);
        this.filterFlags = flags;
        this.filterable = filterable;
        this.pageLimit = pageLimit;
        this.keyPrefix = keyPrefix;
        // Creates the subscription from keyPrefix, which is why keyPrefix is assigned first; no
        // older subscription exists yet, so no state is copied.
        createSubscription();
        this.orderIds = orderId;
        this.flagMask = flagMask;
        this.sortType = sortType;
        this.viewName = viewName;
    }

    public FilteredOrderList(
            ListViewModel model,
            OrderIdentity oi, long flagMask, List orderId, int sortType, String keyPrefix) {
        // Fixed view name, parent orders auto-updated, and no filter flags, filterable flag or
        // page limit.
        this(model, oi, flagMask, orderId, sortType, "c\u001eo", keyPrefix, true, null, null, null);
    }

    public boolean replaceOrderIds(List orderIds) {
        // Returns whether the new ids differ from a copy of the old ones; this.orderIds must not
        // be null, since the copy is made from it.
        final List oldOrderIds = new ArrayList(this.orderIds);
        this.orderIds = orderIds;
        return MarketDataField.collectionsDiffer(oldOrderIds, orderIds);
    }

    public void addStatusFlags(List ints) {
        if (!Logger2.isEmpty(ints)) {
            for (Iterator iterator = ints.iterator(); iterator.hasNext(); ) {
                int id = ((Integer) iterator.next()).intValue();
                // Each id sets bit id of the mask: ids 0 and 3 add 1 and 8, giving 9 from an empty
                // mask. A long shift uses only the low six bits, so only ids 0 to 63 give distinct
                // bits.
                long mask = 1L << id;
                flagMask |= mask;
            }
        }
    }

    @Override
    public JaltaVioSubscription getOrdersSubscription() {
        return subscription;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
    }

    @Override
    public int countFor(Object obj) {
        // The object must be a Long order id; the count is of rows whose record key equals it.
        return countMatchingOrders((Long) obj);
    }

    /**
     * Filters out an order row when its record's order id differs from the row's. Any other
     * pairing of row and record is never filtered.
     */
    @Override
    public boolean isFilteredOut(BaseDataRecord r, ColumnModelBase row) {
        if ((row instanceof BaseOrderRow) && (r instanceof OrderRecord3)) {
            BaseOrderRow obj = (BaseOrderRow) row;
            return !StringUtils.areEqual(((OrderRecord3) r).getOrderId(), obj.orderId());
        }
        return false;
    }

    public abstract void onAccountReady(Account v);

    @Override
    public void onStart() {
        super.onStart();
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                getViewModel().setState(ListState.LOADING, null);
                getViewModel().hasMultipleValues();
            }
        });

        // An account set through setAccount wins; otherwise the controller's current account is
        // used. With neither, nothing is subscribed and started stays false, so onStop skips the
        // unsubscribe.
        Account account = this.account;
        if (account == null)
            account = getController().getCurrentAccount();

        if (account != null) {
            // Each start makes a new subscription with a fresh name, carrying over the previous
            // one's state.
            createSubscription();
            onAccountReady(account);
            started = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (started) {
            if (subscription != null) {
                subscription.unsubscribeJaltaVio(getViewName());
            }
            started = false;
        }
    }

    @Override
    public boolean isRefreshEnabled() {
        return refreshEnabled;
    }

    public void updateParentTexts() {
        OrderRowUtils.resolveParentOrderTexts(getOrdersSubscription());
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public final void createSubscription() {
        // Example: prefix "ord" and next id 7 give the name "ord7"; an empty or null prefix gives
        // a null name.
        final String viewName = StringUtils.isEmpty(keyPrefix) ? null : keyPrefix + OrdersCommandLight.nextId();
        SubscriptionBase oldSubs = subscription;
        subscription = getController().createOrderWithName(viewName);
        // A replacement subscription starts from the old one's state instead of empty.
        if (oldSubs != null) {
            subscription.copyStateFrom(oldSubs.getState());
        }
    }

    public Boolean getFilterable() {
        return filterable;
    }

    /** Narrows the list to the orders whose symbol, description, company or contract id hold the text; null or "" shows all. */
    public void setTextFilter(String text) {
        textFilter = StringUtils.isEmpty(text) ? null : text.toUpperCase();
    }

    /**
     * Both sides are uppercased, so matching ignores case: filter "aap" matches symbol "AAPL". A
     * null field is skipped; with no filter every order matches.
     */
    public boolean matchesTextFilter(OrderRecord3 order) {
        if (textFilter == null) {
            return true;
        }
        for (String text : new String[]{order.symbol(), order.getDescription(), order.getCompanyName(), order.getConid()}) {
            if (text != null && text.toUpperCase().contains(textFilter)) {
                return true;
            }
        }
        return false;
    }

    /** Builds the rows again from the subscription's orders: the filtered-out orders are left out, the rest sorted by getComparator. */
    public void refilter() {
        final Map orders = subscription != null ? subscription.getOrders() : null;
        final List rows = new ArrayList();
        if (orders != null) {
            for (Object o : orders.values()) {
                BaseDataRecord record = (BaseDataRecord) o;
                // A new row is made for every record on each refilter.
                ColumnModelBase row = getIdentity().createRow(record, null);
                if (!isFilteredOut(record, row)) {
                    rows.add(row);
                }
            }
        }
        final ValueComparator comparator = getComparator(rows);
        if (comparator != null) {
            rows.sort(comparator::compare);
        }
        // The items are replaced in one copy before fireReloaded.
        getViewModel().getItems().copyFrom(rows);
        getViewModel().fireReloaded();
    }

    /** The position of the order's row among the list's rows; -1 when it has none. */
    public int indexOf(final Long id) {
        final List items = getViewModel().getItems();
        for (int i = 0; i < items.size(); i++) {
            if (matchesOrderId(id, items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses the same row test as indexOf.
     */
    public int countMatchingOrders(final Long id) {
        return getViewModel().getItems().countMatching(obj -> matchesOrderId(id, obj));
    }

    /**
     * True only when the subscription holds orders, each is an OrderRecord3, none has a live
     * status that cannot be cancelled, and at least one can be cancelled; done, cancelled and
     * inactive orders are passed over. Example: one done and one cancellable order give true; two
     * done orders, or no orders, give false. subscription must be set.
     */
    public boolean isAllTerminal() {
        final Map orders = subscription.getOrders();
        if (orders == null || orders.isEmpty())
            return false;

        boolean found = false;
        for (Object o : orders.values()) {
            if (o instanceof OrderRecord3) {
                OrderRecord3 ord = (OrderRecord3) o;
                String status = ord.getStatus();
                if (OrderStatus.doneOrCancelled(status) || OrderStatus.isInactive(status)) {
                    continue;
                }
                if (OrderStatus.cancellationAllowed(status)) {
                    found = true;
                    continue;
                }
            }
            // Reached for a value that is not an OrderRecord3 or a status that is neither finished
            // nor cancellable.
            return false;
        }
        return found;
    }
}
