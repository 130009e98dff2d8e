package orders;

/**
 * Hears an orders subscription (JaltaVioSubscription): its rows arrived and are kept as its orders.
 */
public interface SubscriptionListener {
    void onRowsReceived();
}
