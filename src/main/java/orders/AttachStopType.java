package orders;

/**
 * The kinds of stop order that can be attached to an order, with the order type each one sends.
 */
public enum AttachStopType {
    STOP(OrderTypeToken.STOP);

    private final OrderTypeToken m_orderType;

    AttachStopType(OrderTypeToken orderType) {
        m_orderType = orderType;
    }

    public OrderTypeToken orderTypeToken() {
        return m_orderType;
    }
}
