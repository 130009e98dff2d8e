package app.alrafen;

import control.ConnectionController;
import control.PriceRule;
import control.PriceValue;

import java.util.Map;

import orders.Order;
import orders.OrderRulesResponse;
import orders.OrderStatusCallback;
import orders.OrderStatusSubscription;

/**
 * Resubmits an existing order at a new price. Every other field is copied from that order's
 * status, so a resend can only be built once the status has arrived.
 */
public class AlraFenOrderSubmitter {
  public double m_price = -1;
  public final OrderEntryHost m_host;
  public final OrderRulesResponse m_orderRules;

  /**
   * Constructor.
   *
   * @param orderEntryHost host for this order submitter
   * @param orderRules     order rules for the order
   */
  public AlraFenOrderSubmitter(OrderEntryHost orderEntryHost, OrderRulesResponse orderRules) {
    m_host = orderEntryHost;
    m_orderRules = orderRules;
  }

  /**
   * Convert the price text to a price value.
   *
   * @param priceText the price as text
   * @param pr        the price rule to use
   * @return the price as a double
   */
  public final Double getPriceOf(String priceText, PriceRule pr) {
    PriceValue pv = pr.parse(priceText);
    // The rule's parse can return null for text it cannot read. That null is passed on as "no stop
    // price" rather than being turned into 0.
    return (pv == null) ? null : pv.toDoubleObject();
  }

  /**
   * Send the order.
   *
   * @param status the order status
   * @param price  the price to use
   */
  public void sendOrder(OrderStatusSubscription status, double price) {
    PriceRule pr = m_orderRules.getPriceRules();
    // Only the price comes from the caller. Size, type, times and ids are all read from the status
    // snapshot.
    Order resend = new Order(status.getAccount(),
        status.getConidex(),
        status.side(),
        status.getCumulativeSize(),
        status.getDisplaySize(),
        status.getOrderType(),
        price,
        getPriceOf(status.getStop(), pr),
        status.getOffsetAmt(),
        status.getOffsetPct(),
        status.getTrailingAmt(),
        status.getTimeInForce(),
        status.getStartTime(),
        status.getEndTime(),
        status.orderId(),
        status.isOutsideRth(),
        status.getOptionAcct(),
        status.getAuxField(),
        status.getParentOrderId(),
        false,
        (Double) status.getCashQuantity(),
        status.getTrailingAmtUnit(),
        null,
        status.usePriceManagementAlgo(),
        false);

    // mark the order as confirmed
    resend.setConfirmed(true);
    // Same quote id as the orders built in AlraFenOrderEntrySubscriptionLogic.createOrder.
    resend.setQuoteId("mBook");
    ConnectionController.getInstance().sendOrderDelete(resend,
        m_host.getMessageHandler());
  }

  /**
   * Subscribe to the status of the given order and resend it with the given price.
   *
   * @param orderId    id for order
   * @param price      price to use for the order
   */
  public void submitOrder(final Long orderId, double price) {
    // When the host rejects the price, nothing is subscribed and the input is left as it is.
    if (m_host.isPriceValid(price)) {
      final OrderStatusSubscription os = new OrderStatusSubscription(orderId);

      // Input is cleared before any status reply, so it stays cleared even if the subscription
      // later errors or times out.
      m_host.clearInput();

      // Errors, timeouts and warnings go straight to the host's message handler. Only a status
      // delivery triggers the resend.
      os.subscribeWithCallback(
          new OrderStatusCallback() {

            @Override
            public void onError(String text) {
              m_host.getMessageHandler().onError(text);
            }

            @Override
            public void onTimeout() {
              m_host.getMessageHandler().onTimeout();
            }

            @Override
            public void onWarnings(
                Map alerts,
                Long reporterTraceId,
                Long serverTraceId,
                String rerpoterOwnerId,
                String account) {
              m_host.getMessageHandler().forwardWarnings(
                  alerts,
                  reporterTraceId,
                  serverTraceId,
                  rerpoterOwnerId,
                  account);
            }

            @Override
            public void onOrderStatus() {
              // Uses the price captured when submitOrder was called, not m_price.
              sendOrder(os, price);
            }
          },
          false,
          30000L);
    }
  }

  /**
   * Return the order rules associated with the order.
   *
   * @return the order rules
   */
  public OrderRulesResponse getOrderRules() {
    return m_orderRules;
  }

  /**
   * Returns the price to use.
   *
   * @return the price
   */
  public double getPrice() {
    return m_price;
  }

  /**
   * Set the price to use.
   *
   * @param price the price
   */
  public void setPrice(double price) {
    m_price = price;
  }
  
}
