/*
 * Filters exchange capabilities by the current order's time in force. While the holder's order is
 * not inactive, every capability passes. An inactive order keeps only capabilities whose exchange
 * value matches its time in force.
 */
package atws.shared.activity.orders;

import java.util.Arrays;
import java.util.List;

import orders.ExchangeCapability;
import orders.OrderFields;
import orders.TimeInForce;

import text.StringUtils;

import utils.ObjectFilter;

/**
 * Accepts capabilities matching the time in force of the current order.
 */
public class OrderConditionFilter implements ObjectFilter {
  public final BaseOrderEntryDataHolder holder;

  public OrderConditionFilter(BaseOrderEntryDataHolder holder) {
    this.holder = holder;
  }

  @Override
  public boolean accept(Object data) {
    return acceptsOrder((ExchangeCapability) data);
  }

  public boolean acceptsOrder(ExchangeCapability capability) {
    if (!holder.isInactiveOrder()) {
      return true;
    }
    OrderFields order = holder.getCurrentOrder();
    // The time-in-force code is read from the order's total value. A missing order or value gives
    // an empty code, which rejects every capability.
    String tif = (order != null && order.getTotalValue() != null) ? order.getTotalValue().toString() : "";
    if (StringUtils.isEmpty(tif)) {
      return false;
    }
    TimeInForce timeInForce = TimeInForce.fromCode(tif, true);
    List<TimeInForce> allDay = Arrays.asList(TimeInForce.DAY_AND_GTC);
    TimeInForce exchangeCode = capability.getExchange();
    // Any two values that are both in DAY_AND_GTC match each other. Otherwise the capability's
    // exchange value must equal the order's time in force.
    return allDay.contains(timeInForce) && allDay.contains(exchangeCode) || StringUtils.objectsEqual(timeInForce, exchangeCode);
  }

  public BaseOrderEntryDataHolder getHolder() {
    return holder;
  }
}
