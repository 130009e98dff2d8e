package atws.activity.converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import account.Account;
import app.flags.OrderPreviewModel.OrderPreviewInfo;
import app.study.ChartData;
import atws.activity.base.ActivityHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.SubscriptionStates;
import control.ConnectionController;
import currency.Currency2;
import currency.CurrencyDataRegistry;
import currency.CurrencyPair;
import utils.Logger2;

/**
 * The currency pair of a conversion screen (the converter, the impact converter): the account's
 * currencies to convert from and to, the chosen pair with its amounts, and the impact (order
 * preview) of converting them. The screen's listeners are bound with its fragment
 * (bindListeners) and hear when the currencies are loaded, when the pair changes and when the
 * pair's data changes.
 */
public abstract class CurrencyPairSubscription extends BaseSubscription {
    /** Awaiting the account's currencies. */
    public static class LoadingState extends SubscriptionStates.SubscriptionState {
    }

    public static final SubscriptionStates.SubscriptionState IDLE = new SubscriptionStates.IdleState();
    public static final SubscriptionStates.SubscriptionState LOADING = new LoadingState();

    public List<Currency2> fromCurrencies = new ArrayList<>();
    public List<Currency2> toCurrencies = new ArrayList<>();
    public CurrencyPairListener fromCurrencyListener;
    public CurrencyPairListener toCurrencyListener;
    public CurrencyPairDataListener currencyPairDataListener;
    public OrderPreviewInfo impactData;
    public CurrencyPair selectedCurrencyPair;
    private Currency2 m_fromCurrency;
    private Currency2 m_toCurrency;
    private Double m_fromQuantity;
    private Double m_toQuantity;
    private SubscriptionStates.SubscriptionState m_state = IDLE;

    public CurrencyPairSubscription(SubscriptionKey key) {
        super(key, true);
    }

    /**
     * Asks for the account's currencies (LOADING while none are known yet); both sides get them, and
     * the bound listeners hear of it.
     */
    @Override
    public void onSubscribe() {
        Account account = ConnectionController.getInstance().getCurrentAccount();
        if (account == null || !account.isValid()) {
            return;
        }
        if (fromCurrencies.isEmpty()) {
            onStateChanged(LOADING);
        }
        CurrencyDataRegistry.instance.request(new CurrencyDataRegistry.CurrencyDataCallback() {
            @Override
            public void onResult(Object data) {
                List<Currency2> currencies = new ArrayList<>(((Map<String, Currency2>) data).values());
                fromCurrencies = currencies;
                toCurrencies = new ArrayList<>(currencies);
                loaded();
                if (fromCurrencyListener != null) {
                    fromCurrencyListener.onCurrenciesLoaded();
                }
                if (toCurrencyListener != null) {
                    toCurrencyListener.onCurrenciesLoaded();
                }
            }

            @Override
            public void onFail(String error) {
                Logger2.err("CurrencyPairSubscription: currencies failed to load: " + error);
                loaded();
            }
        });
    }

    /** Loading is over: a subscription that awaited the currencies is idle again. */
    private void loaded() {
        if (getState() == LOADING) {
            onStateChanged(IDLE);
        }
    }

    @Override
    public void onUnsubscribe() {
        CurrencyDataRegistry.instance.cancel();
    }

    @Override
    public void onBindFragment(ActivityHost fragment) {
        bindListeners(fragment);
    }

    @Override
    public void onUnbindFragment(ActivityHost fragment) {
        unbindListeners(fragment);
    }

    /** The screen's fragment is bound: subclasses take its listeners. */
    public void bindListeners(ActivityHost activityHost) {
    }

    /** The screen's fragment goes: subclasses drop its listeners. */
    public void unbindListeners(ActivityHost activityHost) {
    }

    /** Another account is chosen: its currencies replace the old ones and the pair starts anew. */
    public void onAccountChanged() {
        fromCurrencies = new ArrayList<>();
        toCurrencies = new ArrayList<>();
        m_fromCurrency = null;
        m_toCurrency = null;
        selectedCurrencyPair = null;
        resetState();
        resubscribe();
    }

    public List<Currency2> fromCurrencies() {
        return fromCurrencies;
    }

    public List<Currency2> toCurrencies() {
        return toCurrencies;
    }

    public Currency2 fromCurrency() {
        return m_fromCurrency;
    }

    public Currency2 toCurrency() {
        return m_toCurrency;
    }

    public void setFromCurrency(Currency2 currency) {
        m_fromCurrency = currency;
        onPairChanged();
    }

    public void setToCurrency(Currency2 currency) {
        m_toCurrency = currency;
        onPairChanged();
    }

    /** The pair is chosen once both sides are; the old amounts and impact belong to the old pair. */
    private void onPairChanged() {
        selectedCurrencyPair = m_fromCurrency != null && m_toCurrency != null ? new CurrencyPair(m_fromCurrency, m_toCurrency) : null;
        resetState();
        updateFields();
    }

    public Double fromQuantity() {
        return m_fromQuantity;
    }

    public Double toQuantity() {
        return m_toQuantity;
    }

    /** The amount to convert is given on the From side; the To side follows from it. */
    public void setFromQuantity(Double quantity) {
        m_fromQuantity = quantity;
        m_toQuantity = null;
        clearImpact();
        updateFields();
    }

    /** The amount to get is given on the To side; the From side follows from it. */
    public void setToQuantity(Double quantity) {
        m_toQuantity = quantity;
        m_fromQuantity = null;
        clearImpact();
        updateFields();
    }

    /** Sets the reference amount of 1 on the From side (true) or on the To side (false). */
    public void applyReferenceQuantity(boolean value) {
        if (value) {
            setFromQuantity(1D);
        } else {
            setToQuantity(1D);
        }
    }

    /** The bound screen shows the pair's current data. */
    public void updateFields() {
        if (currencyPairDataListener != null) {
            currencyPairDataListener.onCurrencyPairDataChanged();
        }
    }

    /** New data of the pair (its chart) is in: the screen shows it. */
    public void onDataUpdate(ChartData chartData) {
        updateFields();
    }

    /** The impact is shown only for a chosen pair. */
    public boolean isImpactEnabled() {
        return selectedCurrencyPair != null;
    }

    /** The impact of converting the amounts came: it is kept until the pair or an amount changes. */
    public void updateImpact(OrderPreviewInfo orderPreview) {
        impactData = orderPreview;
    }

    public void onImpactError(String errorMessage) {
        Logger2.err("CurrencyPairSubscription: impact failed: " + errorMessage);
    }

    public void clearImpact() {
        impactData = null;
    }

    /** Drops the amounts and the impact. */
    public void resetState() {
        m_fromQuantity = null;
        m_toQuantity = null;
        clearImpact();
        onStateChanged(IDLE);
    }

    /** The amount slider goes back to its start; subclasses with a slider reset it. */
    public void resetSlider() {
    }

    public SubscriptionStates.SubscriptionState getState() {
        return m_state;
    }

    /** Takes the new state (subclasses look at the old one through getState() before this). */
    public void onStateChanged(SubscriptionStates.SubscriptionState subscriptionState) {
        m_state = subscriptionState;
    }

    /** Hears of the currencies of one side (From or To). */
    public interface CurrencyPairListener {
        void onCurrencyPairChanged();

        /** The side's currencies are loaded: a currency asked for may be found now. */
        default void onCurrenciesLoaded() {
            onCurrencyPairChanged();
        }
    }

    /** Hears when the pair's data (currencies, amounts, rate) changes. */
    public interface CurrencyPairDataListener {
        void onCurrencyPairDataChanged();
    }
}
