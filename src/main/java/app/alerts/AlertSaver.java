package app.alerts;

import control.PriceRule;

/**
 * Saves an alert (SendAlertCommand: a new one gets its id from the reply, {@link #getAlertId}),
 * and formats alert prices.
 */
public class AlertSaver extends SendAlertCommand {

    public AlertSaver() {
        super();
    }

    /**
     * A price kept as a whole number scaled by factor (price 12345 with factor 100 is 123.45), in
     * the form of the price rule (its decimals or fractions). Without a rule, or with a factor of
     * 0, the plain quotient (or the price itself) is given.
     */
    public static String formatPrice(long price, long factor, PriceRule priceRule) {
        if (factor == 0) {
            return Long.toString(price);
        }
        if (priceRule != null) {
            return priceRule.formatRatio(price, factor);
        }
        double value = (double) price / factor;
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }
}
