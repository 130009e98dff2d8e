package app.marketdata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * An immutable set of market data field codes (or other request flags), in the order in which
 * they were added. On the wire the codes travel as a comma separated list, or as a bit mask where
 * the message wants one number (bit n set for code n).
 */
public final class MarketDataFlags {

    private static final String SEPARATOR = ",";
    /** The code that asks the backend to stop a subscription. */
    private static final String UNSUBSCRIBE_CODE = "U";

    public static final MarketDataFlags EMPTY = new MarketDataFlags(Collections.emptyList());
    public static final MarketDataFlags NONE = EMPTY;
    /** The fields that every market data request asks for. */
    public static final MarketDataFlags DEFAULT = new MarketDataFlags(MarketDataField.FIELD_LIST_0);
    public static final MarketDataFlags UNSUBSCRIBE = new MarketDataFlags(Collections.singletonList(UNSUBSCRIBE_CODE));

    private final List<Object> m_values;

    private MarketDataFlags(Collection values) {
        List<Object> list = new ArrayList<Object>();
        if (values != null) {
            for (Object value : new LinkedHashSet<Object>(values)) {
                if (value != null) {
                    list.add(value);
                }
            }
        }
        m_values = Collections.unmodifiableList(list);
    }

    // ---------- building

    public static MarketDataFlags of(Collection values) {
        return new MarketDataFlags(values);
    }

    public static MarketDataFlags of(IntFlags flags) {
        return new MarketDataFlags(flags != null ? flags.getValues() : null);
    }

    public static MarketDataFlags fromList(List values) {
        return of(values);
    }

    public static MarketDataFlags fromFields(List fields) {
        return of(fields);
    }

    public static MarketDataFlags fromTypes(List types) {
        return of(types);
    }

    public static MarketDataFlags createFromBits(List bits) {
        return of(bits);
    }

    public static MarketDataFlags from(IntFlags flags) {
        return of(flags);
    }

    public static MarketDataFlags fromTradeType(IntFlags tradeType) {
        return of(tradeType);
    }

    /** The flags of a request: the default fields and the given ones after them. */
    public static MarketDataFlags forRequest(MarketDataFlags flags) {
        List<Object> values = new ArrayList<Object>(DEFAULT.m_values);
        if (flags != null) {
            values.addAll(flags.m_values);
        }
        return new MarketDataFlags(values);
    }

    public static MarketDataFlags requestFlags(MarketDataFlags flags) {
        return forRequest(flags);
    }

    // ---------- reading

    public static boolean hasFlags(MarketDataFlags flags) {
        return flags != null && !flags.m_values.isEmpty();
    }

    /** "1,2,87": the codes in their order. */
    public static String getFlags(MarketDataFlags flags) {
        if (flags == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (Object value : flags.m_values) {
            if (text.length() > 0) {
                text.append(SEPARATOR);
            }
            text.append(value);
        }
        return text.toString();
    }

    public static String encode(MarketDataFlags flags) {
        return getFlags(flags);
    }

    public static String toFieldString(MarketDataFlags flags) {
        return getFlags(flags);
    }

    public static String toWireString(MarketDataFlags flags) {
        return getFlags(flags);
    }

    /** The codes as one number: bit n is set for code n (codes 0 to 62; others are left out). */
    public static long toCodeValue(MarketDataFlags flags) {
        long mask = 0L;
        if (flags != null) {
            for (Object value : flags.m_values) {
                if (value instanceof Integer) {
                    int bit = ((Integer) value).intValue();
                    if (bit >= 0 && bit < 63) {
                        mask |= 1L << bit;
                    }
                }
            }
        }
        return mask;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MarketDataFlags && ((MarketDataFlags) o).m_values.equals(m_values);
    }

    @Override
    public int hashCode() {
        return m_values.hashCode();
    }

    @Override
    public String toString() {
        return getFlags(this);
    }
}
