/*
 * Adapts a subscriber to a one-shot OrderRulesCallback, passing errors through and parsing
 * messages into OrderRulesResponse. The callback is cleared after the first delivery, so a second
 * delivery throws NullPointerException.
 */
package orders;

import subscription.BaseSubscriber;

import messages.FixMessage;

public class OrderRulesCallback2 extends BaseSubscriber {
  public OrderRulesCallback callback;

  public OrderRulesCallback2(OrderRulesCallback callback) {
    this.callback = callback;
  }
  
  @Override
  public void onError(String response) {
    this.callback.onError(response);
    this.callback = null;
  }

  @Override
  public void onMessage(FixMessage message) {
    final OrderRulesResponse response = OrderRulesResponse.parse(message);
    this.callback.onResponse(response);
    this.callback = null;
  }
}
