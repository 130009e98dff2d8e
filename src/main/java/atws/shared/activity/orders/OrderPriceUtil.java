package atws.shared.activity.orders;

import java.text.DecimalFormat;
import java.util.Currency;
import java.util.Locale;

import app.contracts.SecType;

import atws.shared.orders.OrderStatus;

import control.PriceRule;

import account.Account;
import orders.OrderRule;
import orders.OrderRulesResponse;

import text.StringUtils;

/**
 * Price and amount rules of the order entry: parsing and formatting prices with the order's price rule, currency
 * symbols, tick rounding and quantity steps.
 */
public final class OrderPriceUtil {
    private static final DecimalFormat AMOUNT_FORMAT = new DecimalFormat("#,##0.##");

    private OrderPriceUtil() {
    }

    /** The price code asks for the precise format of the contract's prices ('F'ractional or 'S'caled). */
    public static boolean isFOrSCharacter(char priceCode, SecType secType) {
        char c = Character.toUpperCase(priceCode);
        return c == 'F' || c == 'S';
    }

    /** The currency's symbol (e.g. "$" for USD), or null for an unknown currency. */
    public static String getCurrencySymbol(String currency) {
        if (!isCurrencyCodeValid(currency)) {
            return null;
        }
        return Currency.getInstance(currency.trim().toUpperCase(Locale.US)).getSymbol(Locale.US);
    }

    /** An ISO 4217 currency code (e.g. "USD"). */
    public static boolean isCurrencyCodeValid(String currency) {
        if (currency == null || currency.trim().length() != 3) {
            return false;
        }
        try {
            Currency.getInstance(currency.trim().toUpperCase(Locale.US));
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The price with its currency: "$12.50" where the currency has a symbol (and the symbol is wanted), else
     * "12.50 CHF"; then the suffix.
     */
    public static String formatPriceWithCurrency(String price, boolean useSymbol, String currency, String suffix) {
        String symbol = useSymbol ? getCurrencySymbol(currency) : null;
        String s = symbol != null && !symbol.equalsIgnoreCase(currency) ? symbol + price : price + " " + StringUtils.notNull(currency);
        return suffix == null ? s : s + suffix;
    }

    /** The price as the rule shows it (fractions, decimals); a plain number without a rule. */
    public static String getPriceString(double value, PriceRule rule, boolean showCommas) {
        if (rule == null) {
            return formatAmount(value);
        }
        return rule.toPriceValue(value).formatValue(showCommas);
    }

    /** The text as a price by the rules' price rule; null when it is no price. */
    public static Double parsePrice(String text, OrderRulesResponse rules) {
        PriceRule rule = rules == null ? null : rules.getPriceRules();
        if (rule != null) {
            return rule.parseBoxed(text);
        }
        try {
            return Double.valueOf(text.trim().replace(",", ""));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A value that is set: not null and not the "unset" maximum. */
    public static boolean isNotMaxValue(Double value) {
        return value != null && !PriceRule.isMaxSentinel(value) && value != Double.MAX_VALUE;
    }

    public static boolean isNullOrEmpty(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }

    /** A quantity that can be ordered: set and above zero. */
    /**
     * Whether a fraction of a unit may be ordered: always for a fractional security type (crypto); else the rules
     * allow fractions, the account trades them (a single account, no allocation) and the order type takes a
     * fractional quantity.
     */
    public static boolean isFractionalAllowed(OrderRulesResponse rules, Account account, OrderRule rule, SecType secType) {
        if (SecType.isFractionalType(secType)) {
            return true;
        }
        return rules != null && rules.allowsFractions
                && (account == null || account.supportsFractional())
                && (rule == null || rule.usesFractionalQuantity());
    }

    /** Whether the quantity of an order of the side and security type may have decimals: fractional types' may. */
    public static boolean allowsFractions(Character side, SecType secType) {
        return SecType.isFractionalType(secType);
    }

    /** The same as allowsFractions. */
    public static boolean allowsDecimalInput(char side, SecType secType) {
        return allowsFractions(side, secType);
    }

    public static boolean isValidQuantity(Double quantity) {
        return isNotMaxValue(quantity) && quantity > 0;
    }

    /** An order of the status may still be cancelled (or modified). */
    public static boolean canCancelOrder(Object status) {
        return OrderStatus.cancellationAllowed(status);
    }

    /** The amount with up to two decimals and grouping, e.g. "1,234.5". */
    public static String formatAmount(double value) {
        synchronized (AMOUNT_FORMAT) {
            return AMOUNT_FORMAT.format(value);
        }
    }

    /** The amount as the rule formats prices; a plain amount without a rule. */
    public static String formatAmount(double value, PriceRule rule) {
        return getPriceString(value, rule, true);
    }

    /** The amount with a prefix (a currency symbol) when one is given. */
    public static String formatAmountWithPrefix(double value, PriceRule rule, String prefix) {
        String amount = formatAmount(value, rule);
        return StringUtils.isEmpty(prefix) ? amount : prefix + amount;
    }

    /** An unset amount shows empty where empty is allowed, else as the rule's "none" text. */
    public static String formatOptionalAmount(Double value, PriceRule rule, boolean emptyAllowed) {
        if (!isNotMaxValue(value)) {
            return emptyAllowed ? "" : PriceRule.NONE_TEXT;
        }
        return formatAmount(value, rule);
    }

    /** The amount on the tick grid: the tick below, or the tick above when {@code up}. */
    public static double roundToTickSize(double amount, double tickSize, boolean up) {
        if (tickSize <= 0) {
            return amount;
        }
        double ticks = amount / tickSize;
        double rounded = (up ? Math.ceil(ticks - 1e-9) : Math.floor(ticks + 1e-9)) * tickSize;
        return new java.math.BigDecimal(rounded).setScale(10, java.math.RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * The next value a step up or down from the current one, on the step grid (7 up by 5 gives 10, down gives 5);
     * never below zero. An unset value starts from zero.
     */
    public static Double nextValue(Double current, double step, boolean increment) {
        double v = isNotMaxValue(current) ? current : 0;
        if (step <= 0) {
            return v;
        }
        double ticks = v / step;
        double next = increment ? (Math.floor(ticks + 1e-9) + 1) * step : (Math.ceil(ticks - 1e-9) - 1) * step;
        next = new java.math.BigDecimal(next).setScale(10, java.math.RoundingMode.HALF_UP).doubleValue();
        return Math.max(0, next);
    }

    /** The JSON text for the log, with the values of account and user fields masked. */
    public static String obfuscateJsonForLog(String json) {
        if (json == null) {
            return null;
        }
        return json.replaceAll("(\"(?:acct|account|accountId|user|userName)\"\\s*:\\s*\")[^\"]*\"", "$1***\"");
    }
}
