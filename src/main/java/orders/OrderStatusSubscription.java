/*
 * Tracks one order's status by sending an order-status request through ConnectionController and
 * keeping the returned subscription id. Each reply the listener receives is folded into
 * orderMessage, which the getters read one FieldTags field at a time. subscribeWithCallback
 * installs a listener that forwards errors, timeouts, status changes and updates to callback, and
 * drops them while callback is null. Replies are merged, so a field that an update lacks keeps its
 * previous value. requestOrderStatus cancels any earlier request before sending, and unsubscribe
 * clears callback before tearing the request down.
 */
package orders;

import app.tagging.ContractParser;
import app.tagging.FieldTags;

import atws.shared.activity.orders.OrderDataAccessor;

import control.ConnectionController;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import text.StringUtils;

import utils.Logger2;
import utils.MessageDumper;

public class OrderStatusSubscription implements OrderDataAccessor {
    /**
     * Null before subscribe and after unsubscribe. Each forwarding listener method reads it afresh
     * and returns when it is null, so events arriving after unsubscribe go nowhere.
     */
    public OrderStatusCallback callback;
    /**
     * The id returned by sendOrderFill for the current request. cancelSubscription hands it to
     * sendFyi and then nulls it, so a second cancel does nothing.
     */
    public String subscriptionId;
    /**
     * The latest merged status, null until the first reply is accepted. Until then the getters
     * pass null to FieldTags; getOcaGroupId is the one getter that checks for it.
     */
    public OrderStatusMessage orderMessage;
    /**
     * Replaced by onOrderStatus when a reply names a different order id; the listeners' orderId()
     * always returns the current value.
     */
    public Long orderId;
    /**
     * Key/value pairs parsed from ALGO_ATTRIBUTES, kept from the last status that carried any.
     */
    public Map extraFields;
    public String fallbackValue;

    public OrderStatusSubscription(Long orderId) {
        this.orderId = orderId;
    }

    public String getOrderCurrency() {
        return FieldTags.ORDER_CURRENCY.getString(orderMessage);
    }

    public String getDecisionMaker() {
        return FieldTags.DECISION_MAKER.getString(orderMessage);
    }

    public Double getDisplaySize() {
        return Logger2.toDouble(FieldTags.DISPLAY_SIZE.getValue(orderMessage));
    }

    public String getEndTime() {
        return FieldTags.END_TIME.getString(orderMessage);
    }

    public String getExitStrategyChartDescription() {
        return FieldTags.EXIT_STRATEGY_CHART_DESCRIPTION.getString(orderMessage);
    }

    public boolean isExitStrategyToolAvailable() {
        return Logger2.toBoolean(FieldTags.EXIT_STRATEGY_TOOL_AVAILABILITY.getValue(orderMessage), true);
    }

    public String getFgColor() {
        return FieldTags.FG_COLOR.getString(orderMessage);
    }

    public String getEditableFields() {
        return FieldTags.EDITABLE_FIELDS.getString(orderMessage);
    }

    /**
     * Reads the given message, not orderMessage, so onOrderStatus can parse an update before
     * storing it. Records split on U+001E, then each record splits on U+001D into key and value.
     * For example, a U+001D 1 U+001E b gives {a=1, b=""} in input order, because the map is a
     * LinkedHashMap; a repeated key keeps its last value.
     */
    public final Map parseExtraFields(OrderStatusMessage message) {
        String rawValue = FieldTags.ALGO_ATTRIBUTES.getString(message);
        if (!StringUtils.isNotEmpty(rawValue)) {
            return null;
        }

        String[] entries = rawValue.split("\u001e");
        // String.split drops trailing empty strings, so text made only of U+001E separators yields
        // no entries and returns null here.
        if (entries.length <= 0) {
            return null;
        }

        Map result = new LinkedHashMap();
        for (String entry : entries) {
            // A record with no U+001D, or nothing after it, maps its key to "". Text after a
            // second U+001D is dropped: a U+001D 1 U+001D 2 maps a to 1.
            String[] parts = entry.split("\u001d");
            result.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        return result;
    }

    public double getCumulativeSize() {
        // A missing size or fill counts as zero. For example, size 100 with cumFill 40 gives
        // 140.0, and with neither field present the result is 0.0.
        double total = 0.0D;
        Number sizeOrCash = getSizeOrCashQuantity();
        Number cumFill = getCumFill();
        if (sizeOrCash != null) {
            total += sizeOrCash.doubleValue();
        }
        if (cumFill != null) {
            total += cumFill.doubleValue();
        }
        return total;
    }

    public Number getTotalSizeOrCash() {
        // Follows isCashQuantity, so TOTAL_CASH_SIZE is read whenever CASH_QUANTITY is present,
        // even when only TOTAL_SIZE is set.
        return isCashQuantity() ? FieldTags.TOTAL_CASH_SIZE.getValue(orderMessage) : FieldTags.TOTAL_SIZE.getValue(orderMessage);
    }

    public Boolean getHasManualOrderTimeUi() {
        return FieldTags.HAS_MANUAL_ORDER_TIME_UI.getValue(orderMessage);
    }

    public boolean isEventTrading() {
        return Logger2.toBoolean(FieldTags.IS_EVENT_TRADING.getValue(orderMessage), false);
    }

    public Boolean isNotEditable() {
        return FieldTags.NOT_EDITABLE.getValue(orderMessage);
    }

    public Boolean isOutsideRth() {
        return FieldTags.OUTSIDE_RTH.getValue(orderMessage);
    }

    public Boolean usePriceManagementAlgo() {
        return FieldTags.USE_PRICE_MANAGEMENT_ALGO.getValue(orderMessage);
    }

    public String getLimit() {
        return FieldTags.LIMIT_PRICE.getString(orderMessage);
    }

    public Double getLimitPriceOffset() {
        return FieldTags.LMT_PRICE_OFFSET.getValue(orderMessage);
    }

    public String getAuxField() {
        return FieldTags.AUX_FIELD.getString(orderMessage);
    }

    public Long getManualOrderTime() {
        return FieldTags.MANUAL_ORDER_TIME.getValue(orderMessage);
    }

    public boolean hasOrderMessage() {
        return orderMessage != null;
    }

    public String getMuniCompliance() {
        return FieldTags.MUNI_COMPLIANCE_STR.getString(orderMessage);
    }

    public String getOcaGroupId() {
        return orderMessage == null ? null : FieldTags.OCA_GROUP_ID.getString(orderMessage);
    }

    /** The order's limit price offset (LIMIT_PRICE_OFFSET), which an exit order attached to it copies; null when not sent. */
    public Double getRule80A() {
        // Parses the text itself. Absent or blank text gives null, " 1.5 " gives 1.5, and
        // non-numeric text makes Double.valueOf throw NumberFormatException.
        String text = FieldTags.LIMIT_PRICE_OFFSET.getString(orderMessage);
        return text == null || text.trim().isEmpty() ? null : Double.valueOf(text.trim());
    }

    public Double getOffsetAmt() {
        return FieldTags.OFFSET_AMT.getValue(orderMessage);
    }

    public Double getOffsetPct() {
        return FieldTags.OFFSET_PCT.getValue(orderMessage);
    }

    public Character getOptionAcct() {
        return FieldTags.OPTION_ACCT.getValue(orderMessage);
    }

    @Override
    public String getSecurityType() {
        return FieldTags.SECURITY_TYPE.getString(orderMessage);
    }

    public Boolean isOrderActive() {
        return FieldTags.ORDER_ACTIVE.getValue(orderMessage);
    }

    public String getOrderDescription() {
        return FieldTags.ORDER_DESCRIPTION.getString(orderMessage);
    }

    /** The order's conditions (JSON of an OrderConditionsMessage), or null. */
    public String getConditions() {
        return FieldTags.ORDER_CONDITIONS.getString(orderMessage);
    }

    @Override
    public String getAccount() {
        return FieldTags.ACCOUNT.getString(orderMessage);
    }

    public String getOrderDescriptionWithContract() {
        return FieldTags.ORDER_DESCRIPTION_WITH_CONTRACT.getString(orderMessage);
    }

    @Override
    public boolean isCashQuantity() {
        // Depends only on whether CASH_QUANTITY yields a value, not on what it is.
        // getSizeOrCashQuantity, getTotalSizeOrCash and getCumulativeSize all follow this choice.
        return FieldTags.CASH_QUANTITY.getValue(orderMessage) != null;
    }

    public String getOrderJsonPayload() {
        return FieldTags.ORDER_JSON_PAYLOAD.getString(orderMessage);
    }

    public String getOrderOrigin() {
        return FieldTags.ORDER_ORIGIN.getString(orderMessage);
    }

    public String getOrdStatus() {
        return FieldTags.ORD_STATUS.getString(orderMessage);
    }

    @Override
    public String getOrderType() {
        return FieldTags.ORDER_TYPE.getString(orderMessage);
    }

    public String getOrdStatusDescription() {
        return FieldTags.ORD_STATUS_DESCRIPTION.getString(orderMessage);
    }

    public String getOrderSubtype() {
        return FieldTags.ORDER_SUBTYPE.getString(orderMessage);
    }

    // Limit price, else stop price, else the value set by setFallbackValue.
    @Override
    public String getPrice() {
        // For example, with no limit and a stop of 12.5 the stop text is returned; with neither
        // set, fallbackValue is returned, and that may be null.
        String price = getLimit();
        if (StringUtils.isEmpty(price)) {
            price = getStop();
        }
        return StringUtils.isEmpty(price) ? fallbackValue : price;
    }

    public String getParentOrderId() {
        return FieldTags.PARENT_ORDER_ID.getString(orderMessage);
    }

    @Override
    public void setFallbackValue(String fallbackValue) {
        this.fallbackValue = fallbackValue;
    }

    public String getLimitText() {
        return FieldTags.LIMIT_PRICE.getString(orderMessage);
    }

    @Override
    public String getTimeInForce() {
        return FieldTags.TIF.getString(orderMessage);
    }

    public void cancelSubscription() {
        // Nulling the id after sendFyi makes repeat calls harmless. The listeners,
        // requestOrderStatus and unsubscribe can each call this for the same request.
        if (subscriptionId != null) {
            ConnectionController.getInstance().sendFyi(subscriptionId);
            subscriptionId = null;
        }
    }

    // Cumulative fill, or the total size while nothing is filled.
    @Override
    public Number getQuantity() {
        Number cumFill = getCumFill();
        // For example, a CUM_FILL of 0 or an absent one returns the total size (the total cash
        // size for a cash order), while a CUM_FILL of 25 returns 25.
        return cumFill == null || cumFill.doubleValue() == 0.0 ? getTotalSizeOrCash() : cumFill;
    }

    public final void requestOrderStatus(Long orderId, boolean watch, long requestTimeoutMs, OrderStatusListener listener) {
        // The earlier request is released before its id is overwritten by the new one.
        cancelSubscription();
        subscriptionId = ConnectionController.getInstance().sendOrderFill(orderId, watch, requestTimeoutMs, listener);
    }

    public Number getSizeOrCashQuantity() {
        return isCashQuantity() ? FieldTags.CASH_QUANTITY.getValue(orderMessage) : FieldTags.SIZE.getValue(orderMessage);
    }

    /** The size still working: what getCumulativeSize adds the fills to. */
    public Number getActiveSize() {
        return getSizeOrCashQuantity();
    }

    /** The order's cash quantity (CASH_QUANTITY); null for an order sized in shares. */
    public Number getCashQuantity() {
        return FieldTags.CASH_QUANTITY.getValue(orderMessage);
    }

    public String getOcaGroup() {
        return getOcaGroupId();
    }

    public String getSizeAndFills() {
        return FieldTags.SIZE_AND_FILLS.getString(orderMessage);
    }

    public String getStartTime() {
        return FieldTags.START_TIME.getString(orderMessage);
    }

    @Override
    public Long orderId() {
        return orderId;
    }

    public Map getExtraFields() {
        return extraFields;
    }

    public String getStop() {
        return FieldTags.STOP_PRICE.getString(orderMessage);
    }

    public String getAlgoStrategy() {
        return FieldTags.ALGO_STRATEGY.getString(orderMessage);
    }

    public void subscribe(OrderStatusCallback callback) {
        subscribeWithCallback(callback, true, -1L);
    }

    public String getAlgoStrategyParams() {
        return FieldTags.ALGO_STRATEGY_PARAMS.getString(orderMessage);
    }

    public void subscribeWithCallback(OrderStatusCallback callback, boolean watch, long requestTimeoutMs) {
        // The listener reads callback on every event, so it must be in place before the request is
        // sent.
        this.callback = callback;
        requestOrderStatus(orderId, watch, requestTimeoutMs, new OrderStatusListener() {
            @Override
            public void onError(String error) {
                // Cancels before checking callback, so a failed request releases its id even after
                // unsubscribe; in that case nothing is logged or forwarded.
                cancelSubscription();
                OrderStatusCallback currentCallback = OrderStatusSubscription.this.callback;
                if (currentCallback == null) {
                    return;
                }
                Logger2.error("requestOrderStatus.fail: " + error);
                currentCallback.onError(error);
            }

            @Override
            public void onTimeout() {
                // As with onError, the id is released first and the timeout is forwarded only
                // while a callback is set.
                cancelSubscription();
                OrderStatusCallback currentCallback = OrderStatusSubscription.this.callback;
                if (currentCallback == null) {
                    return;
                }
                currentCallback.onTimeout();
            }

            @Override
            public void onStatus(Map fields, Long orderId, Long filledSize, String reason, String timestamp) {
                OrderStatusCallback currentCallback = OrderStatusSubscription.this.callback;
                if (currentCallback == null) {
                    return;
                }
                currentCallback.onStatus(fields, orderId, filledSize, reason, timestamp);
            }

            @Override
            public void onOrderStatus(OrderStatusMessage message) {
                OrderStatusCallback currentCallback = OrderStatusSubscription.this.callback;
                if (currentCallback == null) {
                    return;
                }
                if (Logger2.isDebugEnabled()) {
                    Logger2.debug(MessageDumper.dump("requestOrderStatus.OK: ", message));
                }

                // There are four cases. A first reply with content is stored as sent. A first
                // reply without content, including a cancel with no content, is dropped. A cancel
                // after an earlier status replaces the stored message without merging. Any other
                // update is merged with the stored one, whether or not it has content.
                boolean cancellationPending = orderMessage != null && message.isCancelled();
                if (orderMessage == null || message.isCancelled()) {
                    if (!cancellationPending && !message.hasContent()) {
                        return;
                    }
                } else {
                    // Carry over fields the update does not contain.
                    for (ContractParser contract : (List<ContractParser>) orderMessage.getFields()) {
                        // Matching is by tag, so any field the update carries wins. Stored fields
                        // are added onto the incoming message, which then becomes orderMessage.
                        if (message.findField(contract.getKey().getTag()) == null) {
                            message.addField(contract);
                        }
                    }
                }

                // A reply naming another order id moves the subscription to it. A reply without
                // ORDER_ID leaves orderId unchanged.
                Long updatedOrderId = FieldTags.ORDER_ID.getValue(message);
                if (updatedOrderId != null && !StringUtils.objectsEqual(OrderStatusSubscription.this.orderId, updatedOrderId)) {
                    Logger2.warning("onOrderStatus: orderId changed " + orderId + " -> " + updatedOrderId);
                    orderId = updatedOrderId;
                }

                // Extra fields are parsed, then the message is stored, then the callback is told,
                // so onOrderUpdated sees both already updated.
                OrderStatusSubscription.this.updateExtraFields(message);
                orderMessage = message;
                currentCallback.onOrderUpdated();
            }

            @Override
            public Long orderId() {
                return orderId;
            }
        });
    }

    public Character getAllocationMethod() {
        return FieldTags.ALLOCATION_METHOD.getValue(orderMessage);
    }

    public String getTifDuration() {
        return FieldTags.TIF_DURATION.getString(orderMessage);
    }

    @Override
    public Character side() {
        return FieldTags.SIDE.getValue(orderMessage);
    }

    public Double getAllocationPercentage() {
        return FieldTags.ALLOCATION_PERCENTAGE.getValue(orderMessage);
    }

    public Number getTotalCashSize() {
        return FieldTags.TOTAL_CASH_SIZE.getValue(orderMessage);
    }

    public boolean isAllowDuplicateOpposite() {
        return Logger2.toBoolean(FieldTags.ALLOW_DUPLICATE_OPPOSITE.getValue(orderMessage), true);
    }

    /** The order's status came: the order exists. */
    public boolean orderExists() {
        return hasOrderMessage();
    }

    /** The order is no longer active (filled or cancelled). */
    public boolean isDone() {
        // ORDER_ACTIVE must be explicitly false. If it is absent or true, or no status has arrived
        // yet, the order is not done.
        return hasOrderMessage() && Boolean.FALSE.equals(isOrderActive());
    }

    public boolean oppositeNotAllowed() {
        return !isAllowDuplicateOpposite();
    }

    public Number getTotalSize() {
        return FieldTags.TOTAL_SIZE.getValue(orderMessage);
    }

    public Integer getSubtypeId() {
        return FieldTags.SUBTYPE_ID.getValue(orderMessage);
    }

    public Double getTrailingAmt() {
        return FieldTags.TRAILING_AMT.getValue(orderMessage);
    }

    public String getBgColor() {
        return FieldTags.BG_COLOR.getString(orderMessage);
    }

    public String getTrailingAmtUnit() {
        return FieldTags.TRAILING_AMT_UNIT.getString(orderMessage);
    }

    /** The order types the live order may be changed to (ORDER_TYPES, ';'-separated); null when not sent. */
    public String getOrderTypes() {
        return FieldTags.ORDER_TYPES.getString(orderMessage);
    }

    public Boolean isCannotCancel() {
        return FieldTags.CANNOT_CANCEL.getValue(orderMessage);
    }

    public void unsubscribe() {
        // Cleared first so the subscribe listener ignores any event still arriving.
        callback = null;
        // requestOrderStatus releases the current subscription before sending this null-order
        // request. The cancelSubscription after it releases this request's id too, so unsubscribe
        // returns with subscriptionId null.
        requestOrderStatus(null, true, -1L, new OrderStatusListener() {
            @Override
            public void onError(String error) {
                cancelSubscription();
                // A failed unsubscribe is only logged, and only when an error text is given; no
                // callback hears of it.
                if (StringUtils.isNotEmpty(error)) {
                    Logger2.error("requestOrderStatus.unsubscribe.fail: " + error);
                }
            }

            @Override
            public void onTimeout() {
                cancelSubscription();
                if (Logger2.isDebugEnabled()) {
                    Logger2.debug("Fail on timeout on unsubscribe");
                }
            }

            @Override
            public void onStatus(Map fields, Long orderId, Long filledSize, String reason, String timestamp) {
                OrderStatusCallback currentCallback = OrderStatusSubscription.this.callback;
                // Forwards only if subscribe set a new callback after unsubscribe cleared it.
                if (currentCallback != null) {
                    currentCallback.onStatus(fields, orderId, filledSize, reason, timestamp);
                }
            }

            @Override
            public void onOrderStatus(OrderStatusMessage message) {
                if (Logger2.isDebugEnabled()) {
                    Logger2.debug(MessageDumper.dump("requestOrderStatus.unsubscribe.OK: ", message));
                }
            }

            @Override
            public Long orderId() {
                return orderId;
            }
        });
        cancelSubscription();
    }

    public String getConidex() {
        return FieldTags.CONIDEX.getString(orderMessage);
    }

    public final void updateExtraFields(OrderStatusMessage message) {
        Map parsed = parseExtraFields(message);
        // A status without ALGO_ATTRIBUTES leaves the earlier map in place instead of clearing it.
        if (parsed != null) {
            extraFields = parsed;
        }
    }

    public Number getCumFill() {
        return FieldTags.CUM_FILL.getValue(orderMessage);
    }

    public Character getWorkingIndicator() {
        return FieldTags.WORKING_INDICATOR.getValue(orderMessage);
    }

    /** The order's decision maker, which RulesBackedOrderFields.getDuration hands to DecisionMakerParam. */
    public String getDuration() {
        return getDecisionMaker();
    }

    public Number getAmount() {
        return getTotalCashSize();
    }

    /** The order's size, which RulesBackedOrderFields.getLimitValue gives as the presets' fields give their size. */
    public Number getMaxShow() {
        return getSizeOrCashQuantity();
    }

    public String getRouting() {
        return FieldTags.ROUTING.getString(orderMessage);
    }

    @Override
    public String getDestination() {
        return getRouting();
    }

    public String getCustomField() {
        return FieldTags.CUSTOM_TAG.getString(orderMessage);
    }

    public String getOrderText() {
        return getOrderDescription();
    }

    /** The symbol that the order rules are looked up by: the order's type. */
    public String getRuleSymbol() {
        return getOrderType();
    }

    /** The order's limit price text, which RulesBackedOrderFields.getPresetName reads as the price (as the presets' fields give their limit price). */
    public String getPresetName() {
        return getLimit();
    }

    public boolean isSticky() {
        return Logger2.toBoolean(FieldTags.STICKY.getValue(orderMessage), false);
    }

    public Double getPriceOverride() {
        return FieldTags.PRICE_OVERRIDE.getValue(orderMessage);
    }

    /** An exchange chosen for the order here, which the status message's exchange yields to. */
    public String exchangeOverride;

    @Override
    public void setExchange(String exchange) {
        exchangeOverride = exchange;
    }

    @Override
    public String getExchange() {
        // A non-null override from setExchange wins; setExchange(null) goes back to the latest
        // status's EXCHANGE field.
        return exchangeOverride != null ? exchangeOverride : FieldTags.EXCHANGE.getString(orderMessage);
    }

    @Override
    public String getSymbol() {
        return FieldTags.SYMBOL.getString(orderMessage);
    }
}
