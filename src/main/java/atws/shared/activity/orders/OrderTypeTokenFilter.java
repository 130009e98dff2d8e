/*
 * Filters exchange capabilities for the order being entered, adding an order-type check on top of
 * the parent filter's rules.
 */
package atws.shared.activity.orders;

import java.util.List;

import orders.ExchangeCapability;
import orders.OrderTypeToken;

import utils.Logger2;

public class OrderTypeTokenFilter extends OrderConditionFilter {
    public OrderTypeTokenFilter(BaseOrderEntryDataHolder holder) {
        super(holder);
    }

    @Override
    public boolean acceptsOrder(ExchangeCapability exchangeCapability) {
        // Whatever the parent rejects is rejected before the order types are looked at.
        if (!super.acceptsOrder(exchangeCapability)) {
            return false;
        }

        OrderTypeToken currentOrderType = getHolder().getOrderTypeToken();
        List availableOrderTypes = exchangeCapability != null ? exchangeCapability.getOrderTypes() : null;
        // A null capability, or one with no order types, is accepted; otherwise the current order
        // type must pass isTifSupported.
        return Logger2.isEmpty(availableOrderTypes) || RegularTifItem.isTifSupported(availableOrderTypes, currentOrderType);
    }

    @Override
    public boolean accept(Object obj) {
        // Objects must be ExchangeCapability instances or null, or the cast throws.
        return acceptsOrder((ExchangeCapability) obj);
    }
}
