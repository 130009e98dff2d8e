package app.navigation;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.combo.OptionChainHost;

import app.alerts2.OrderSubscription;
import app.contract.select.ContractSelectorCallbacks;
import app.quotes.QuotesPageController;
import scanner.MarketSummary;
import scanner.OrderMonitor;

/**
 * Manages subscriptions and gives access to subscription-backed components.
 */
public interface SubscriptionHub {
    void reset();
    void addSubscription(BaseSubscription quotesViewSubscr);
    /**
     * Stores a SubscriptionKey, not a listener object; getSubscriptionListener returns that key.
     */
    void setSubscriptionListener(BaseSubscription.SubscriptionKey quotesSubscriptionKey);
    /**
     * Builds a subscription for a key; addSubscription and removeSubscription take existing
     * subscriptions.
     */
    BaseSubscription createSubscription(BaseSubscription.SubscriptionKey subscription);
    MarketSummary getMarketSummary();
    OrderMonitor getOrderMonitor();
    void refreshSubscriptions();

    /**
     * Looks a subscription up by int index.
     */
    ContractSelectorCallbacks getSubscriptionAt(int subIdx);

    BaseSubscription.SubscriptionKey getSubscriptionListener();
    boolean isSubscribed();

    OrderSubscription getQuoteSource();
    OptionChainHost getComboActions();

    void removeSubscription(BaseSubscription subscription);

    QuotesPageController quotesSubscription();

    /** The scanners list screen's subscription (its progress and error), or null. */
    app.scanners.ScannersListSubscription getScannersStorage();

    /** The scanner screen's quotes subscription (the latest registered); null when none. */
    app.scanners.ScannerQuotesSubscription getQuoteSubscription();

    /** The connection dropped in the background: the subscriptions stop and none is resumed before the next login. */
    default void cancelReplay() {
        getStreams().stopAll();
    }

    /** The live streams of the app: the registry of its subscriptions. */
    default app.bridge.SubscriptionKeys getStreams() {
        return app.bridge.SubscriptionKeys.getInstance();
    }
}
