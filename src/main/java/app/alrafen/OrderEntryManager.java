package app.alrafen;

import java.util.ArrayList;
import java.util.List;

import app.contracts.SecType;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

/**
 * The choices of the quick order panel for one sec type: the quantity, whether the order is complex (a target and a
 * stop order go with it) with the offsets of those two orders, the stop order type (STOP or STOP_LIMIT) with its
 * limit offset, and whether the order limit is checked. The entries of the session stand in one list
 * (getAllSubscriptions), one per sec type, so a panel opened again starts from the last choices.
 */
public class OrderEntryManager {

    private static final ArrayList ALL_ENTRIES = new ArrayList();

    private final String m_secTypeCode;
    private int m_quantity;
    private double m_targetOffset;
    private double m_stopOffset;
    private double m_stopLimitOffset;
    private String m_stopType = OrderTypeToken.STOP.getCode();
    private boolean m_complex;
    private boolean m_useOrderLimit;

    /** A new entry starts with the rules' size increment as its quantity (else 1) and no offsets. */
    public OrderEntryManager(SecType secType, OrderRulesResponse rules) {
        m_secTypeCode = secType.getCode();
        Integer increment = rules != null ? rules.getSizeIncrement() : null;
        m_quantity = increment != null && increment > 0 ? increment : 1;
    }

    /** The entries of the session (the list itself). */
    public static ArrayList getAllSubscriptions() {
        return ALL_ENTRIES;
    }

    /** Drops the given entries: the next panel starts from new ones. */
    public static void unsubscribeAll(List subscriptions) {
        if (subscriptions != null) {
            subscriptions.clear();
        }
    }

    public String getSecTypeCode() {
        return m_secTypeCode;
    }

    public double getQuantity() {
        return m_quantity;
    }

    public void setQuantity(int quantity) {
        m_quantity = quantity;
    }

    /** How far the target order's limit price lies from the order price. */
    public double getTargetOffset() {
        return m_targetOffset;
    }

    public void setTargetOffset(Double offset) {
        m_targetOffset = offset != null ? offset : 0;
    }

    /** How far the stop order's price lies from the order price. */
    public double getStopOffset() {
        return m_stopOffset;
    }

    public void setStopOffset(Double offset) {
        m_stopOffset = offset != null ? offset : 0;
    }

    /** The offset of a STOP_LIMIT stop order's limit from its stop price. */
    public double getStopLimitOffset() {
        return m_stopLimitOffset;
    }

    public void setStopLimitOffset(Double offset) {
        m_stopLimitOffset = offset != null ? offset : 0;
    }

    /** The aux offset of the bracket's STOP_LIMIT order: its stop limit offset. */
    public double getTargetAuxOffset() {
        return getStopLimitOffset();
    }

    /** The code (OrderTypeToken) of the stop order type. */
    public String getStopType() {
        return m_stopType;
    }

    /** The order type of the bracket order that takes the stop type (and, for STOP_LIMIT, the aux offset). */
    public String getTargetOrderType() {
        return getStopType();
    }

    public void setStopType(String orderTypeCode) {
        m_stopType = orderTypeCode;
    }

    public boolean isComplexOrder() {
        return m_complex;
    }

    public void setComplex(boolean complex) {
        m_complex = complex;
    }

    public boolean isUseOrderLimit() {
        return m_useOrderLimit;
    }

    public void setUseOrderLimit(boolean useOrderLimit) {
        m_useOrderLimit = useOrderLimit;
    }
}
