/*
 * Rounds and formats prices to the valid tick for their level. Rules come from a PriceRule
 * (hasIncrements) and an optional OrderRulesResponse (hasMinimumTick). The increment for a price
 * is read from the order rules when present, else from a table of threshold keys and increment
 * values. roundPrice snaps a value to the nearest multiple of that increment, and toPrice and
 * formatPrice round before going through the price rule. Each constructor carries over from a
 * previous formatter pf whatever it does not replace.
 */
package atws.shared.chart;

import atws.shared.activity.orders.OrderPriceUtil;

import java.util.List;

import orders.OrderRulesResponse;

import control.PriceRule;
import control.PriceValue;

import utils.Logger2;

public class PriceFormatter {
    public final PriceRule hasIncrements;
    public final OrderRulesResponse hasMinimumTick;
    public List incrementKeys;
    public List incrementValues;

    public PriceFormatter(PriceRule r, PriceFormatter pf, List keys, List values) {
        this(r, pf);
        // Keys and values replace those taken from pf only when non-null, each on its own.
        if (keys != null) {
            incrementKeys = keys;
        }
        if (values != null) {
            incrementValues = values;
        }
    }

    public PriceFormatter(PriceRule r, PriceFormatter pf) {
        hasIncrements = r;
        // The order rules always come from pf here; only the price rule is replaced.
        hasMinimumTick = null == pf ? null : pf.hasMinimumTick;
        if (pf != null) {
            incrementKeys = pf.incrementKeys;
            incrementValues = pf.incrementValues;
        }
    }

    public PriceFormatter(OrderRulesResponse r, PriceFormatter pf) {
        hasMinimumTick = r;
        // r must not be null, since getPriceRules is called on it first; the rule inside the order
        // rules wins and pf's rule is kept only when they have none.
        final PriceRule pr = r.getPriceRules();
        hasIncrements = null != pr ? pr : (pf == null ? null : pf.hasIncrements);
        if (pf != null) {
            incrementKeys = pf.incrementKeys;
            incrementValues = pf.incrementValues;
        }
    }

    public boolean isFractional() {
        // Unlike formatPrice, this needs a non-null price rule.
        return hasIncrements.isFractional();
    }

    public boolean isEnabled() {
        return hasIncrements.isEnabled();
    }

    public double toPrice(double val) {
        // Sentinel bounds pass through unrounded.
        if (PriceRule.isMinSentinel(val) || PriceRule.isMaxSentinel(val)) {
            return val;
        }
        val = roundPrice(val);
        // The rounded value is formatted with the rule and parsed back, so the result is a value
        // the rule can express; a failed parse yields SENTINEL_MAX.
        String strVal = OrderPriceUtil.formatAmount(val, hasIncrements).trim();
        PriceValue pv = hasIncrements.parse(strVal);
        return pv != null ? pv.getValue() : PriceRule.SENTINEL_MAX;
    }

    public String formatPrice(double price) {
        if (hasIncrements == null) {
            String s = Double.toString(price);
            Logger2.warning("no price rule - using Double formatter: " + s);
            return s;
        }
        price = roundPrice(price);
        return hasIncrements.toPriceValue(price).toString();
    }

    public final String findIncrementString(double price) {
        if (hasMinimumTick != null) {
            return hasMinimumTick.getDisplayValueFor(price);
        }

        if (incrementKeys == null || incrementValues == null) {
            return null;
        }

        // last key not above the price; falls back to the first one
        int idx = 0;
        // Searches from the last key down. With keys "0", "1", "10" and values "0.01", "0.05",
        // "0.1", a price of 5 skips "10" and stops at "1", giving "0.05". A price under every key,
        // or keys that fail to parse, leave index 0, and a values list too short for the index
        // gives null.
        for (int i = incrementKeys.size() - 1; i >= 0; i--) {
            String incKey = (String) incrementKeys.get(i);
            Double incr = parseRuleValue(incKey);
            if (incr != null && incr <= price) {
                idx = i;
                break;
            }
        }
        // return the value at the matched index
        return idx < incrementValues.size() ? (String) incrementValues.get(idx) : null;
    }

    public double getIncrement(double val) {
        String incr = findIncrementString(val);
        // No increment found gives 0.
        return incr != null ? hasIncrements.parseAny(incr).getValue() : 0;
    }

    public Double parseRuleValue(String sval) {
        try {
            PriceValue pv = hasIncrements.parseOrLog(sval, true);
            if (pv != null) {
                return pv.getValue();
            }
        } catch (NumberFormatException e) {
            // Parse errors are logged and turned into null, so the caller skips that key.
            Logger2.error("price '" + sval + "' parsing error : " + e);
        }
        return null;
    }

    /** The order rules let prices go below zero; without rules they do not. */
    public boolean allowsNegative() {
        return hasMinimumTick != null && hasMinimumTick.allowsNegativePrice();
    }

    /** The order rules take a price of zero; without rules they do not. */
    public boolean allowsZero() {
        return hasMinimumTick != null && hasMinimumTick.allowsZeroPrice();
    }

    public PriceRule getPriceRule() {
        return hasIncrements;
    }

    public final double roundPrice(double val) {
        final String incrStr = findIncrementString(val);
        if (incrStr != null) {
            double incr = hasIncrements.parseAny(incrStr).getValue();
            // With val 12.37 and increment 0.05 the quotient 247.4 rounds to 247, giving about
            // 12.35; Math.rint sends exact halves to the even multiple.
            double rounded = (Math.rint(val / incr) * incr);
            if (ChartTraderModel.isDebug()) {
                Logger2.debug("round price=" + val + "; priceIncrementStr=" + incrStr + "; rounded=" + rounded);
            }
            return rounded;
        }
        return val;
    }

}
