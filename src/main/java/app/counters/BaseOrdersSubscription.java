package app.counters;

import account.Account;
import account.AccountSelectionListener;

import atws.activity.trades.ColumnFilter;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulSubscription;

import control.ConnectionController;

import app.orders.NormalizedKey;

public abstract class BaseOrdersSubscription extends StatefulSubscription implements ColumnFilter {

    public NormalizedKey filter2;
    public final AccountSelectionListener accountListener;

    public BaseOrdersSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
        // One listener instance is kept so removeAccountListener gets the same object that
        // addAccountListener got. A new method reference would be a different object.
        accountListener = this::onAccountUpdate;
    }

    @Override
    public void subscribe() {
        ConnectionController.getInstance().addAccountListener(accountListener);
    }

    @Override
    public void unsubscribe() {
        ConnectionController.getInstance().removeAccountListener(accountListener);
    }

    /**
     * Any account change only triggers a refresh; the account itself is not used.
     */
    private void onAccountUpdate(Account account) {
        refreshSubscription();
    }

    public NormalizedKey getFilter2() {
        return filter2;
    }

    /**
     * Stores the filter without comparing. JaltaVioSubscription.setFilter performs the change
     * check.
     */
    public void setFilter3(NormalizedKey filter) {
        filter2 = filter;
    }

    /** Runs r on the UI thread (UnlimitedTradesSubscription's updates). */
    public void executeOnUiThread(Runnable r) {
        runOnUiThread(r);
    }
}
