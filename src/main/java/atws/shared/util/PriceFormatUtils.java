package atws.shared.util;

import java.text.DecimalFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * An amount with its currency as a compact label (e.g. a strike "$150" or "150 CHF"): the currency's symbol in front
 * when it has one of its own, else its code after the amount.
 */
public final class PriceFormatUtils {
    private static final DecimalFormat AMOUNT = new DecimalFormat("#,##0.####");

    private PriceFormatUtils() {
    }

    public static String formatAmount(double amount, String currency) {
        String text;
        synchronized (AMOUNT) {
            text = AMOUNT.format(amount);
        }
        return formatAmount(text, currency);
    }

    public static String formatAmount(String amount, String currency) {
        String value = amount == null ? "" : amount;
        if (currency == null || currency.isEmpty()) {
            return value;
        }
        String symbol;
        try {
            symbol = Currency.getInstance(currency.toUpperCase(Locale.US)).getSymbol(Locale.US);
        } catch (IllegalArgumentException e) {
            symbol = null;
        }
        return symbol != null && !symbol.equalsIgnoreCase(currency) ? symbol + value : value + " " + currency;
    }
}
