package app.orders;

import android.content.Context;

import model2.ColumnModelBase;
import orders.OrderRecord3;

/**
 * A row of an orders list: one order, nested under the row of its parent order (a bracket or
 * OCA child sits one level below its parent).
 */
public class BaseOrderRow extends ColumnModelBase {

    private static final int COLOR_FILLED = 0xFF2E7D32;
    private static final int COLOR_CANCELLED = 0xFF757575;
    private static final int COLOR_WORKING = 0xFF1565C0;
    private static final int COLOR_INACTIVE = 0xFFC62828;

    private final OrderRecord3 m_record;
    private final BaseOrderRow m_parent;

    public BaseOrderRow(OrderRecord3 record, BaseOrderRow parent) {
        m_record = record;
        m_parent = parent;
    }

    public OrderRecord3 getRecord() {
        return m_record;
    }

    public OrderRecord3 getOrderRecord() {
        return m_record;
    }

    public OrderRecord3 record() {
        return m_record;
    }

    public OrderRecord3 orderRecord() {
        return m_record;
    }

    /** 0 for a top order, one more for each parent above it. */
    public int nestingLevel() {
        return m_parent == null ? 0 : m_parent.nestingLevel() + 1;
    }

    public int getLevel() {
        return nestingLevel();
    }

    /** The row's indent in levels; OrderChildGapHolder scales it to the gap's width. */
    public int getIndent() {
        return nestingLevel();
    }

    public String getSymbol() {
        return m_record != null ? m_record.getDisplaySymbol() : null;
    }

    public String getDescription() {
        return m_record != null ? m_record.getDescription() : null;
    }

    public String description() {
        return getDescription();
    }

    /** The symbol, with the description after it where there is one. */
    public String getTitleText() {
        String symbol = getSymbol();
        String description = getDescription();
        if (description == null || description.length() == 0) {
            return symbol;
        }
        return symbol == null ? description : symbol + " " + description;
    }

    /** The size of the order, without a fraction where it is whole: 100 and 0.5. */
    public String getQuantityText() {
        Number size = m_record != null ? m_record.getSizeNumber() : null;
        if (size == null) {
            return "";
        }
        double d = size.doubleValue();
        return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
    }

    public Long orderId() {
        return m_record != null ? m_record.getOrderId() : null;
    }

    public String account() {
        return m_record != null ? m_record.getOrCacheAccount() : null;
    }

    public Character side() {
        return m_record != null ? m_record.getSide() : null;
    }

    public Character sideCode() {
        return side();
    }

    public Character getSide() {
        return side();
    }

    /** The status id of the order. */
    public String status() {
        return m_record != null ? m_record.statusId() : null;
    }

    public String getOrderStatus() {
        return status();
    }

    public String getStatusCode() {
        return status();
    }

    public String getOrderState() {
        return status();
    }

    public String getStatusText() {
        return m_record != null ? m_record.statusText() : null;
    }

    /** Filled orders show green, cancelled grey, inactive red and working ones blue. */
    public int getStatusColor() {
        String status = status();
        if (atws.shared.orders.OrderStatus.orderFilled(status)) {
            return COLOR_FILLED;
        }
        if (atws.shared.orders.OrderStatus.doneOrCancelled(status)) {
            return COLOR_CANCELLED;
        }
        if (atws.shared.orders.OrderStatus.isInactive(status)) {
            return COLOR_INACTIVE;
        }
        return COLOR_WORKING;
    }

    /** The same status colour; it does not depend on the context of the view it colours. */
    public int getStatusColor(Context context) {
        return getStatusColor();
    }

    // ---------------------------------------------------------------- what a table row shows

    public String getStatus() {
        return status();
    }

    public String getSecType() {
        return m_record != null ? m_record.getSecType() : null;
    }

    public String getExchange() {
        return m_record != null ? m_record.getExchange() : null;
    }

    public String getOrderType() {
        return m_record != null ? m_record.getOrderTypeCode() : null;
    }

    /** The text of the row's item: its title (symbol and description). */
    public CharSequence getItemText(Context context) {
        String title = getTitleText();
        return title != null ? title : "";
    }

    public CharSequence getExchangeText(Context context) {
        String exchange = getExchange();
        return exchange != null ? exchange : "";
    }

    public String getTitle() {
        return getTitleText();
    }

    /** A row without an order (a group header, a spacer, a recurring investment) only holds a place. */
    public boolean isPlaceholder() {
        return m_record == null;
    }

    /** The key of the order, which identifies its row. */
    public String getKey() {
        return m_record != null ? String.valueOf(m_record.getKey()) : null;
    }

    public String getUid() {
        Long id = orderId();
        return id != null ? id.toString() : getKey();
    }

    /** True only for the row that closes a shortened order list with "see all". */
    public boolean isSeeAllRow() {
        return false;
    }
}
