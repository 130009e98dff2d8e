/*
 * Receives the events that OrderMessageHandler routes from an order subscription.
 */
package orders;

public interface OrderMessageSink {
    void onResponse(String error, OrderFailResponse response);

    void onClose();

    void onPlainMessage(MessageWriter message);

    void onStructuredMessage(OrderRecord record);
}
