/*
 * Holds one child order attached to a parent order, either a profit taker or a stop loss, and
 * works out its starting price. createAttachOrder builds the child OrderRecord3 from the order
 * rules' preset price and falls back to guessPrice, which puts the child one price step away from
 * the parent. After that, chart and order-entry code read and change the child through the price,
 * chart-line, status and flag members. Any price change clears the cached chartLine.
 */
package atws.shared.activity.orders;

import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.PriceFormatter;

import app.study.ChartLine;

import control.PriceRule;
import control.PriceValue;
import control.Record;
import control.Side;

import java.util.List;

import orders.OrderPreset;
import orders.OrderPresets;
import orders.OrderRecord3;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import messages.BaseRequest;

import text.StringUtils;

import utils.Logger2;
import utils.NumberUtils;

/**
 * Builds the profit-taker or stop-loss order attached to a parent order.
 */
public class AttachOrderHelper {
    public final boolean isProfitTaker;
    /**
     * Null until createAttachOrder succeeds, and set back to null when it finds no price;
     * onChartLineMoved and setOrderPrice require it to be set.
     */
    public OrderRecord3 attachedOrder;
    /**
     * Set to null by createAttachOrder, by onChartLineMoved and by any setOrderPrice call that
     * changes the price text.
     */
    public ChartLine chartLine;
    public String statusText;
    public boolean sentToServer;
    /**
     * Written together with statusText, only through setStatus.
     */
    public boolean modified;
    /**
     * Starts true; createAttachOrder sets it to false when no price can be defined and back to
     * true when one is, and addIfEnabled collects only enabled helpers.
     */
    public boolean enabled = true;
    public boolean cancelled;

    public AttachOrderHelper(boolean isProfitTaker) {
        this.isProfitTaker = isProfitTaker;
    }

    /**
     * Takes the first non-empty of the mark, mid and last price, parses it with the rules' price
     * rule and rounds it with roundToTick. When nothing parses, the raw text is returned; if all
     * three are empty, that is the last price, which may itself be empty.
     */
    public static String getDisplayPrice(Record r, OrderRulesResponse oc) {
        PriceRule priceRule = oc.getPriceRules();
        String priceString;
        {
            priceString = r.getMarkPrice();
            PriceValue price = null;
            if (StringUtils.isEmpty(priceString)) {
                priceString = r.getMidPrice();
                if (StringUtils.isEmpty(priceString)) {
                    priceString = r.getLastPrice();
                    if (StringUtils.isNotEmpty(priceString)) {
                        try {
                            // The last price is read as a plain double first and is only handed to
                            // the rule's parser when it is not a number.
                            price = priceRule.toPriceValue(Double.parseDouble(priceString));
                        } catch (NumberFormatException e) {
                            price = priceRule.parse(priceString);
                        }
                    }
                } else {
                    price = priceRule.parse(priceString); // mid price
                }
            } else {
                price = priceRule.parse(priceString); // mark price
            }
            // If rounding yields null, the parsed but unrounded price is kept.
            if (price != null) {
                Double roundedPrice = roundToTick(oc, price.toDoubleObject());
                if (roundedPrice != null) {
                    price = priceRule.toPriceValueOrNull(roundedPrice);
                }
            }
            // A failed parse leaves the original text as the result.
            if (price != null) {
                priceString = price.toString();
            }
        }
        return priceString;
    }

    /**
     * A null value or null rules pass through unchanged. The step is parsed from the rules'
     * display value for this very value, so the step can differ from one price to another.
     */
    public static Double roundToTick(OrderRulesResponse oc, Double value) {
        if (value == null || oc == null) {
            return value;
        }

        PriceRule priceRule = oc.getPriceRules();
        String displayValue = oc.getDisplayValueFor(value);
        double tickValue = priceRule.parseAny(displayValue).getValue();

        // Math.rint rounds to the nearest multiple, with halves going to even: with a step of
        // 0.05, 10.12 / 0.05 = 202.4 becomes 202, giving 10.10, and 202.5 would also become 202.
        return Math.rint(value / tickValue) * tickValue;
    }

    /**
     * True for types with chart-line prices, for TRAIL, and for whatever isStopOrderType accepts.
     */
    public static boolean isSupportedForAttach(OrderTypeToken orderTypeToken) {
        return ChartTraderModel.hasLinePriceTypes(orderTypeToken) ||
                isTrailingStopType(orderTypeToken) ||
                isStopOrderType(orderTypeToken);
    }

    public static boolean isStopOrderType(OrderTypeToken orderTypeToken) {
        return orderTypeToken == OrderTypeToken.MKT || //
                orderTypeToken == OrderTypeToken.STP_LMT;
    }

    public static boolean isTrailingStopType(OrderTypeToken orderTypeToken) {
        return orderTypeToken == OrderTypeToken.TRAIL;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean b) {
        cancelled = b;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isProfitTaker() {
        return isProfitTaker;
    }

    public void addIfEnabled(List<AttachOrderHelper> ret) {
        if (enabled) {
            ret.add(this);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private boolean focusRequested;

    /** The chart is to focus this attached order's line when it next rebuilds its lines (ChartTraderModel clears the request). */
    public boolean isFocusRequested() {
        return focusRequested;
    }

    public void setFocusRequested(boolean focusRequested) {
        this.focusRequested = focusRequested;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getOrderPriceText() {
        return attachedOrder == null ? null : attachedOrder.getPriceText();
    }

    /**
     * Copies the dragged line's price, formatted by the given formatter, into the child order and
     * drops the cached chart line; attachedOrder must not be null.
     */
    public void onChartLineMoved(ChartTraderLine l, PriceFormatter priceFormatter) {
        String chartLinePrice = priceFormatter.formatPrice(l.getPrice());
        attachedOrder.setPriceText(chartLinePrice);
        chartLine = null;
    }

    /**
     * Returns a price one step away from the parent price. A new parent (no order id) takes its
     * price from getDisplayPrice and an existing one from the accessor; a price that cannot be
     * parsed counts as 0. The step is parsed from the rules' display value for the parent price,
     * the parent price is rounded to that step, and one step is added or subtracted.
     */
    public final Double guessPrice(Record r, OrderRulesResponse oc, OrderDataAccessor orderAccessor) {
        PriceRule priceRule = oc.getPriceRules();
        Side parentOrderSide = Side.fromCode(orderAccessor.side());
        boolean isBuy = parentOrderSide.isBuy();

        String parentOrderPrice;
        if (orderAccessor.orderId() == null) {
            parentOrderPrice = getDisplayPrice(r, oc);
        } else {
            parentOrderPrice = orderAccessor.getPrice();
        }

        Double parentOrderPrice_ = priceRule.parseBoxed(parentOrderPrice);
        double parentOrderPrice__ = parentOrderPrice_ ==  null ? 0 : parentOrderPrice_;
        String parentOrderDisplayPrice = oc.getDisplayValueFor(parentOrderPrice__);
        Double tickSize = priceRule.parseAny(parentOrderDisplayPrice).toDoubleObject();

        double targetPrice;
        {
            // Buy profit takers and sell stop losses move up a step, while buy stop losses and
            // sell profit takers move down: a buy at 100.00 with a step of 0.01 gives 100.01 for
            // the profit taker and 99.99 for the stop loss.
            boolean shiftDown = isBuy ^ isProfitTaker;
            double toggledAmount = shiftDown ? -tickSize : tickSize;
            targetPrice = Math.rint(parentOrderPrice__ / tickSize) * tickSize + toggledAmount;
            if (shiftDown) {
                // the shifted price may fall into a range with another tick size
                String displayValueFor = oc.getDisplayValueFor(targetPrice);
                // When the lowered price has a different display value, the step is re-parsed from
                // that value and the price is recomputed from the parent price with the new step.
                if (!StringUtils.equalsStrings(parentOrderDisplayPrice, displayValueFor)) {
                    tickSize = priceRule.parseAny(displayValueFor).toDoubleObject();
                    toggledAmount = shiftDown ? -tickSize : tickSize;
                    targetPrice = Math.rint(parentOrderPrice__ / tickSize) * tickSize + toggledAmount;
                }
            }
        }

        // Zero is refused unless the price rule is enabled, and a negative price unless the rule
        // is fractional; each case logs a warning and returns null.
        if (targetPrice == 0d && !priceRule.isEnabled()) {
            Logger2.warning("not allowed ZeroPrice: guessPrice=" + targetPrice);
            return null;
        }
        if (targetPrice < 0 && !priceRule.isFractional()) {
            Logger2.warning("not allowed Negative: guessPrice=" + targetPrice);
            return null;
        }

        return targetPrice;
    }

    /**
     * Builds the child order only when rules and accessor are given and no child exists yet. The
     * target starts as the preset's profit-taker limit price or stop-loss stop price, then falls
     * back to guessPrice; if it is still unset, this helper is disabled and the child discarded.
     * On success the child gets the price as the price rule renders it, LMT for a profit taker or
     * STP for a stop loss, quantity text "?" and the side opposite the parent.
     */
    public void createAttachOrder(OrderRulesResponse oc, Record r, OrderDataAccessor orderAccessor) {
        if (oc == null || orderAccessor == null) {
            return;
        }
        {
            if (attachedOrder != null) {
                return;
            }
            // Created before the price is known, so every later path ends with either a priced
            // child or null.
            attachedOrder = new OrderRecord3(new BaseRequest("?"));

            Side parentOrderSide = Side.fromCode(orderAccessor.side());
            PriceRule priceRule = oc.getPriceRules();
            OrderPresets orderPresets = oc.getPriceIncrementRules();
            OrderPreset attachOrderPreset = orderPresets == null ? null : orderPresets.getPreset();
            OrderPreset profitTakerPreset = attachOrderPreset == null ? null : attachOrderPreset.getProfitTaker();
            OrderPreset stopLossPreset = attachOrderPreset == null ? null : attachOrderPreset.getStopLoss();
            Double profitTakerLimitPrice = profitTakerPreset == null ? null : profitTakerPreset.getLimitPrice();
            Double stopLossStopPrice = stopLossPreset == null ? null : stopLossPreset.getStopPrice();
            String parentOrderPrice = orderAccessor.getPrice();
            boolean existingOrder = orderAccessor.orderId() != null;

            // With no parent price, TRAIL falls back to the mid price and then the mark price, and
            // the types isStopOrderType accepts fall back to the mark price; any fallback used is
            // also passed to the accessor through setFallbackValue.
            if (StringUtils.isEmpty(parentOrderPrice)) {
                OrderTypeToken orderTypeToken = OrderTypeToken.findByCode(orderAccessor.getOrderType());
                if (isTrailingStopType(orderTypeToken)) {
                    String midPrice = r.getMidPrice();
                    if (!StringUtils.isEmpty(midPrice)) {
                        parentOrderPrice = midPrice;
                        orderAccessor.setFallbackValue(parentOrderPrice);
                        Logger2.info("no parentOrderPrice; using midPrice=" + parentOrderPrice + " for orderTypeToken=" + orderTypeToken, true);
                    } else {
                        parentOrderPrice = r.getMarkPrice();
                        if (StringUtils.isEmpty(parentOrderPrice)) {
                            Logger2.warning("no parentOrderPrice; no markPrice; no midPrice for orderTypeToken=" + orderTypeToken);
                        } else {
                            orderAccessor.setFallbackValue(parentOrderPrice);
                            Logger2.info("no parentOrderPrice; using markPrice=" + parentOrderPrice + " for orderTypeToken=" + orderTypeToken, true);
                        }
                    }
                } else if (isStopOrderType(orderTypeToken)) {
                    String markPrice = r.getMarkPrice();
                    if (StringUtils.isEmpty(markPrice)) {
                        Logger2.warning("no parentOrderPrice; no markPrice; for orderTypeToken=" + orderTypeToken);
                    } else {
                        parentOrderPrice = markPrice;
                        orderAccessor.setFallbackValue(parentOrderPrice);
                        Logger2.info("no parentOrderPrice; using markPrice=" + parentOrderPrice + " for orderTypeToken=" + orderTypeToken, true);
                    }
                } else {
                    Logger2.warning("no parentOrderPrice for orderTypeToken=" + orderTypeToken);
                }
            }

            Double parentOrderPrice_;
            // If there is still no price and both preset prices are set, their midpoint stands in
            // (105 and 95 give 100) and goes to the accessor as the fallback; otherwise the parent
            // price stays null.
            if (StringUtils.isEmpty(parentOrderPrice)) {
                if (PriceValue.isUnset(profitTakerLimitPrice) || PriceValue.isUnset(stopLossStopPrice)) {
                    parentOrderPrice_ = null;
                } else {
                    Logger2.warning("no parentOrderPrice; using mid between profitTakerLimitPrice=" + profitTakerLimitPrice + "  and stopLossStopPrice=" + stopLossStopPrice);
                    double midPrice = (profitTakerLimitPrice.doubleValue() + stopLossStopPrice.doubleValue()) / 2;
                    PriceValue parsedMidPrice = priceRule.toPriceValueOrNull(midPrice);
                    parentOrderPrice_ = parsedMidPrice == null ? null : parsedMidPrice.toDoubleObject();
                    orderAccessor.setFallbackValue(parsedMidPrice == null ? null : parsedMidPrice.toString());
                }
            } else {
                parentOrderPrice_ = priceRule.parseBoxed(parentOrderPrice);
            }

            {
                Double target = isProfitTaker ? profitTakerLimitPrice : stopLossStopPrice;
                // For an existing parent with a price, a preset on the wrong side of that price is
                // dropped: a buy at 100 drops a profit-taker preset of 98 and a stop-loss preset
                // of 102. New parents keep the preset as it is.
                if (PriceValue.isUnset(target) ||
                        existingOrder && parentOrderPrice_ != null && //
                                (parentOrderSide.isBuy() ^ isProfitTaker ? parentOrderPrice_ < target : target < parentOrderPrice_)) {
                    target = null;
                }
                // guessPrice is only tried when a parent price was found here, and it reads the
                // parent price again on its own.
                if (PriceValue.isUnset(target) && parentOrderPrice_ != null) {
                    target = guessPrice(r, oc, orderAccessor);
                }

                if (PriceValue.isUnset(target)) {
                    Logger2.error("unable to define price for attach: isProfitTaker=" + isProfitTaker);
                    enabled = false;
                    attachedOrder = null;
                } else {
                    PriceValue roundedTargetPrice = priceRule.toPriceValueOrNull(target);
                    String roundedTargetPriceStr = roundedTargetPrice == null ? null : roundedTargetPrice.toString();
                    attachedOrder.setPriceText(roundedTargetPriceStr);
                    enabled = true;

                    OrderTypeToken childOrderType2 = (isProfitTaker ? OrderTypeToken.LMT : OrderTypeToken.STP);
                    attachedOrder.setOrderTypeCode(childOrderType2.getCode());
                    chartLine = null;
                    attachedOrder.setQuantityText("?");

                    Side attachOrderSide = parentOrderSide.opposite();
                    // A side with no opposite is logged and replaced by Side.DEFAULT.
                    if (attachOrderSide == null) {
                        Logger2.error("parentOrderSide is invalid to create opposite side: parentOrderSide=" + parentOrderSide);
                        attachOrderSide = Side.DEFAULT;
                    }
                    attachedOrder.setSideCode(attachOrderSide.getCode());
                }
            }
        }
    }

    /** The attached order's price, shown as the text it holds; null while it has none. */
    public PriceValue getPrice() {
        String text = getOrderPriceText();
        Double value = text == null ? null : NumberUtils.toDouble(text);
        if (value == null) {
            return null;
        }
        // The stored text is attached too, so the value carries the exact string next to its
        // parsed number.
        PriceValue price = new PriceValue(value);
        price.text = text;
        return price;
    }

    public String getQuantityText() {
        return attachedOrder == null ? null : attachedOrder.getQuantityText();
    }

    /** A profit taker is a limit order, a stop loss a stop order (createAttachOrder sets them so). */
    public boolean isLimitOrder() {
        return attachedOrder != null && OrderTypeToken.LIMIT.getCode().equals(attachedOrder.getOrderTypeCode());
    }

    public boolean isBuySide() {
        // False when there is no child or the child has no side.
        Character side = attachedOrder == null ? null : attachedOrder.getSide();
        return side != null && Side.fromCharacter(side).isBuy();
    }

    public OrderRecord3 getAttachedOrder() {
        return attachedOrder;
    }

    public ChartLine getChartLine() {
        return chartLine;
    }

    public void setChartLine(ChartLine chartLine) {
        this.chartLine = chartLine;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setSentToServer(boolean sentToServer) {
        this.sentToServer = sentToServer;
    }

    public boolean isSentToServer() {
        return sentToServer;
    }

    /**
     * attachedOrder must be set; the chart line is dropped only when the text actually changes, so
     * setting the same price keeps it.
     */
    public void setOrderPrice(String price) {
        String oldPriceText = attachedOrder.getPriceText();
        attachedOrder.setPriceText(price);
        if (!StringUtils.equalsStrings(oldPriceText, price)) {
            chartLine = null;
        }
    }

    public void setStatus(boolean modified, String statusText) {
        this.modified = modified;
        this.statusText = statusText;
    }
}
