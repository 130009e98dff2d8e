/*
 * Wraps one order-status subscription and relays its callbacks to the owning entry view and an
 * optional host listener. register subscribes once while connected and unregister undoes it, with
 * listening tracking the state between them. attachListener sets the host and, when the order
 * already has a message, replays completion right away so a late host still updates.
 * createOrderData builds rules-backed fields over the same subscription.
 */
package atws.shared.activity.orders;

import control.ConnectionController;

import java.util.Map;

import app.resources2.ResourceStrings;
import orders.OrderFields;
import orders.OrderRulesResponse;
import orders.OrderStatusCallback;
import orders.OrderStatusSubscription;
import resources.StringIds;

public class OrderSubmitter {
  public OrderEntryView owner;
  /**
   * Guards register and unregister so the subscription is opened and closed only once.
   */
  public boolean listening;
  public boolean locked;
  public OrderCallback callback = new OrderCallback();
  public final OrderStatusSubscription order;

  public OrderSubmitter(OrderEntryView owner, Long orderId) {
    this.owner = owner;
    order = new OrderStatusSubscription(orderId);
  }

  public OrderFields createOrderData(OrderRulesResponse orderRulesResponse) {
    return new OrderFields.RulesBackedOrderFields(order, orderRulesResponse);
  }

  public class OrderCallback implements OrderStatusCallback {

    public OrderEntryHost listener;

    /**
     * Does nothing without an owner; the listener is told before the message is shown.
     */
    @Override
    public void onFailed(String message) {
      if (owner != null) {
        if (listener != null) {
          listener.orderRequestFailed(message);
        }
        owner.showMessage(message);
      }
    }

    /**
     * Owner and listener are notified independently, each only when present.
     */
    @Override
    public void onUnknownFailure() {
      String failureMessage = ResourceStrings.getString(StringIds.order_request_failed);
      if (owner != null) {
        owner.showMessage(failureMessage);
      }

      if (listener != null) {
        listener.orderRequestFailed(failureMessage);
      }
    }

    @Override
    public void onWarnings(Map warning, Long orderId, Long taskId, String realOrderId, String userCondId) {
      owner.showWarnings(warning, orderId, taskId, realOrderId, userCondId);
    }

    @Override
    public void onOrderCompleted() {
      owner.onDecisionMakerSelected();
      if (listener != null)
        listener.updateMainOrderFromOrderData();
    }

    public void setListener(OrderEntryHost listener) {
      this.listener = listener;
    }
  }

  public void attachListener(final OrderEntryHost host) {
    callback.setListener(host);

    if (order.hasOrderMessage()) {
      callback.onOrderCompleted();
    }
  }

  public OrderStatusSubscription getOrder() {
    return order;
  }

  /** Locks or unlocks the order's handler; the logic unlocks it unless the existing order is done. */
  public void setLocked(boolean locked) {
    this.locked = locked;
  }

  public void clearListener() {
    callback.setListener(null);
  }

  /**
   * Returns early when already listening or disconnected. For an existing order the owner's
   * onOrderCancelled runs before subscribing.
   */
  public void register(boolean isNew) {
    if (order == null || listening || !ConnectionController.getInstance().isConnected()) {
      return;
    }

    if (!isNew) {
      owner.onOrderCancelled();
    }

    order.subscribe(callback);
    listening = true;
  }

  /**
   * Safe to call repeatedly; only an active subscription is closed.
   */
  public void unregister() {
    if (order != null && listening) {
      order.unsubscribe();
      listening = false;
    }
  }
}
