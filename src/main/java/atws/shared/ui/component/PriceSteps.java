package atws.shared.ui.component;

import control.PriceRule;
import control.PriceValue;

/**
 * Up and down steps of a price field; the steps are those of PriceAdjuster.
 */
public class PriceSteps {

    public static PriceValue stepUp(Double value, PriceRule formatter, Double step) {
        return PriceAdjuster.increment(value, formatter, step);
    }

    public static PriceValue stepDown(Double value, PriceRule formatter, Double step) {
        return PriceAdjuster.decrement(value, formatter, step);
    }
}
