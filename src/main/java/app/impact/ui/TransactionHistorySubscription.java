/*
 * Activity subscription that only holds the UnsupportedOrderData last set on it, under its
 * subscription key.
 */
package app.impact.ui;

import atws.impact.transactionhistory.UnsupportedOrderData;
import atws.shared.activity.base.ActivitySubscription;
import atws.shared.activity.base.BaseSubscription;

public final class TransactionHistorySubscription extends ActivitySubscription {
    public UnsupportedOrderData transactionHistory;

    public TransactionHistorySubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    public final UnsupportedOrderData getTransactionHistory() {
        return this.transactionHistory;
    }

    public final void setTransactionHistory(UnsupportedOrderData unsupportedOrderData) {
        this.transactionHistory = unsupportedOrderData;
    }

    /**
     * Subscribing and unsubscribing do no work, so the held data stays until setTransactionHistory
     * replaces it.
     */
    @Override
    public void onSubscribe() {
    }

    @Override
    public void onUnsubscribe() {
    }
}
