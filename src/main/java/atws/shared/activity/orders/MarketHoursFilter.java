/*
 * Filters market-hours choices against the order being entered. accept casts each item to
 * MarketHours and checks it against the data holder's order type and rules. Any other hours always
 * pass.
 */
package atws.shared.activity.orders;

import atws.shared.activity.orders.oe2.MarketHours;

import orders.OrderRule;
import orders.OrderRulesResponse;

import utils.ObjectFilter;

/**
 * Accepts market hours allowed by the current order state.
 */
public class MarketHoursFilter implements ObjectFilter {
  public final BaseOrderEntryDataHolder holder;

  public MarketHoursFilter(BaseOrderEntryDataHolder holder) {
    this.holder = holder;
  }

  @Override
  public boolean accept(Object data) {
    return isAllowedHours((MarketHours) data);
  }

  public boolean isAllowedHours(MarketHours type) {
    // Extended hours pass when no order type is chosen yet, or when the chosen type's isOutside
    // flag is set.
    if (type == MarketHours.EXTENDED) {
      OrderRule orderType = getHolder().getOrderType();
      return orderType == null || orderType.isOutside();
    }

    if (type == MarketHours.OVERNIGHT) {
      OrderRulesResponse rulesResponse = holder.getRulesResponse();
      // Overnight needs all three: loaded rules, rules that support overnight, and the holder's
      // overnight switch. A null rules response rejects it.
      return rulesResponse != null && rulesResponse.supportsOvernight() && holder.allowOvernightTradingSwitch();
    }

    return true;
  }

  public BaseOrderEntryDataHolder getHolder() {
    return holder;
  }
}
