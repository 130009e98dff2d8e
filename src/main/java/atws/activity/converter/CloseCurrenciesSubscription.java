/*
 * Loads the currency list for the current account and reports loading and readiness to the
 * fragment that hosts it. onSubscribe registers an account listener, refreshes the fragment's view
 * visibility and, when the account is valid, asks CurrencyDataRegistry for currency data; the
 * result map's values replace the currencies list. Selecting an account clears the filtered list,
 * tells the callback and resubscribes. The callback exists only while a host is attached, so every
 * use checks it for null. onUnsubscribe removes the listener and cancels the registry request.
 */
package atws.activity.converter;

import account.Account;
import account.AccountSelectionListener;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import atws.activity.base.ActivityHost;
import atws.shared.activity.base.BaseSubscription;

import control.ConnectionController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import currency.Currency2;
import currency.CurrencyDataRegistry;

import utils.Logger2;

public class CloseCurrenciesSubscription extends BaseSubscription {

    /**
     * Starts empty so getCurrencies never returns null before the first result; each successful
     * result replaces the whole list.
     */
    public List currencies = new ArrayList();
    /**
     * Subset chosen by the UI; null means no filter is set, and it is reset to null on account
     * change and when the host is destroyed.
     */
    public List filteredCurrencies = null;
    public CloseCurrenciesCallback callback;
    public Account account;
    
    public final AccountSelectionListener accountListener = new AccountSelectionListener() {
        public void accountSelected(Account account) {
            // The filter was built from the old account's list, so it is dropped before
            // resubscribe loads the new one.
            filteredCurrencies = null;
            if (callback != null) {
                callback.onAccountSelected(account);
            }

            resubscribe();
        }
    };
    
    public CloseCurrenciesSubscription(SubscriptionKey key) {
        super(key, true);
    }

    /**
     * @see BaseSubscription#onActivityStarted(android.app.Activity)
     */
    @Override
    public void onActivityStarted(Activity activity) {
        // Throws ClassCastException if the started activity is not a BaseCloseCurrenciesActivity.
        onCloseCurrenciesActivityStarted((BaseCloseCurrenciesActivity)activity);
    }

    /**
     * Empty hook for subclasses.
     */
    public void onCloseCurrenciesActivityStarted(BaseCloseCurrenciesActivity currenciesActivity) {
    }

    /**
     * @see BaseSubscription#onHostDetached(atws.activity.base.ActivityHost)
     */
    @Override
    public void onHostDetached(ActivityHost activityHost) {
        callback = null;
    }
    
    /**
     * @see atws.shared.activity.base.BaseSubscription#onActivityAttached(android.app.Activity)
     */
    @Override
    public void onActivityAttached(Activity activity) {
        onCloseCurrenciesActivityAttached((BaseCloseCurrenciesActivity)activity);
    };
    
    public void onCloseCurrenciesActivityAttached(BaseCloseCurrenciesActivity currenciesActivity) {
    }
    
    /**
     * @see BaseSubscription#onHostAttached(ActivityHost)
     */
    @Override
    public void onHostAttached(ActivityHost activityHost) {
        // The host fragment must be a BaseCloseCurrenciesFragment or the cast throws. A host that
        // attaches after subscribing is told at once that data is ready, since any earlier
        // onDataReady had no callback to reach.
        callback = ((BaseCloseCurrenciesFragment)activityHost.getFragment()).dataCallback();
        if (isSubscribed()) {
            callback.onDataReady();
        }
    }
    
    /**
     * @see BaseSubscription#onHostDestroyed(ActivityHost)
     */
    @Override
    public void onHostDestroyed(ActivityHost activityHost) {
        filteredCurrencies = null;
        super.onHostDestroyed(activityHost);
    }
    
    /** The account whose currencies were asked for last. */
    public void setAccount(Account account) {
        this.account = account;
    }

    public List getCurrencies() {
        return currencies;
    }
    
    public List<Currency2> getFilteredCurrencies() {
        return filteredCurrencies;
    }
    
    public void setFilteredCurrencies(List filteredCurrencies) {
        this.filteredCurrencies = filteredCurrencies;
    }
        
    public void onSubscribe() {
        // Registered before the account check, so a later account selection still reaches
        // resubscribe even when no request is sent now.
        ConnectionController.getInstance().addAccountListener(accountListener);
        Account account = ConnectionController.getInstance().getCurrentAccount();

        ActivityHost host = fragment();
        if (host != null) {
            Fragment fragment = host.getFragment();

            if (fragment instanceof BaseCloseCurrenciesFragment) {
                ((BaseCloseCurrenciesFragment) fragment).refreshViewsVisibility();
            }
        }
        
        // With a null or invalid account no request is made and loading is never signalled; the
        // listener registered above waits for a valid selection.
        if (account != null && account.isValid()) {
            setAccount(account);
            if (callback != null) {
                callback.onLoadingChanged(true);
            }

            CurrencyDataRegistry.instance.request(new CurrencyDataRegistry.CurrencyDataCallback() {
                public void onResult(Object callbackData) {
                    onCurrenciesReceived((Map) callbackData);
                }
                
                private void onCurrenciesReceived(Map currencyMap) {
                    // Only the map's values are kept, in the map's iteration order.
                    currencies = new ArrayList(currencyMap.values());
                    if (callback != null) {
                        // Data ready is reported before loading is switched off.
                        callback.onDataReady();
                        callback.onLoadingChanged(false);
                    }
                }

                public void onFail(String error) {
                    // On failure currencies keeps its previous contents; only the loading state is
                    // cleared.
                    Logger2.err("currency data failed to retrieve");
                    if (callback != null) {
                        callback.onLoadingChanged(false);
                    }
                }
            });
        }
    }

    public void onUnsubscribe() {
        // Pairs with the registration in onSubscribe, so account changes no longer trigger
        // resubscribe.
        ConnectionController.getInstance().removeAccountListener(accountListener);

        CurrencyDataRegistry.instance.cancel();
    }

    /**
     * Implemented by the host fragment and fetched through dataCallback() in onHostAttached.
     */
    public interface CloseCurrenciesCallback {
        void onLoadingChanged(boolean loading);

        void onDataReady();

        void onAccountSelected(Account account);
    }
}
