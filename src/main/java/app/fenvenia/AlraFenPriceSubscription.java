/*
 * Price subscription that forwards price reads and writes, order rules and order requests to an
 * AlraFenOrderSubmitter built from the given rules. Sending, refresh and price validation come
 * from AlraFenActivityBase.
 */
package app.fenvenia;

import app.alrafen.AlraFenOrderSubmitter;
import app.alrafen.OrderEntryHost;
import atws.shared.activity.base.BaseSubscription;
import orders.OrderRulesResponse;

public class AlraFenPriceSubscription extends AlraFenActivityBase implements OrderEntryHost {

  public final AlraFenOrderSubmitter orderPriceCalc;

  public AlraFenPriceSubscription(BaseSubscription.SubscriptionKey key, OrderRulesResponse orderRules) {
    super(key);
    orderPriceCalc = new AlraFenOrderSubmitter(this, orderRules);
  }

  @Override
  public double getCurrentPrice() {
    return orderPriceCalc.getPrice();
  }

  @Override
  public void requestOrder(Long requestId, double price) {
    // The request id and price go to the submitter unchanged.
    orderPriceCalc.submitOrder(requestId, price);
  }

  @Override
  public OrderRulesResponse getOrderRules() {
    return orderPriceCalc.getOrderRules();
  }

  @Override
  public void setPrice(double price) {
    orderPriceCalc.setPrice(price);
  }
}
