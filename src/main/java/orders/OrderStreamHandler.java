/*
 * Forwards every incoming message to the listener as an order update, wrapped in an
 * OrderSubscriptionMessage, and every error as a rejection. The handler is kept for all later
 * messages.
 */
package orders;

import subscription.BaseSubscriber;

import messages.FixMessage;

public class OrderStreamHandler extends BaseSubscriber {
  public final OrderListener handler;

  public OrderStreamHandler(OrderListener orderHandler) {
    this.handler = orderHandler;
  }

  @Override
  public void onError(String response) {
    this.handler.onRejected(response);
  }

  @Override
  public void onMessage(FixMessage message) {
    OrderSubscriptionMessage msg = new OrderSubscriptionMessage(message);
    this.handler.onOrderUpdate(msg);
  }
}
