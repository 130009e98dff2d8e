/*
 * Immutable key made of symbol, price and currency. Symbol and currency compare as strings, with
 * null treated as empty, and price compares numerically. hashCode uses only symbol and currency,
 * so keys that are equal also hash equally.
 */
package atws.shared.activity.orders;

import text.StringUtils;

public class SymbolPriceKey {

    public final String symbol;
    public final String price;
    public final String currency;

    public SymbolPriceKey(String symbol, String price, String currency) {
        this.symbol = symbol;
        this.price = price;
        this.currency = currency;
    }

    /**
     * Two non-empty strings are parsed as doubles, so "1.50" equals "1.5", and a string that does
     * not parse gives false. Two empty or null strings are equal, while one empty and one
     * non-empty are not. "NaN" never equals itself, because NaN == NaN is false.
     */
    public final boolean numericEquals(String a, String b) {
        if (StringUtils.isNotEmpty(a) && StringUtils.isNotEmpty(b)) {
            try {
                return Double.parseDouble(a) == Double.parseDouble(b);
            } catch (NumberFormatException nfe) {
                return false;
            }
        } else
            return StringUtils.isEmpty(a) && StringUtils.isEmpty(b);
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getSymbol() {
        return symbol;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SymbolPriceKey
                && StringUtils.nullToEmpty(symbol).equals(StringUtils.nullToEmpty(((SymbolPriceKey) o).getSymbol()))
                && StringUtils.nullToEmpty(currency).equals(StringUtils.nullToEmpty(((SymbolPriceKey) o).getCurrency()))
                && numericEquals(price, ((SymbolPriceKey) o).getPrice());
    }

    @Override
    public int hashCode() {
        // Price is left out, since numerically equal prices may differ as strings.
        return 31 * StringUtils.nullToEmpty(symbol).hashCode() + StringUtils.nullToEmpty(currency).hashCode();
    }
}
