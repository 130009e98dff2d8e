package atws.shared.ui.component;

import control.PriceRule;
import control.PriceValue;

/**
 * The up and down buttons of a price field: the price moves to the next price that its price rule
 * can show. A price between two such prices first moves to the one on its side.
 */
public final class PriceStepper {

    private PriceStepper() {
    }

    /**
     * The smallest step the rule shows: a fraction's unit (1/denominator, split by the digits in the
     * last position), else one unit of the last decimal (two decimals where the rule gives none).
     */
    public static double tick(PriceRule rule) {
        if (rule.getDenominator() != 0) {
            return 1.0 / (rule.getDenominator() * Math.max(1, rule.digitsInLastPosition));
        }
        return Math.pow(10, -(rule.getDecimals() != 0 ? rule.getDecimals() : 2));
    }

    /** The next price above the price; rounded is the price snapped to the rule (e.g. 10.004 up gives 10.01). */
    public static PriceValue stepUp(double price, PriceRule rule, double rounded) {
        double tick = tick(rule);
        return rule.toPriceValue(onTick(rounded > price ? rounded : rounded + tick, tick));
    }

    /** The next price below the price (e.g. 10.006 down gives 10.00). */
    public static PriceValue stepDown(double price, PriceRule rule, double rounded) {
        double tick = tick(rule);
        return rule.toPriceValue(onTick(rounded < price ? rounded : rounded - tick, tick));
    }

    private static double onTick(double value, double tick) {
        return Math.round(value / tick) * tick;
    }
}
