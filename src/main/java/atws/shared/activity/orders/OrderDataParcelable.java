/*
 * Keeps every value of an order entry as a string in one Bundle keyed by field name. The named
 * setters all funnel into set, which stores the value's toString or drops the key on null. The
 * getters read that string back, with flag parsing the boolean ones. Writing to a Parcel copies
 * the whole Bundle and CREATOR rebuilds an instance from it, so the same keys come back on the
 * other side. Callers parse the text themselves; nothing here checks a value's format.
 */
package atws.shared.activity.orders;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import orders.OrderFields;

/**
 * The values of an order entry as text, to carry it between screens (intent extra "atws.act.order.orderData"), to
 * keep it over a re-creation (SAVE_STATE) and to transmit it (TRANSMIT). The setters return this, so that the
 * values chain; a null value removes the field.
 */
public class OrderDataParcelable implements Parcelable {

    /** Why the order data is taken. */
    public enum ParcelableContext {
        SAVE_STATE,
        TRANSMIT
    }

    /**
     * Keys are the literal field names used by the setters and getters; an absent key means the
     * field was never set or was cleared with null.
     */
    private final Bundle m_values;

    public OrderDataParcelable() {
        m_values = new Bundle();
    }

    /**
     * Reads back the Bundle written by writeToParcel; the class loader is handed over so the
     * Bundle unmarshals in this class's context.
     */
    protected OrderDataParcelable(Parcel in) {
        m_values = in.readBundle(OrderDataParcelable.class.getClassLoader());
    }

    /** The data of an existing order, for a copy of it. */
    public static OrderDataParcelable fromOrder(OrderFields order) {
        OrderDataParcelable d = new OrderDataParcelable();
        // A null order yields an empty data set rather than null, so callers can chain on the
        // result without a check.
        if (order == null) {
            return d;
        }
        // Only account, side, stop price, quantity, basis, comment and settlement flag are copied;
        // limit price, order type and the rest stay unset.
        return d.setAccount(order.getAccount())
                .setSide(order.getSide())
                .setStopPrice(order.getStopPrice())
                .setQuantity(order.getQuantity())
                .setBasis(order.getBasis())
                .setComment(order.getComment())
                .setSettlementFlag(order.getSettlementFlag());
    }

    /**
     * Every value is reduced to text: a Double 12.5 is kept as "12.5" and a boolean as "true" or
     * "false". Passing null removes any earlier value, so a cleared field reads back as null, not
     * as an empty string.
     */
    private OrderDataParcelable set(String key, Object value) {
        if (value == null) {
            m_values.remove(key);
        } else {
            m_values.putString(key, value.toString());
        }
        return this;
    }

    private String get(String key) {
        return m_values.getString(key);
    }

    /**
     * An absent key gives null, which parseBoolean reads as false; any text other than "true"
     * (case ignored) also reads as false.
     */
    private boolean flag(String key) {
        return Boolean.parseBoolean(get(key));
    }

    // ------------------------------------------------------------------ setters

    public OrderDataParcelable setAccount(Object account) {
        return set("account", account);
    }

    /**
     * Writes the same "account" key as setAccount, so whichever of the two is called last wins.
     */
    public OrderDataParcelable setAccountCode(Object accountCode) {
        return setAccount(accountCode);
    }

    public OrderDataParcelable setSide(Object side) {
        return set("side", side);
    }

    public OrderDataParcelable setLimitPrice(Object price) {
        return set("limitPrice", price);
    }

    /**
     * Writes the same "limitPrice" key as setLimitPrice.
     */
    public OrderDataParcelable setPrice(Object price) {
        return setLimitPrice(price);
    }

    public OrderDataParcelable setStopPrice(Object price) {
        return set("stopPrice", price);
    }

    public OrderDataParcelable setOrderType(Object orderType) {
        return set("orderType", orderType);
    }

    public OrderDataParcelable setOutsideRth(Object outsideRth) {
        return set("outsideRth", outsideRth);
    }

    public OrderDataParcelable setOrderSizeText(Object text) {
        return set("orderSizeText", text);
    }

    public OrderDataParcelable setBracketId(Object id) {
        return set("bracketId", id);
    }

    public OrderDataParcelable setQuantity(Object quantity) {
        return set("quantity", quantity);
    }

    public OrderDataParcelable setTif(Object tif) {
        return set("tif", tif);
    }

    /**
     * Writes the same "tif" key as setTif.
     */
    public OrderDataParcelable setTimeInForce(Object tif) {
        return setTif(tif);
    }

    public OrderDataParcelable setBasis(Object basis) {
        return set("basis", basis);
    }

    public OrderDataParcelable setComment(Object comment) {
        return set("comment", comment);
    }

    public OrderDataParcelable setSettlementFlag(Object flag) {
        return set("settlementFlag", flag);
    }

    public OrderDataParcelable setOrderId(Object orderId) {
        return set("orderId", orderId);
    }

    public OrderDataParcelable setRetryCount(Object count) {
        return set("retryCount", count);
    }

    /** The quantity is an amount of cash. */
    public OrderDataParcelable setAmountMode(boolean amountMode) {
        // The boolean is boxed and never null, so this always stores a value; after
        // setAmountMode(false), isCashQuantity returns FALSE rather than null.
        return set("amountMode", amountMode);
    }

    public OrderDataParcelable setConfirmed(boolean confirmed) {
        return set("confirmed", confirmed);
    }

    public OrderDataParcelable setPmAlgo(Object pmAlgo) {
        return set("pmAlgo", pmAlgo);
    }

    public OrderDataParcelable setUrgent(boolean urgent) {
        return set("urgent", urgent);
    }

    /** The contract the order ends in (a swap buys it). */
    public OrderDataParcelable setTargetConidex(Object conidEx) {
        return set("targetConidex", conidEx);
    }

    public OrderDataParcelable setDisplayName(Object name) {
        return set("displayName", name);
    }

    public OrderDataParcelable setFixed(boolean fixed) {
        return set("fixed", fixed);
    }

    /**
     * The only way in this class to fill keys that have no named setter, such as "currency",
     * "conid", "displaySize" or the trailing and allocation fields that the getters below read.
     */
    public OrderDataParcelable setValue(String key, Object value) {
        return set(key, value);
    }

    /** The display state of the attached profit taker and stop loss (AttachOrderDisplayStatus display type names). */
    public OrderDataParcelable profitTakerStatus(String status) {
        return set("profitTakerStatus", status);
    }

    public OrderDataParcelable stopLossStatus(String status) {
        return set("stopLossStatus", status);
    }

    // ------------------------------------------------------------------ getters

    public String getAccount() {
        return get("account");
    }

    /** The account the order is for (getAccount). */
    public String accountId() {
        // Same key as getAccount, so a value from setAccount or setAccountCode shows up here.
        return getAccount();
    }

    /** The currency of the order's contract. */
    public String currency() {
        return get("currency");
    }

    /** The conid of the order's contract. */
    public String conid() {
        return get("conid");
    }

    public String getSide() {
        return get("side");
    }

    public String getLimitPrice() {
        return get("limitPrice");
    }

    public String getStopPrice() {
        return get("stopPrice");
    }

    public String getOrderType() {
        return get("orderType");
    }

    public String getOutsideRth() {
        return get("outsideRth");
    }

    public String getOrderSizeText() {
        return get("orderSizeText");
    }

    public String getBracketId() {
        return get("bracketId");
    }

    public String getQuantity() {
        return get("quantity");
    }

    public String getSize() {
        // Reads the "quantity" key, the same one as getQuantity.
        return getQuantity();
    }

    public String getTif() {
        return get("tif");
    }

    public String getBasis() {
        return get("basis");
    }

    public String getComment() {
        return get("comment");
    }

    public String getSettlementFlag() {
        return get("settlementFlag");
    }

    public String getOrderId() {
        return get("orderId");
    }

    public String getRetryCount() {
        return get("retryCount");
    }

    public String getPmAlgo() {
        return get("pmAlgo");
    }

    public String getTargetConidex() {
        return get("targetConidex");
    }

    public boolean isAmountMode() {
        // False both when amount mode was set to false and when it was never set; isCashQuantity
        // tells these two apart.
        return flag("amountMode");
    }

    /** Null when the order does not say (the bot then leaves the field out). */
    public Boolean isCashQuantity() {
        // Checks the key itself because flag alone cannot tell an absent value from "false".
        return m_values.containsKey("amountMode") ? Boolean.valueOf(isAmountMode()) : null;
    }

    public boolean isConfirmed() {
        return flag("confirmed");
    }

    public boolean isUrgent() {
        return flag("urgent");
    }

    public boolean isFixed() {
        return flag("fixed");
    }

    public String displayName() {
        String name = get("displayName");
        // Falls back to the order size text when no display name was set; both may be null.
        return name != null ? name : getOrderSizeText();
    }

    public String getValue(String key) {
        return get(key);
    }

    /**
     * Like the getters after it, reads a key that this class fills only through setValue(key,
     * value) or from a parcel.
     */
    public String getDisplaySize() {
        return get("displaySize");
    }

    public String getTrailingAmount() {
        return get("trailingAmount");
    }

    public String getTrailingUnit() {
        return get("trailingUnit");
    }

    public String getTriggerPrice() {
        return get("triggerPrice");
    }

    public String getRelativeOffsetAmount() {
        return get("relativeOffsetAmount");
    }

    public String getRelativeOffsetPercent() {
        return get("relativeOffsetPercent");
    }

    public String getAllocationId() {
        return get("allocationId");
    }

    public String getAllocationMethod() {
        return get("allocationMethod");
    }

    public String getAllocationPercentage() {
        return get("allocationPercentage");
    }

    @Override
    public String toString() {
        // Appends the Bundle's own string form, which lists the keys with their text.
        return "OrderDataParcelable" + m_values;
    }

    // ------------------------------------------------------------------ Parcelable

    @Override
    public int describeContents() {
        // 0: the Bundle carries only strings, no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // All state lives in the Bundle, so it alone is written; the Parcel constructor reads it
        // back as the only item.
        dest.writeBundle(m_values);
    }

    /**
     * Android looks up this field by name to rebuild instances from a parcel.
     */
    public static final Creator<OrderDataParcelable> CREATOR = new Creator<OrderDataParcelable>() {
        @Override
        public OrderDataParcelable createFromParcel(Parcel in) {
            return new OrderDataParcelable(in);
        }

        @Override
        public OrderDataParcelable[] newArray(int size) {
            // Only allocates the array; its slots start out null.
            return new OrderDataParcelable[size];
        }
    };
}
