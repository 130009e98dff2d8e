package atws.shared.util;

import java.util.Currency;
import java.util.Locale;

/**
 * Formats a value for display, with the symbol of its currency in front ("$1.25"); a value that is empty or not a
 * number stays as it is.
 */
public class ValueFormatter extends utils.ValueFormatter {

    public static String format(String value, String currency) {
        String v = formatValue(value);
        if (v.isEmpty() || currency == null || currency.isEmpty() || BaseUIUtil.isNotNumeric(v)) {
            return v;
        }
        String symbol;
        try {
            symbol = Currency.getInstance(currency.trim().toUpperCase(Locale.US)).getSymbol(Locale.getDefault());
        } catch (IllegalArgumentException e) {
            symbol = currency.trim() + " ";
        }
        return v.startsWith("-") ? "-" + symbol + v.substring(1) : symbol + v;
    }
}
