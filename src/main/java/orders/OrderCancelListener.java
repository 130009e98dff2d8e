package orders;

/**
 * Receives the answer to an order cancel request: the cancel response, or why it failed.
 */
public interface OrderCancelListener {

    void onCancelled(OrderSubscriptionMessage response);

    void onFail(String errMsg);
}
