/*
 * Builds order presets from JSON by parsing each known key into a number or text, through a
 * PriceRule when one is given, with the markers "invalid" and "empty" mapped to SENTINEL_MAX. A
 * key marked "invalid" records its field number in keys. For a top-level preset, the profit taker
 * (PTOD) and stop loss (SLOD) children are parsed one level deep, and their keys are merged into
 * the parent's, so the parent's keys cover the whole bracket. createDefault fills a preset from
 * order rules instead of JSON.
 */
package orders;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import control.PriceRule;
import control.PriceValue;
import text.StringUtils;
import utils.Logger2;

/**
 * Keys:
 * <p>
 * LP = Limit Price,
 * SP = Stop Price,
 * PC = Price Cap,
 * ROA = Round Off Amount,
 * TA = Trail Amount,
 * TT = Trail Total,
 * TU = Trail Unit
 */
public class OrderPreset {
    /**
     * The numbers are the top-level one, then the profit-taker one, then the stop-loss one. LP
     * gives 1, 9 or 12. SP has no profit-taker number, so an invalid SP inside a profit taker adds
     * null to keys.
     */
    public static final OrderPresetField LIMIT_PRICE_KEY = new OrderPresetField("LP", 1, 9, 12);
    public static final OrderPresetField PRICE_CAP_KEY = new OrderPresetField("PC", 19);
    public static final OrderPresetField STOP_PRICE_KEY = new OrderPresetField("SP", 5, null, 10);
    public static final OrderPresetField TRAIL_AMOUNT_KEY = new OrderPresetField("TA", 4);
    public static final OrderPresetField TRAIL_UNIT_KEY = new OrderPresetField("TU", 17);
    public static final OrderPresetField ROUND_OFF_KEY = new OrderPresetField("ROA", 6);
    public static final OrderPresetField TRAIL_TOTAL_KEY = new OrderPresetField("TT", 18);

    public enum AttachedType {
        PROFIT_TAKER, STOP_LOSS
    }

    /**
     * Key used in order presets, with optional numbers for the profit taker and stop loss positions.
     */
    public static final class OrderPresetField extends OrderKey {
        public final String key;
        public final Integer profitTakerValue;
        public final Integer stopLossValue;

        public OrderPresetField(String key, Integer number) {
            this(key, number, null, null);
        }

        public OrderPresetField(String key, Integer number, Integer profitTakerValue, Integer stopLossValue) {
            super(number, null);
            this.key = key;
            this.profitTakerValue = profitTakerValue;
            this.stopLossValue = stopLossValue;
        }

        /**
         * A top-level preset (null type) uses the field's own number, and a child uses the number
         * for its side. Fields built with the two-argument constructor have null side numbers, so
         * an invalid TA in a stop loss adds null. For example, LIMIT_PRICE_KEY.valueFor(STOP_LOSS)
         * returns 12.
         */
        public Integer valueFor(AttachedType attachedType) {
            if (attachedType == null) {
                return getNumber();
            } else {
                switch (attachedType) {
                    case PROFIT_TAKER:
                        return profitTakerValue;
                    case STOP_LOSS:
                        return stopLossValue;
                }
            }
            return getNumber();
        }

        public String getKey() {
            return key;
        }
    }

    public Double limitPrice;
    public Double priceCap;
    public boolean orth;
    public Double stopPrice;
    public Double roundOff;
    public Double trailAmount;
    public Double trailTotal;
    public String trailUnit;
    public OrderTypeToken orderType;
    public OrderPreset profitTakerPreset;
    public OrderPreset stopLossPreset;
    /**
     * A raw set of field numbers (Integer, or null for a side without a number); insertion order
     * is kept and a repeated number is stored once.
     */
    public Set keys = new LinkedHashSet();
    public PriceRule priceRules;
    public AttachedType attachedType;

    /**
     * Returns its argument so that the setters can merge and assign in one step; a null child adds
     * nothing and stays null.
     */
    public final OrderPreset absorbKeys(OrderPreset preset) {
        if (preset != null) {
            keys.addAll(preset.getKeys());
        }
        return preset;
    }

    public OrderPreset(OrderTypeToken orderType, JSONObject json, AttachedType type, PriceRule rule) throws JSONException {
        this.priceRules = rule;
        this.orderType = orderType;
        this.attachedType = type;
        orth = json.optBoolean("ORTH", false);

        limitPrice = parseNumber(json, LIMIT_PRICE_KEY);
        priceCap = parseNumber(json, PRICE_CAP_KEY);
        stopPrice = parseNumber(json, STOP_PRICE_KEY);
        trailAmount = parseNumber(json, TRAIL_AMOUNT_KEY);
        trailUnit = parseText(json, TRAIL_UNIT_KEY);
        roundOff = parseNumber(json, ROUND_OFF_KEY);
        trailTotal = parseNumber(json, TRAIL_TOTAL_KEY);

        // LP and ROA are dropped only after parsing, so an "invalid" marker on them has already
        // added its key even though the value is discarded.
        if (orderType == OrderTypeToken.TRAILING_STOP_LIMIT) {
            limitPrice = null;
            roundOff = null;
        }

        // Only a top-level preset (null type) reads PTOD and SLOD, so child presets never get
        // children of their own.
        if (type == null) {
            JSONObject childJson = json.optJSONObject("PTOD");
            if (childJson != null) {
                setProfitTaker(parseChild(childJson, AttachedType.PROFIT_TAKER, priceRules));
            }

            childJson = json.optJSONObject("SLOD");
            if (childJson != null) {
                setStopLoss(parseChild(childJson, AttachedType.STOP_LOSS, priceRules));
            }
        }
    }

    public OrderPreset() {
    }

    /**
     * Keys stays empty here, so isActive is false for a default preset. With no limit price in the
     * rules, lp is 0, the stop price (when the rules give none) is lp moved by one tick, and the
     * trail total is lp minus one tick.
     */
    public static OrderPreset createDefault(OrderRulesResponse rules, char quantityPriceCode) {
        OrderPreset result = new OrderPreset();
        Double pdRuleLimitPrice = rules.getLimitPrice();
        Double lp = pdRuleLimitPrice != null ? pdRuleLimitPrice : 0;
        Double pdRuleStopPrice = rules.getStopPrice();
        result.setLimitPrice(lp);
        result.setPriceCap(PriceRule.SENTINEL_MAX);
        result.setOrderType(OrderTypeToken.LIMIT);
        result.setOrth(false);

        OrderList ruleList = rules.getOrderRules(true);
        // getOrderRules(true) skips tokens that are not visible, so the round-off is 0.01 only
        // when a visible RELATIVE rule exists.
        result.setRoundOff(ruleList.findByToken(OrderTypeToken.RELATIVE) != null ? 0.01 : 0);
        result.setStopPrice(pdRuleStopPrice != null ? pdRuleStopPrice : PriceValue.adjustByTick(quantityPriceCode, lp));
        result.setTrailAmount(1D);
        result.setTrailUnit("amt");
        result.setTrailTotal(PriceValue.subtractTick(quantityPriceCode, lp));
        return result;
    }

    public static OrderPreset create(OrderTypeToken orderType, JSONObject json, PriceRule priceRule) throws JSONException {
        return createPreset(orderType, json, null, priceRule);
    }

    /**
     * Null input is logged and gives a null preset instead of an exception.
     */
    public static OrderPreset createPreset(OrderTypeToken orderType, JSONObject json, AttachedType type, PriceRule priceRule) throws JSONException {
        if (orderType == null || json == null) {
            Logger2.err("Could not create OrderPreset. orderType or json are null.");
            return null;
        }
        return new OrderPreset(orderType, json, type, priceRule);
    }

    /**
     * optString gives "" for a missing key. "invalid" records the key and "empty" does not, and
     * both yield SENTINEL_MAX. Other text goes through priceRules when set (null when it parses to
     * nothing) or through Double.parseDouble, where unparseable text, including "" from a missing
     * key, yields null.
     */
    public final Double parseNumber(JSONObject json, OrderPresetField key) {
        String val = json.optString(key.getKey());
        if (isInvalidMarker(val)) {
            addKeyFor(key);
            return PriceRule.SENTINEL_MAX;
        } else if (isEmptyMarker(val)) {
            return PriceRule.SENTINEL_MAX;
        }
        try {
            if (priceRules != null) {
                PriceValue priceValue = priceRules.parse(val);
                return priceValue != null ? priceValue.toDoubleObject() : null;
            }
            return Double.parseDouble(val);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public final void addKeyFor(OrderPresetField key) {
        keys.add(key.valueFor(attachedType));
    }

    /**
     * Returns the raw text, so an "invalid" marker comes back as the word itself and a missing key
     * as "".
     */
    public final String parseText(JSONObject json, OrderPresetField key) {
        String val = json.optString(key.getKey());
        if (isInvalidMarker(val)) {
            addKeyFor(key);
        }
        return val;
    }

    public static boolean isInvalidMarker(String val) {
        return Logger2.areEqual("invalid", val);
    }

    public static boolean isEmptyMarker(String val) {
        return Logger2.areEqual("empty", val);
    }

    /**
     * Only the first key that the iterator returns is read; its name is the child's order type and
     * its value holds the child's fields. An empty object gives null.
     */
    public final OrderPreset parseChild(JSONObject childJson, AttachedType childType, PriceRule rule) throws JSONException {
        Iterator childIterator = childJson.keys();
        if (childIterator.hasNext()) {
            String childKey = (String) childIterator.next();
            OrderTypeToken childOrderType = OrderTypeToken.findByName(childKey);
            if (OrderTypeToken.EMPTY.equals(childOrderType)) {
                OrderPreset preset = new OrderPreset();
                preset.setOrderType(OrderTypeToken.EMPTY);
                if (isInvalidMarker(childKey)) {
                    if (StringUtils.areEqual(AttachedType.STOP_LOSS, childType)) {
                        // These numbers go into this preset's keys; the returned EMPTY preset has
                        // none of its own.
                        keys.add(11);
                    } else {
                        keys.add(Integer.MAX_VALUE);
                    }
                }
                return preset;
            } else {
                // The child is parsed with childType, so its invalid keys use the side numbers.
                // getJSONObject throws JSONException when the value under the key is not an
                // object.
                return createPreset(childOrderType, childJson.getJSONObject(childKey), childType, rule);
            }
        } else {
            return null;
        }
    }

    public OrderTypeToken getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderTypeToken orderType) {
        this.orderType = orderType;
    }

    public Double getLimitPrice() {
        return limitPrice;
    }

    public void setLimitPrice(Double limitPrice) {
        this.limitPrice = limitPrice;
    }

    public void setOrth(boolean orth) {
        this.orth = orth;
    }

    public Double getPriceCap() {
        return priceCap;
    }

    public void setPriceCap(Double priceCap) {
        this.priceCap = priceCap;
    }

    public OrderPreset getProfitTaker() {
        return profitTakerPreset;
    }

    public void setProfitTaker(OrderPreset profitTakerPreset) {
        // Keys are merged and never removed, so replacing a child leaves the old child's keys in
        // this preset.
        this.profitTakerPreset = absorbKeys(profitTakerPreset);
    }

    public OrderPreset getStopLoss() {
        return stopLossPreset;
    }

    public void setStopLoss(OrderPreset stopLossPreset) {
        this.stopLossPreset = absorbKeys(stopLossPreset);
    }

    public void setRoundOff(Double roundOff) {
        this.roundOff = roundOff;
    }

    public Double getRoundOff() {
        return roundOff;
    }

    public Set getKeys() {
        return keys;
    }

    public Double getStopPrice() {
        return stopPrice;
    }

    public void setStopPrice(Double stopPrice) {
        this.stopPrice = stopPrice;
    }

    public boolean isOrth() {
        return orth;
    }

    public Double getTrailTotal() {
        return trailTotal;
    }

    public void setTrailTotal(Double trailTotal) {
        this.trailTotal = trailTotal;
    }

    public Double getTrailAmount() {
        return trailAmount;
    }

    public void setTrailAmount(Double trailAmount) {
        this.trailAmount = trailAmount;
    }

    public String getTrailUnit() {
        return trailUnit;
    }

    public void setTrailUnit(String trailUnit) {
        this.trailUnit = trailUnit;
    }

    /** A preset is active once it holds a value of any of its fields. */
    public boolean isActive() {
        // Parsing fills keys only from "invalid" markers, here or in a child merged through
        // setProfitTaker or setStopLoss.
        return !keys.isEmpty();
    }

    /** Presets carry no expiry; the order keeps its own. */
    public Object getExpiry() {
        return null;
    }
}
