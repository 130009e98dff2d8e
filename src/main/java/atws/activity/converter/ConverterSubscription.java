/*
 * Extends the currency pair subscription for the converter screen, routing account changes, impact
 * results, slider resets and chart updates to the ConverterFragment host. An account change with
 * no host attached only sets accountChangePending; the next bindListeners consumes the flag and
 * calls accountChanged and reset on the fragment with the current account. bindListeners takes the
 * currency, pair data and chart listeners from the fragment and replays already loaded currencies,
 * and unbindListeners nulls them again. Because the host and listeners come and go, every call
 * into them checks for null first.
 */
package atws.activity.converter;

import account.Account;
import account.AccountSelectionListener;

import android.widget.Toast;

import atws.activity.base.ActivityHost;
import atws.app.R;
import atws.shared.activity.base.SubscriptionStates;

import app.study.ChartData;
import control.ConnectionController;

import currency.Currency2;
import currency.CurrencyPair;

import app.flags.OrderPreviewModel.OrderPreviewInfo;

import app.navigation.NavigationHub;

import app.resources2.ResourceStrings;

import text.StringUtils;

import utils.Logger2;

public class ConverterSubscription extends CurrencyPairSubscription {
    /**
     * Set when the account changes while no fragment is attached; read and cleared once in
     * bindListeners.
     */
    public boolean accountChangePending;
    public ChartData chartData;
    public ChartListener chartListener;

    public ConverterSubscription(SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    public AccountSelectionListener accountListener = new AccountSelectionListener() {
        @Override
        public void accountSelected(Account account) {
            ConverterFragment fragment = getHost();

            if (fragment != null) {
                fragment.accountChanged(account);
                fragment.reset();
            } else {
                accountChangePending = true;
            }

            // Runs whether or not a fragment is attached.
            onAccountChanged();
        }
    };

    @Override
    public ConverterFragment getHost() {
        // The host must be a ConverterFragment or the cast throws.
        return (ConverterFragment) super.getHost();
    }

    @Override
    public void onSubscribe() {
        // Registered before super.onSubscribe, so account changes are heard for the whole time the
        // base subscription is active.
        ConnectionController.getInstance().addAccountListener(accountListener);

        super.onSubscribe();
    }

    @Override
    public void onUnsubscribe() {
        ConnectionController.getInstance().removeAccountListener(accountListener);
        super.onUnsubscribe();
    }

    @Override
    public void bindListeners(ActivityHost activityHost) {
        super.bindListeners(activityHost);

        ConverterFragment fragment = getHost();

        if (fragment != null) {
            chartListener = fragment.chartListener();

            toCurrencyListener = fragment.currencyPairListenerForTo();
            fromCurrencyListener = fragment.currencyPairListenerForFrom();
            currencyPairDataListener = fragment.currencyPairDataListener();

            // Currencies loaded before this bind fired no event to these new listeners, so the
            // loaded event is replayed for each non-empty side.
            if (!fromCurrencies.isEmpty()) {
                fromCurrencyListener.onCurrenciesLoaded();
            }
            if (!toCurrencies.isEmpty()) {
                toCurrencyListener.onCurrenciesLoaded();
            }

            OrderPreviewInfo oInfo = impactData;

            // A pending account change wins over stored impact data. For example, if the account
            // changed while unbound and impactData is set, the fragment is reset to the current
            // account and the old impact is not shown.
            if (accountChangePending) {
                accountChangePending = false;
                fragment.accountChanged(ConnectionController.getInstance().getCurrentAccount());
                fragment.reset();
            } else if (oInfo != null && activityHost instanceof ConverterFragment) {
                fragment.showImpactData(oInfo);
            }

            updateFields();
        }
    }

    @Override
    public void unbindListeners(ActivityHost activityHost) {
        super.unbindListeners(activityHost);
        // All fragment listeners are cleared here; bindListeners sets them again on the next bind.
        toCurrencyListener = null;
        fromCurrencyListener = null;
        chartListener = null;
        currencyPairDataListener = null;
    }

    @Override
    public void onImpactError(final String errorMessage) {
        // Toasts must be shown from the UI thread, so the call is posted there.
        runOnUiThread(new Runnable() {
            public void run() {
                // Uses the given message when StringUtils.isNotEmpty accepts it, otherwise the
                // generic failed-to-get-impact string.
                Toast
                        .makeText(
                                NavigationHub.getPortfolioIntents().getContext(),
                                StringUtils
                                        .isNotEmpty(errorMessage) ? errorMessage : ResourceStrings.getString(R.string.FAILED_TO_GET_IMPACT),
                                Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Update impact fields.
     */
    @Override
    public void updateImpact(OrderPreviewInfo orderPreview) {
        ConverterFragment converterFragment = getHost();

        // isAdded guards against a fragment that is held but no longer attached to an activity.
        if (converterFragment != null && converterFragment.isAdded()) {
            if (isImpactEnabled()) {
                converterFragment.showImpactData(orderPreview);
            }
        }
    }

    @Override
    public void applyReferenceQuantity(boolean value) {
        // Sets one side to a single unit: true sets the from quantity to 1 (for example, 1 unit of
        // the from currency), false sets the to quantity to 1.
        final Double REF_QTY = 1D;
        if (value) {
            setFromQuantity(REF_QTY);
        } else {
            setToQuantity(REF_QTY);
        }
    }

    @Override
    public void resetState() {
        super.resetState();
        resetSlider();
    }

    @Override
    public void onStateChanged(SubscriptionStates.SubscriptionState subscriptionState) {
        // The check uses getState() before super.onStateChanged handles the change, and the slider
        // is reset when that state is idle.
        if (getState() instanceof SubscriptionStates.IdleState) {
            resetSlider();
        }
        super.onStateChanged(subscriptionState);
    }

    @Override
    public void resetSlider() {
        ConverterFragment fragment = getHost();

        if (fragment != null) {
            fragment.resetSlider();
        }
    }

    @Override
    public void clearImpact() {

        super.clearImpact();
        ConverterFragment fragment = getHost();

        if (fragment != null) {
            fragment.clearImpactData();
        }
    }

    /**
     * Passes the selected currency pair to the chart listener.
     *
     * @param fromCurrency currency to convert
     * @param toCurrency   currency to convert to
     */
    public void subscribeChart(Currency2 fromCurrency, Currency2 toCurrency) {
        // Both parameters are only logged; the chart listener receives selectedCurrencyPair.
        Logger2.log("ConverterSubscription.subscribeChart: from=" + fromCurrency + "; to="
                + toCurrency + " selected=" + selectedCurrencyPair);

        if (chartListener != null) {
            chartListener.onChartUpdate(selectedCurrencyPair);
        }
    }

    public void unsubscribeChart() {
        Logger2.log("ConverterSubscription.unsubscribeChart() selectedCurrencyPair=" + selectedCurrencyPair);
        if (chartListener != null) {
            // Passes null as the pair instead of a selection.
            chartListener.onChartUpdate(null);
        }
    }

    public interface ChartListener {
        void onChartUpdate(CurrencyPair currencyPair);
    }

    /**
     * Stored first so getChartData returns the new value during onDataUpdate.
     */
    public void setChartData(ChartData chartData) {
        this.chartData = chartData;

        onDataUpdate(chartData);
    }

    public ChartData getChartData() {
        return chartData;
    }
}
