package app.contracts;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The kind of a derivative section of a contract search, named by the code that the search
 * answer carries in the symbol of a bag (combination) entry: option chains, futures option
 * chains, the combination builders and the filters for expired and non-standard contracts.
 */
public final class DerivativeType {

    private static final Map<String, DerivativeType> BY_CODE = new LinkedHashMap<String, DerivativeType>();

    public static final DerivativeType OPT = new DerivativeType("OPT", "Options", "Opt");
    public static final DerivativeType FOP = new DerivativeType("FOP", "Futures Options", "FOP");
    public static final DerivativeType FUT = new DerivativeType("FUT", "Futures Spreads", "Spreads");
    public static final DerivativeType COMBO_BUILDER = new DerivativeType("COMBO", "Combination Builder", "Combo");
    public static final DerivativeType COMBO_STRATEGY = new DerivativeType("STRATEGY", "Strategy Builder", "Strategy");
    public static final DerivativeType EXPIRED = new DerivativeType("EXPIRED", "Expired", null);
    public static final DerivativeType STANDARD = new DerivativeType("STANDARD", "Standard", null);
    public static final DerivativeType NON_STANDARD = new DerivativeType("NON_STANDARD", "Non-Standard", null);
    /** Any code that is none of the above: shown under its own code. */
    public static final DerivativeType UNKNOWN = new DerivativeType("", "", null);

    private final String m_code;
    private final String m_name;
    private final String m_shortName;

    private DerivativeType(String code, String name, String shortName) {
        this(code, name, shortName, code.length() > 0);
    }

    private DerivativeType(String code, String name, String shortName, boolean register) {
        m_code = code;
        m_name = name;
        m_shortName = shortName;
        if (register) {
            BY_CODE.put(code, this);
        }
    }

    /** The type of the code; a code that is no known type gives a type named by the code itself. */
    public static DerivativeType fromCode(String code) {
        if (code == null || code.length() == 0) {
            return UNKNOWN;
        }
        DerivativeType type = BY_CODE.get(code.trim().toUpperCase());
        return type != null ? type : new DerivativeType(code.trim(), code.trim(), null, false);
    }

    public static DerivativeType parse(String code) {
        return fromCode(code);
    }

    /** The root of a derivative's symbol: its first word ("ES" of "ES MAR 24", "AAPL" of "AAPL 240119C150"). */
    public static String rootSymbol(String symbol) {
        if (symbol == null) {
            return "";
        }
        String trimmed = symbol.trim();
        int space = trimmed.indexOf(' ');
        return space < 0 ? trimmed : trimmed.substring(0, space);
    }

    /** The futures spreads of a search answer. */
    public boolean isCalteLor() {
        return equals(FUT);
    }

    public boolean isFuturesOptions() {
        return equals(FOP);
    }

    public String getCode() {
        return m_code;
    }

    public String getName() {
        return m_name;
    }

    /** The short name to show, null where the type has only its name. */
    public String getShortName() {
        return m_shortName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DerivativeType && ((DerivativeType) o).m_code.equals(m_code);
    }

    @Override
    public int hashCode() {
        return m_code.hashCode();
    }

    @Override
    public String toString() {
        return m_code;
    }
}
