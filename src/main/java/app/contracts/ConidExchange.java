package app.contracts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A contract id with its exchange, in the encoded form "conid@EXCHANGE" that the messages carry
 * (for example "1234@ABC"). A combination carries its legs after the exchange, each leg as
 * "conid/ratio", separated by ';': "1234@SMART;111/1;222/-1". A bare conid has no exchange.
 */
public class ConidExchange {

    public static final ConidExchange EMPTY = new ConidExchange("");

    private static final char EXCHANGE_SEPARATOR = '@';
    private static final String LEG_SEPARATOR = ";";
    private static final char RATIO_SEPARATOR = '/';
    /** Exchange of the conids that only stand for a contract, with no exchange to route to. */
    private static final String DEFAULT_EXCHANGE = "SMART";
    /** Exchange name of contracts that are quoted on their primary exchange. */
    private static final String PRIMARY_EXCHANGE = "PRIMARY";
    /** Conid ids that are no real contract: no rules are shown and no data is requested for them. */
    private static final int MIN_VALID_CONID = 1;

    private static final String BAG_CODE = "BAG";
    private static final String FUTURES_OPTIONS_CODE = "FOP";
    /** The sec type codes that can stand in the place of the exchange. */
    private static final List<String> SEC_TYPE_CODES = Arrays.asList("STK", "FUT", "OPT", "IND", FUTURES_OPTIONS_CODE,
            "WAR", "CASH", BAG_CODE, "IOPT", "CFD", "CMDTY", "BOND", "BILL", "FIXED", "FUND", "PHYSS", "PHYSI", "FWD",
            "SLB", "CRYPTO", "EC");

    private final String m_encoded;
    private final int m_conid;
    private final String m_exchange;
    private final List<Leg> m_legs;
    /** The record's HOUSE_BOND mark on this contract; the encoded form does not carry it. */
    private volatile boolean m_flag;

    public ConidExchange(String encoded) {
        this(encoded, true);
    }

    /** A copy of the other conid and exchange (with its legs). */
    public ConidExchange(ConidExchange other) {
        this(other == null ? "" : other.encode(), true);
    }

    /**
     * @param parseLegs false keeps only the conid and the exchange, and drops the legs of a combination
     */
    public ConidExchange(String encoded, boolean parseLegs) {
        String text = encoded == null ? "" : encoded.trim();
        int legsStart = text.indexOf(LEG_SEPARATOR);
        String head = legsStart < 0 ? text : text.substring(0, legsStart);
        m_conid = parseConid(head);
        m_exchange = parseExchange(head);
        List<Leg> legs = new ArrayList<Leg>();
        if (parseLegs && legsStart >= 0) {
            for (String legText : text.substring(legsStart + 1).split(LEG_SEPARATOR)) {
                if (legText.length() > 0) {
                    legs.add(Leg.parse(legText, m_exchange));
                }
            }
        }
        m_legs = Collections.unmodifiableList(legs);
        m_encoded = parseLegs ? text : head;
    }

    public ConidExchange(int conid, String exchange) {
        this(Integer.toString(conid), exchange);
    }

    public ConidExchange(String conid, String exchange) {
        this(isEmptyText(exchange) ? conid : conid + EXCHANGE_SEPARATOR + exchange);
    }

    public ConidExchange(int conid) {
        this(Integer.toString(conid));
    }

    // ---------- parsing helpers on encoded strings

    /** The conid of an encoded "conid@exchange", 0 where it has none. */
    public static int parseConid(String encoded) {
        if (encoded == null) {
            return 0;
        }
        String text = encoded.trim();
        int end = text.length();
        int at = text.indexOf(EXCHANGE_SEPARATOR);
        if (at >= 0) {
            end = at;
        }
        int legs = text.indexOf(LEG_SEPARATOR);
        if (legs >= 0 && legs < end) {
            end = legs;
        }
        try {
            return Integer.parseInt(text.substring(0, end).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The exchange of an encoded "conid@exchange", null where it has none. */
    public static String parseExchange(String encoded) {
        if (encoded == null) {
            return null;
        }
        int at = encoded.indexOf(EXCHANGE_SEPARATOR);
        if (at < 0) {
            return null;
        }
        int end = encoded.indexOf(LEG_SEPARATOR, at);
        String exchange = (end < 0 ? encoded.substring(at + 1) : encoded.substring(at + 1, end)).trim();
        return exchange.length() == 0 ? null : exchange;
    }

    public static int extractId(String encoded) {
        return parseConid(encoded);
    }

    public static int conidOf(String encoded) {
        return parseConid(encoded);
    }

    /** The "conid@exchange" part of an encoded contract, without its legs. */
    public static String symbolOf(String encoded) {
        return encoded == null ? null : new ConidExchange(encoded, false).conidEx();
    }

    public static boolean isNullOrEmpty(ConidExchange conidExchange) {
        return conidExchange == null || conidExchange.isEmpty();
    }

    /** Contracts without a real conid get no rules. */
    public static boolean isExcluded(ConidExchange conidExchange) {
        return conidExchange == null || conidExchange.isInvalid();
    }

    private static boolean isEmptyText(String text) {
        return text == null || text.trim().length() == 0;
    }

    // ---------- the parts

    public int conid() {
        return m_conid;
    }

    public int getConid() {
        return m_conid;
    }

    public int code() {
        return m_conid;
    }

    public String getConidString() {
        return Integer.toString(m_conid);
    }

    public String getConidStr() {
        return getConidString();
    }

    public String exchange() {
        return m_exchange;
    }

    public String getExchange() {
        return m_exchange;
    }

    /** The exchange to show: a contract without an exchange routes through the default one. */
    public String getExchangeName() {
        return isEmptyText(m_exchange) ? DEFAULT_EXCHANGE : m_exchange;
    }

    /** "conid@exchange", without the legs. */
    public String conidEx() {
        return isEmptyText(m_exchange) ? getConidString() : getConidString() + EXCHANGE_SEPARATOR + m_exchange;
    }

    public String getConidEx() {
        return conidEx();
    }

    public String getConidex() {
        return conidEx();
    }

    /** The normalised "conid@exchange" text, without legs. */
    public String conIdExchange() {
        return conidEx();
    }

    /** The whole encoded form, legs included: the key of this contract in requests and maps. */
    public String encode() {
        return m_encoded;
    }

    public String getKey() {
        return m_encoded;
    }

    public String getCode() {
        return m_encoded;
    }

    public String getId() {
        return m_encoded;
    }

    public String asString() {
        return m_encoded;
    }

    public String getSymbol() {
        return m_encoded;
    }

    public String getName() {
        return m_encoded;
    }

    public String getDisplayName() {
        return m_encoded;
    }

    public boolean isEmpty() {
        return m_encoded.length() == 0;
    }

    public boolean isInvalid() {
        return m_conid < MIN_VALID_CONID && m_legs.isEmpty();
    }

    public boolean isValid() {
        return !isInvalid();
    }

    public boolean isCombo() {
        return !m_legs.isEmpty();
    }

    public boolean isComposite() {
        return isCombo();
    }

    /** A combination needs the leg columns of each component besides its own. */
    public boolean needsColumns() {
        return isCombo();
    }

    /** The contract is marked as a house bond (set by its record from its market data). */
    public boolean hasFlag() {
        return m_flag;
    }

    public void setFlag(boolean flag) {
        m_flag = flag;
    }

    public boolean isPrimaryExchange() {
        return PRIMARY_EXCHANGE.equalsIgnoreCase(m_exchange);
    }

    /** A contract without an exchange of its own: quoted and shown under its conid alone. */
    public boolean isSpecial() {
        return isEmptyText(m_exchange) && !isEmpty();
    }

    /** Combinations get their description formatted from their legs. */
    public boolean requiresDescriptionFormat() {
        return isCombo();
    }

    public boolean needsNameFormatting() {
        return isCombo();
    }

    /** Both stand for the same contract, whatever exchange they route to. */
    public boolean isRelatedTo(ConidExchange other) {
        return other != null && other.m_conid == m_conid && m_conid != 0;
    }

    /**
     * The sec type code this contract carries: a combination is a bag; a conid written as
     * "conid@secType" (as order conditions write it) carries that type; else null.
     */
    public String getSecType() {
        if (isCombo()) {
            return BAG_CODE;
        }
        return m_exchange != null && SEC_TYPE_CODES.contains(m_exchange) ? m_exchange : null;
    }

    public boolean isFutureOption() {
        return FUTURES_OPTIONS_CODE.equals(getSecType());
    }

    public List<Leg> getLegs() {
        return m_legs;
    }

    /** The leg of this combination on the other contract (same conid); null when none. */
    public Leg findLeg(ConidExchange contract) {
        if (m_legs != null && contract != null) {
            for (Leg leg : m_legs) {
                if (leg.contract().getConid() == contract.getConid()) {
                    return leg;
                }
            }
        }
        return null;
    }

    /** The contracts that make this one: each leg of a combination, or this contract alone. */
    public List<Component> getComponents() {
        List<Component> components = new ArrayList<Component>();
        if (m_legs.isEmpty()) {
            components.add(new Component(this, 1));
        } else {
            for (Leg leg : m_legs) {
                components.add(new Component(leg.contract(), leg.ratio()));
            }
        }
        return components;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConidExchange && ((ConidExchange) o).m_encoded.equals(m_encoded);
    }

    @Override
    public int hashCode() {
        return m_encoded.hashCode();
    }

    @Override
    public String toString() {
        return m_encoded;
    }

    /** One leg of a combination: its contract and its signed ratio (negative sells). */
    public static class Leg {
        private final ConidExchange m_contract;
        private final int m_ratio;

        public Leg(ConidExchange contract, int ratio) {
            m_contract = contract;
            m_ratio = ratio;
        }

        static Leg parse(String text, String exchange) {
            int slash = text.indexOf(RATIO_SEPARATOR);
            String conid = (slash < 0 ? text : text.substring(0, slash)).trim();
            int ratio = 1;
            if (slash >= 0) {
                try {
                    ratio = Integer.parseInt(text.substring(slash + 1).trim());
                } catch (NumberFormatException e) {
                    ratio = 1;
                }
            }
            return new Leg(new ConidExchange(conid, exchange), ratio);
        }

        public ConidExchange contract() {
            return m_contract;
        }

        public int ratio() {
            return m_ratio;
        }
    }

    /** A contract that takes part in another, with its ratio. */
    public static class Component {
        private final ConidExchange m_conidEx;
        private final int m_ratio;

        public Component(ConidExchange conidEx, int ratio) {
            m_conidEx = conidEx;
            m_ratio = ratio;
        }

        public ConidExchange getConidEx() {
            return m_conidEx;
        }

        public int getRatio() {
            return m_ratio;
        }
    }
}
