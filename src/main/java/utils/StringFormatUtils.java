package utils;

/**
 * Formats contract names.
 */
public class StringFormatUtils {

    /** The local symbol, after the trading class when that differs: "ES" and "ESZ4" give "ES ESZ4". */
    public static String formatLocalSymbol(String tradingClass, String localSymbol) {
        if (text.StringUtils.isEmpty(tradingClass) || tradingClass.equals(localSymbol)) {
            return localSymbol;
        }
        if (text.StringUtils.isEmpty(localSymbol)) {
            return tradingClass;
        }
        return tradingClass + " " + localSymbol;
    }

    public static String concatAll(Object... parts) {
        return text.StringUtils.concat(parts);
    }
}
