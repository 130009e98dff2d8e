package atws.shared.activity.orders;

import orders.OrderRule;

/**
 * Implemented by parts that apply an order rule, with a read-only flag, and report the order side
 * as a char.
 */
public interface OrderSideAware {
    public abstract void applyOrder(OrderRule order, boolean isReadOnly);
    
    /**
     * Returns the side of the order
     */
    public abstract char side();

}
