package currency;

import java.util.Collection;

/** A currency of the user's account, named by its code ("USD", "EUR", ...). */
public class Currency2 {
    private final String m_code;

    public Currency2(String code) {
        m_code = code;
    }

    /** The one of the given code among the currencies; null when none has it. */
    public static Currency2 findByCode(String code, Collection<Currency2> currencies) {
        if (code == null || currencies == null) {
            return null;
        }
        for (Currency2 currency : currencies) {
            if (currency != null && code.equalsIgnoreCase(currency.m_code)) {
                return currency;
            }
        }
        return null;
    }

    public String currencyCode() {
        return m_code;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Currency2 && String.valueOf(m_code).equals(String.valueOf(((Currency2) o).m_code));
    }

    @Override
    public int hashCode() {
        return String.valueOf(m_code).hashCode();
    }

    @Override
    public String toString() {
        return m_code;
    }
}
