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
}
