package atws.shared.activity.orders;

import orders.OrderTypeToken;

/**
 * How the quantity of a crypto order is entered for its order type and side: a market buy is entered as a cash
 * amount; other orders as a quantity, with the amount shown read only for priced orders and hidden for market
 * sells.
 */
public enum CryptoDisplayRule {
    MARKET_BUY(true, ControlState.ENABLED),
    MARKET_SELL(false, ControlState.HIDDEN),
    PRICED(false, ControlState.DISABLED);

    /** The state of the amount field. */
    public enum ControlState {
        ENABLED,
        DISABLED,
        HIDDEN
    }

    private final boolean m_amountMode;
    private final ControlState m_amountState;

    CryptoDisplayRule(boolean amountMode, ControlState amountState) {
        m_amountMode = amountMode;
        m_amountState = amountState;
    }

    /** The quantity is entered as a cash amount. */
    public boolean isAmountMode() {
        return m_amountMode;
    }

    public ControlState getAmountState() {
        return m_amountState;
    }

    public static boolean isHidden(ControlState state) {
        return state == ControlState.HIDDEN;
    }

    /** The rule of the order type and side ('B' or 'S'); null without an order type. */
    public static CryptoDisplayRule getByOrderTypeAndSide(OrderTypeToken orderType, char side) {
        if (orderType == null) {
            return null;
        }
        if (OrderTypeToken.MARKET.equals(orderType) || OrderTypeToken.MARKET.getCode().equals(orderType.getCode())) {
            return side == 'B' ? MARKET_BUY : MARKET_SELL;
        }
        return PRICED;
    }
}
