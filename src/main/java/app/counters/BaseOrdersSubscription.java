package app.counters;

import account.Account;
import account.AccountSelectionListener;

import atws.activity.trades.ColumnFilter;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulSubscription;

import control.ConnectionController;

import app.orders.NormalizedKey;

public abstract class BaseOrdersSubscription extends StatefulSubscription implements ColumnFilter {

    public NormalizedKey filter;
    public final AccountSelectionListener accountListener;

    public BaseOrdersSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
        // One listener instance is kept so removeAccountListener gets the same object that
        // addAccountListener got. A new method reference would be a different object.
        accountListener = this::onAccountUpdate;
    }

    /** A refresh asked for while not subscribed; the next subscribe does it. */
    private boolean refreshPending;

    @Override
    public void subscribe() {
        super.subscribe();
        ConnectionController.getInstance().addAccountListener(accountListener);
        if (refreshPending) {
            refreshPending = false;
            refresh();
        }
    }

    @Override
    public void unsubscribe() {
        super.unsubscribe();
        ConnectionController.getInstance().removeAccountListener(accountListener);
    }

    /**
     * Any account change only triggers a refresh; the account itself is not used.
     */
    private void onAccountUpdate(Account account) {
        refreshSubscription();
    }

    public NormalizedKey getFilter() {
        return filter;
    }

    /**
     * Stores the filter without comparing. JaltaVioSubscription.setFilter performs the change
     * check.
     */
    public void setFilter(NormalizedKey filter) {
        this.filter = filter;
    }

    /** The filter of the shown orders. */
    protected NormalizedKey getCurrentFilter() {
        return getFilter();
    }

    public void setCurrentFilter(NormalizedKey filter) {
        setFilter(filter);
    }

    public void setRefreshPending(boolean pending) {
        refreshPending = pending;
    }

    /** Gets the data anew (a subscribed subscription subscribes again). */
    public void refresh() {
        refreshSubscription();
    }

    /** Runs r on the UI thread (UnlimitedTradesSubscription's updates). */
    public void executeOnUiThread(Runnable r) {
        runOnUiThread(r);
    }
}
