package orderlist;

import java.util.List;

import account.Account;
import app.orders.FilteredOrderList;
import app.orders.OrderIdentity;
import model2.ListViewModel;
import orders.JaltaVioSubscription;

/**
 * The orders narrowed to one id (the subscription's filter: a conid, or the parent order of child orders), with
 * the given fields, sorted by sortType. Its rows can be made unselectable.
 */
public class SortedOrderList extends FilteredOrderList {

    public final Long filterId;
    private boolean m_selectable = true;

    public SortedOrderList(ListViewModel model, OrderIdentity oi, Long filterId, long refreshId, List orderGroups,
                           int sortType, String keyPrefix) {
        super(model, oi, refreshId, orderGroups, sortType, keyPrefix);
        this.filterId = filterId;
    }

    public boolean isSelectable() {
        return m_selectable;
    }

    public void setSelectable(boolean selectable) {
        m_selectable = selectable;
    }

    @Override
    public void onAccountReady(Account account) {
        JaltaVioSubscription subscription = getOrdersSubscription();
        if (subscription == null) {
            return;
        }
        subscription.subscribeJaltaVio(account, filterId, getStatusFilter(), null, 0L, getOrderIds(), () -> runWhenReady(this::refilter),
                getViewName(), getFilterFlags(), null, getPageLimit());
        if (isAutoUpdateParentOrder()) {
            updateParentTexts();
        }
    }
}
