package atws.shared.activity.orders;

public interface OrderDataAccessor {

    boolean isCashQuantity();

    void setExchange(String s);

    String getTimeInForce();

    String getSymbol();

    Character side();

    Number getQuantity();

    Long orderId();

    /**
     * Returns null by default, so implementers without a note need not override it.
     */
    default String getNote() {
        return null;
    }

    String getExchange();

    String getDestination();

    String getOrderType();

    /** The security type of the order's contract; null when the order does not tell. */
    default String getSecurityType() {
        return null;
    }

    default String getSecType() {
        return getSecurityType();
    }

    /** The account of the order; null when the order does not tell. */
    default String getAccount() {
        return null;
    }

    /** The order's price as shown; null when it has none. */
    default String getPrice() {
        return null;
    }

    /** The average price of the position the order closes, as shown; null when the order is not about a position. */
    default String averagePrice() {
        return null;
    }

    /** The text to show where a value is missing. */
    default void setFallbackValue(String fallbackValue) {
    }
}
