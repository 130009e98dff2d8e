/*
 * Receives order update messages, and rejection notices keyed by order id.
 */
package orders;

public interface OrderListener {

    void onOrderUpdate(OrderSubscriptionMessage message);

    void onRejected(String orderId);
}
