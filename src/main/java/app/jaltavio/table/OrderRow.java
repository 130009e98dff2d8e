package app.jaltavio.table;

import android.content.Context;

import app.contracts.ConidExchange;
import app.navigation.ColumnTitleProvider;
import app.orders.BaseOrderRow;
import atws.shared.columnchooser.ColumnDescriptor;
import atws.shared.ui.table.Sized;
import atws.shared.ui.table.TableRow;
import atws.shared.util.BaseUIUtil;
import orders.OrderRecord3;
import utils.SpannableTextUtils;

import java.util.List;

/**
 * Live-order row. Most getters return null when there is no order record, as with group, spacer
 * and recurring rows.
 */
public class OrderRow extends BaseOrderRow implements TableRow, Sized, ColumnTitleProvider {

    public OrderRow(OrderRecord3 orderRecord, BaseOrderRow parentRow) {
        super(orderRecord, parentRow);
    }

    /** The id of the OCO (one cancels other) group that the order is in; null when in none. */
    public String getDisplayIdOrNull() {
        OrderRecord3 record = getOrderRecord();
        String groupId = record != null ? record.ocaGroupId() : null;
        return groupId != null && groupId.contains("oco-") ? groupId : null;
    }

    /** The row's order is the child of another order (it has a parent order id). */
    public boolean isChildOrder() {
        OrderRecord3 record = getOrderRecord();
        String parentId = record != null ? record.getParentOrderId() : null;
        return parentId != null && !parentId.isEmpty();
    }

    /** The id of the parent order of the row's order; null when it has none. */
    public Long parentOrderId() {
        OrderRecord3 record = getOrderRecord();
        String parentId = record != null ? record.getParentOrderId() : null;
        try {
            return parentId != null && !parentId.isEmpty() ? Long.valueOf(parentId) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The fill of the row's order, as the backend words it (SIZE_AND_FILLS), else "filled/total"; empty without an order. */
    public String getFillText() {
        OrderRecord3 record = getOrderRecord();
        if (record == null) {
            return "";
        }
        String text = record.sizeAndFills();
        return text != null ? text : utils.NumberUtils.format(record.getFilledQty()) + "/" + utils.NumberUtils.format(record.getTotalQty());
    }

    /** The contract as the orders' contract column shows it: the symbol, then the description. */
    public String getContractText() {
        return getTitleText();
    }

    /** How deep the row's order sits under parent orders: 0 for a top order. */
    public int getChildLevel() {
        return nestingLevel();
    }

    /** The OCA group of the row's order; null when it is in none. */
    public String ocaGroup() {
        OrderRecord3 record = getOrderRecord();
        return record != null ? record.ocaGroupId() : null;
    }

    /** Whether the row is an OCO group's header (JaltaVioOCAGroupRow); an order's row is not. */
    public boolean isEditable() {
        return false;
    }

    /** The row's order is in an OCO group (it has a display id), or the row is a group's header. */
    public boolean isInOcoGroup() {
        return getDisplayIdOrNull() != null;
    }

    /** Whether the row is an OCO group's header (isEditable marks it); an order's row is not. */
    public boolean isOcoParent() {
        return isEditable();
    }

    /** The descriptions of the orders of the OCO group that the row heads; empty for an order's row. */
    public List<String> ocoGroupDescriptions() {
        return java.util.Collections.emptyList();
    }

    /** The status id of the row's order (OrderStatus id); null without an order record. */
    public String statusId() {
        return status();
    }

    @Override
    public int size2() {
        OrderRecord3 orderRecord = getOrderRecord();
        // A row with no record reports Integer.MAX_VALUE instead of throwing.
        return orderRecord != null ? orderRecord.getPrecision() : Integer.MAX_VALUE;
    }

    @Override
    public String getStatus() {
        return getStatusText();
    }

    @Override
    public ConidExchange getConidExchange() {
        OrderRecord3 orderRecord = getOrderRecord();
        return orderRecord != null ? orderRecord.getConidExchange() : null;
    }

    /** The encoded conid@exchange of getConidExchange; null without an order record. */
    public String getConidExch() {
        ConidExchange conidExchange = getConidExchange();
        return conidExchange != null ? conidExchange.encode() : null;
    }

    /** The other name of the row's contract, shown where the symbol is missing: its company name. */
    public String getAlternativeName() {
        OrderRecord3 record = getOrderRecord();
        return record != null ? record.getCompanyName() : null;
    }

    @Override
    public String getSymbol() {
        OrderRecord3 orderRecord = getOrderRecord();
        return orderRecord != null ? orderRecord.getSymbol() : null;
    }

    @Override
    public String getSecType() {
        OrderRecord3 orderRecord = getOrderRecord();
        return orderRecord != null ? orderRecord.getSecType() : null;
    }

    @Override
    public CharSequence getItemText(Context ctx) {
        OrderRecord3 orderRecord = getOrderRecord();
        // Gives empty text rather than null when there is no record.
        return orderRecord != null ? BaseUIUtil.formatItem(ctx, orderRecord) : "";
    }

    @Override
    public String getExchange() {
        OrderRecord3 orderRecord = getOrderRecord();
        return orderRecord != null ? orderRecord.getExchange() : null;
    }

    @Override
    public String getOrderType() {
        OrderRecord3 orderRecord = getOrderRecord();
        return orderRecord != null ? orderRecord.getOrderType() : null;
    }

    public String getOrderRef() {
        OrderRecord3 orderRecord = getOrderRecord();
        return orderRecord != null ? orderRecord.getOrderRef() : null;
    }

    public int getSideColor(Context ctx) {
        return SpannableTextUtils.colorForSide(getSide(), ctx);
    }

    /**
     * Never highlighted unless a subclass overrides this.
     */
    public boolean isHighlighted() {
        return false;
    }

    @Override
    public String formatCell(int cell, ColumnDescriptor cd) {
        OrderRecord3 orderRecord = getOrderRecord();
        // Rows with no record give null for every cell.
        return orderRecord != null ? orderRecord.getCellValue(cell) : null;
    }

    public List getSubRows() {
        // Returns null, not an empty list, so callers must check for it.
        return null;
    }

    public Character getSide() {
        OrderRecord3 orderRecord = getOrderRecord();
        return orderRecord != null ? orderRecord.getSide() : null;
    }

    @Override
    public String toString() {
        OrderRecord3 orderRecord = getOrderRecord();
        // For example, a row with no record prints "LiveOrderRow:null".
        return "LiveOrderRow:" + (orderRecord != null ? orderRecord.getKey() : "null");
    }

    public String getGroupId() {
        OrderRecord3 orderRecord = getOrderRecord();
        if (orderRecord == null) {
            return null;
        }
        return orderRecord.getGroupId();
    }
}
