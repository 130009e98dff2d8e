/*
 * Orders table model bound to a FilteredOrderList presenter, whose rows are built as OrderRow from
 * order records. Subscribing sets the refreshing flag, while unsubscribing or cancelRefresh clears
 * it. Unsubscribing first clears the presenter's account, and setAccount hands the presenter an
 * account and then subscribes.
 */
package app.jaltavio.table;

import atws.shared.ui.table.ModelTableAdapter;
import account.Account;
import app.orders.BaseOrderRow;
import app.orders.FilteredOrderList;
import app.resources2.ResourceStrings;
import model2.ColumnModelBase;
import orders.OrderRecord3;
import resources.StringIds;
import utils.BaseDataRecord;

public abstract class OrdersTableBase extends LiveOrderBase {

    public boolean refreshing = false;

    @Override
    public String selectNext() {
        return ResourceStrings.getString(StringIds.ordersTitle);
    }

    @Override
    public void unsubscribe() {
        ((FilteredOrderList) getPresenter()).setAccount(null);
        super.unsubscribe();
        refreshing = false;
    }

    @Override
    public void subscribe() {
        super.subscribe();
        // Set only after the presenter has subscribed.
        refreshing = true;
    }

    @Override
    public void selectRow(String id) {
    }

    /** Binds the table to the adapter that shows it, so that the adapter hears of its changes. */
    public void attachAdapter(ModelTableAdapter adapter) {
        setListener(adapter);
    }

    @Override
    public BaseOrderRow createRow(BaseDataRecord orderRecord, ColumnModelBase parentRow) {
        return new OrderRow((OrderRecord3) orderRecord, (BaseOrderRow) parentRow);
    }

    public void cancelRefresh() {
        ((FilteredOrderList) getPresenter()).onStop();
        refreshing = false;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public long getRefreshId() {
        return 1811995909164895L;
    }

    /** The data flags of the order rows (FilterableModel's flag mask): the refresh id above. */
    public long dataFlags() {
        return getRefreshId();
    }

    public String getFilterKey() {
        return null;
    }

    public void setAccount(Account account) {
        ((FilteredOrderList) getPresenter()).setAccount(account);
        // Subscribes again every time an account is set, whether it is the first account or a
        // change.
        subscribe();
    }
}
