package atws.shared.ui.component;

import control.PriceRule;
import control.PriceValue;

import java.math.BigDecimal;
import java.math.RoundingMode;

import text.StringUtils;

/**
 * Steps a price up or down on the grid of its step, and reads typed prices, by the contract's price
 * rule.
 */
public class PriceAdjuster {

    /** Tolerance for a value that lies on the grid but not exactly, after float arithmetic. */
    private static final double EPSILON = 1e-9;

    /** The next grid value above the value (1.03 with step 0.05 gives 1.05; 1.05 gives 1.10). */
    public static PriceValue increment(Double value, PriceRule rules, Double step) {
        double v = value != null ? value : 0;
        if (!isStep(step)) {
            return toPriceValue(v, rules);
        }
        double next = (Math.floor(v / step + EPSILON) + 1) * step;
        return toPriceValue(next, rules);
    }

    /** The next grid value below the value (1.07 with step 0.05 gives 1.05; 1.05 gives 1.00). */
    public static PriceValue decrement(Double value, PriceRule rules, Double step) {
        double v = value != null ? value : 0;
        if (!isStep(step)) {
            return toPriceValue(v, rules);
        }
        double next = (Math.ceil(v / step - EPSILON) - 1) * step;
        return toPriceValue(next, rules);
    }

    /**
     * The typed price, or null when it is rejected: a read-only field, empty text (the field keeps or
     * blanks its text; an empty value is not a price), or text the rule can't read. With
     * ruleAdjusted the value is put in the rule's form (its decimals or fraction).
     */
    public static PriceValue parse(String text, boolean ruleAdjusted, boolean emptyAllowed, boolean readOnly, PriceRule rules) {
        if (readOnly || StringUtils.isEmpty(text) || StringUtils.isEmpty(text.trim())) {
            return null;
        }
        PriceValue parsed = rules.parse(text.trim());
        if (parsed == null || Double.isNaN(parsed.value) || Double.isInfinite(parsed.value)) {
            return null;
        }
        return ruleAdjusted ? rules.toPriceValue(parsed.value) : parsed;
    }

    private static boolean isStep(Double step) {
        return step != null && step > 0 && !Double.isInfinite(step) && !Double.isNaN(step);
    }

    /** The value without the float noise of the steps, in the rule's form when there is a rule. */
    private static PriceValue toPriceValue(double v, PriceRule rules) {
        double rounded = new BigDecimal(v).setScale(10, RoundingMode.HALF_UP).doubleValue();
        return rules != null ? rules.toPriceValue(rounded) : new PriceValue(rounded);
    }
}
