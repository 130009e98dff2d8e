/*
 * Defines the fixed set of order type tokens, each with a kind, a name, a display name, a code and
 * a visibility flag, plus lookups and category tests over them. Lookups scan ALL_TYPES in listed
 * order and return EMPTY instead of null when nothing matches. Some tests compare against
 * particular constants by identity; others check membership in the priced, limit-like and
 * stop-like lists, which goes through equals and so compares codes. wrapAlgos turns algo
 * configuration entries into extra tokens of the algo kind, each wrapped in an order rule.
 */
package orders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import strings.AppStrings;
import text.StringUtils;

public class OrderTypeToken {
    /**
     * EMPTY is what the lookups return on no match, and isEmptyType compares codes against it.
     */
    public final static OrderTypeToken EMPTY = new OrderTypeToken("", "", true);
    /**
     * The three-string constructor takes a localized name, a short display name and the code, so
     * LIMIT displays "LMT" but has the code "LIMIT".
     */
    public final static OrderTypeToken LIMIT = new OrderTypeToken(AppStrings.get(AppStrings.LIMIT), "LMT", "LIMIT");
    public final static OrderTypeToken MARKET = new OrderTypeToken(AppStrings.get(AppStrings.MARKET), "MKT", "MARKET");
    public final static OrderTypeToken RELATIVE = new OrderTypeToken(AppStrings.get(AppStrings.RELATIVE), "REL", "RELATIVE");
    public final static OrderTypeToken STOP = new OrderTypeToken(AppStrings.get(AppStrings.STOP), "STP", "STOP");
    public final static OrderTypeToken STOP_LIMIT = new OrderTypeToken(AppStrings.get(AppStrings.STOP_LIMIT), "STP LMT", "STOP_LIMIT");
    public final static OrderTypeToken TRAILING_STOP = new OrderTypeToken(AppStrings.get(AppStrings.TRAILING_STOP), "TRAIL", "TRAILING_STOP");
    public final static OrderTypeToken TRAILING_STOP_LIMIT = new OrderTypeToken(AppStrings.get(AppStrings.TRAILING_STOP_LIMIT), "TRAIL LIMIT", "TRAILING_STOP_LIMIT");
    public final static OrderTypeToken MIDPRICE = new OrderTypeToken(AppStrings.get(AppStrings.MIDPRICE), "MIDPRICE", "MIDPRICE");
    /**
     * No display name is given here, so it falls back to the code: PEG_MARKET displays "PEGMKT";
     * these tokens are marked not visible.
     */
    public final static OrderTypeToken PEG_MARKET = new OrderTypeToken("PegMkt", "PEGMKT", false);
    public final static OrderTypeToken PEG_MIDPOINT = new OrderTypeToken("PegMidpoint", "PEGMID", false);
    public final static OrderTypeToken VWAP = new OrderTypeToken("Vwap", "VWAP", false);
    public final static OrderTypeToken QUOTE = new OrderTypeToken("Quote", "QUOTE", false);
    public final static OrderTypeToken MARKET_ON_CLOSE = new OrderTypeToken(AppStrings.get(AppStrings.MARKET_ON_CLOSE), "MOC", "MARKETONCLOSE");
    public final static OrderTypeToken LIMIT_ON_CLOSE = new OrderTypeToken(AppStrings.get(AppStrings.LIMIT_ON_CLOSE), "LOC", "LIMITONCLOSE");
    public final static OrderTypeToken FIX_PEG = new OrderTypeToken("FIXPeg", "FIX_PEG", false);
    public final static OrderTypeToken RELATIVE_TO_STOCK = new OrderTypeToken("RelativeToStock", "RELATIVE_TO_STOCK", false);
    public final static OrderTypeToken MARKET_TO_LIMIT = new OrderTypeToken("Market To Limit", "MARKET_TO_LIMIT", false);
    public final static OrderTypeToken BOX_TOP = new OrderTypeToken("BoxTop", "BOX_TOP", false);
    public final static OrderTypeToken MKT_PROTECT = new OrderTypeToken(AppStrings.get(AppStrings.MKT_PROTECT), "MKT PRT", "MKT_PROTECT");
    public final static OrderTypeToken STP_PROTECT = new OrderTypeToken(AppStrings.get(AppStrings.STP_PROTECT), "STP PRT", "STPPRT");
    public final static OrderTypeToken ALERT = new OrderTypeToken("Alert", "ALERT", false);
    /**
     * Built with kind, name and code only, so the display name falls back to the code "MIT".
     */
    public final static OrderTypeToken MIT = new OrderTypeToken(TokenType.OrderType, AppStrings.get(AppStrings.MIT), "MIT");
    public final static OrderTypeToken LIT = new OrderTypeToken(TokenType.OrderType, AppStrings.get(AppStrings.LIT), "LIT");
    public final static OrderTypeToken VOLATILITY = new OrderTypeToken("Volatility", "VOLATILITY", false);
    public final static OrderTypeToken AUTO = new OrderTypeToken("Auto", "AUTO", false);
    public final static OrderTypeToken TRAILING_MIT = new OrderTypeToken("Trailing MIT", "TRAILING_MIT", false);
    public final static OrderTypeToken TRAILING_LIT = new OrderTypeToken("Trailing LIT", "TRAILING_LIT", false);
    /**
     * FakeType tokens are visible entries of their own kind.
     */
    public final static OrderTypeToken IBOT = new OrderTypeToken(TokenType.FakeType, "IBot", "IBOT");
    public final static OrderTypeToken EDIT_PRESET = new OrderTypeToken(TokenType.FakeType, "Edit Preset", "EDIT_PRESET");
    public final static OrderTypeToken FAKE_BASIC_ALGO_SWITCH = new OrderTypeToken(TokenType.FakeType, "FAKE_BASIC_ALGO_SWITCH", "FAKE_BASIC_ALGO_SWITCH");

    // The same tokens under their order type codes, as the order screens name them.
    public final static OrderTypeToken LMT = LIMIT;
    public final static OrderTypeToken MKT = MARKET;
    public final static OrderTypeToken REL = RELATIVE;
    public final static OrderTypeToken STP = STOP;
    public final static OrderTypeToken STP_LMT = STOP_LIMIT;
    public final static OrderTypeToken TRAIL = TRAILING_STOP;
    public final static OrderTypeToken TRAIL_LIMIT = TRAILING_STOP_LIMIT;
    public final static OrderTypeToken LOC = LIMIT_ON_CLOSE;
    /** The order type whose price is derived from the quote and the relative offset. */
    public final static OrderTypeToken DERIVED_PRICE = RELATIVE;
    /** The order type whose price reacts to the market (the relative order): the chart trader draws no line for it while it is inactive. */
    public final static OrderTypeToken reactive = RELATIVE;
    /**
     * Holds every named token except EMPTY and the aliases; when two tokens match a lookup, the
     * one listed first wins.
     */
    public static final OrderTypeToken[] ALL_TYPES = new OrderTypeToken[]{
            LIMIT, MARKET, RELATIVE, STOP, STOP_LIMIT, TRAILING_STOP,
            MIDPRICE, PEG_MARKET, PEG_MIDPOINT, VWAP, QUOTE, MARKET_ON_CLOSE, LIMIT_ON_CLOSE,
            TRAILING_STOP_LIMIT, FIX_PEG, RELATIVE_TO_STOCK, MARKET_TO_LIMIT, BOX_TOP, MKT_PROTECT, ALERT, MIT,
            LIT, VOLATILITY, AUTO, TRAILING_MIT, TRAILING_LIT, STP_PROTECT, IBOT, EDIT_PRESET, FAKE_BASIC_ALGO_SWITCH,
    };

    public final TokenType type;
    public final String name;
    public final String displayName;
    /**
     * The code is the token's identity: equals, getId and getKey all use it.
     */
    public final String code;
    public final boolean visible;


    /**
     * These lists are built after the constants in class initialization order, so they hold the
     * real tokens; moving them above the constants would fill them with nulls.
     */
    public static final List PRICED_TYPES = new ArrayList(Arrays.asList(LIMIT, MARKET, STOP_LIMIT, RELATIVE, LIT, TRAILING_STOP_LIMIT, TRAILING_MIT));
    public static final List LIMIT_LIKE_TYPES = new ArrayList(Arrays.asList(LIMIT, LIMIT_ON_CLOSE, STOP_LIMIT, TRAILING_STOP_LIMIT, RELATIVE, LIT, TRAILING_LIT));
    public static final List STOP_LIKE_TYPES = new ArrayList(Arrays.asList(STOP, STOP_LIMIT, TRAILING_STOP, TRAILING_STOP_LIMIT, STP_PROTECT));

    /**
     * Matches the code exactly and case-sensitively, so findByCode("LIMIT") gives LIMIT while
     * findByCode("LMT") gives EMPTY; null also gives EMPTY. Tokens made by wrapAlgos are not in
     * ALL_TYPES and are never found.
     */
    public static OrderTypeToken findByCode(String code) {
        if (code != null) {
            for (OrderTypeToken type : ALL_TYPES) {
                if (type.getCode().equals(code)) {
                    return type;
                }
            }
        }
        return EMPTY;
    }

    public static OrderTypeToken fromCode(String code) {
        return findByCode(code);
    }

    /**
     * Compares the display name, not the name: findByName("LMT") gives LIMIT; a null or empty name
     * gives EMPTY.
     */
    public static OrderTypeToken findByName(String name) {
        if (StringUtils.isNotEmpty(name)) {
            for (OrderTypeToken type : ALL_TYPES) {
                if (type.getDisplayName().equals(name)) {
                    return type;
                }
            }
        }
        return EMPTY;
    }

    /**
     * Compares by identity and covers STOP, MIT and STP_PROTECT, which is a different set from
     * STOP_LIKE_TYPES.
     */
    public static boolean isStopType(OrderTypeToken type) {
        return type == STOP || type == MIT || type == STP_PROTECT;
    }

    /**
     * Null counts as empty, and so does any token whose code equals EMPTY's code.
     */
    public static boolean isEmptyType(OrderTypeToken type) {
        if (type == null) {
            return true;
        }
        return StringUtils.equals(type.getCode(), EMPTY.getCode());
    }

    /**
     * Identity test over the four trailing constants.
     */
    public static boolean isTrailingType(OrderTypeToken type) {
        return type == TRAILING_STOP || type == TRAILING_STOP_LIMIT || type == TRAILING_MIT || type == TRAILING_LIT;
    }

    public static boolean isRelativeToStock(OrderTypeToken type) {
        return type == RELATIVE_TO_STOCK;
    }

    /**
     * Each element must be an AlgoConfigResponse.Algo, or the cast throws ClassCastException. The
     * token takes the algo name as both name and display name and the algo id as code, is visible,
     * and always reports limit-like; the result holds order rules, not tokens.
     */
    public static Collection wrapAlgos(Collection algos) {
        List result = new ArrayList();
        for (Object algo1 : algos) {
            AlgoConfigResponse.Algo algo = (AlgoConfigResponse.Algo) algo1;
            OrderTypeToken token = new OrderTypeToken(OrderTypeToken.TokenType.IbAlgo, algo.getName(), algo.getName(), algo.getId(), true) {
                @Override
                public boolean isLimitLike() {
                    return true;
                }
            };
            result.add(OrderRule.of(token));
        }
        return result;
    }

    /**
     * Empty and null tokens are never priced; the rest are checked against PRICED_TYPES by code.
     */
    public static boolean isPriced(OrderTypeToken type) {
        if (isEmptyType(type)) {
            return false;
        }
        return PRICED_TYPES.contains(type);
    }

    /** The order type prices the order, so its value (quantity times price) can be estimated. */
    public static boolean supportsEstimate(OrderRule rule) {
        return rule != null && isPriced(rule.getToken());
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Requires the exact same class, so a token made by wrapAlgos never equals a plain token even
     * with the same code.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OrderTypeToken otherToken = (OrderTypeToken) o;
        return StringUtils.equals(code, otherToken.getCode());
    }

    /** The token's id in order requests: its code. */
    public String getId() {
        return getCode();
    }

    public String getCode() {
        return code;
    }

    /** Tokens are told apart by their code (see equals). */
    public String getKey() {
        return code;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * List membership uses equals, so any plain token with a listed code counts; algo tokens
     * override this and always return true.
     */
    public boolean isLimitLike() {
        return LIMIT_LIKE_TYPES.contains(this);
    }

    public boolean isStopLike() {
        return STOP_LIKE_TYPES.contains(this);
    }


    public OrderTypeToken(TokenType type, String name, String code) {
        this(type, name, null, code, true);
    }

    /**
     * A null or empty display name falls back to the code.
     */
    public OrderTypeToken(TokenType type, String name, String displayName, String code, boolean visible) {
        this.type = type;
        this.name = name;
        this.displayName = StringUtils.isNotEmpty(displayName) ? displayName : code;
        this.code = code;
        this.visible = visible;
    }

    public OrderTypeToken(String name, String shortName, String code) {
        this(TokenType.OrderType, name, shortName, code, true);
    }

    public OrderTypeToken(String name, String code, boolean visible) {
        this(TokenType.OrderType, name, null, code, visible);
    }

    public TokenType getType() {
        return type;
    }

    /**
     * The kind of a token: a real order type, a fake entry, or an algo built by wrapAlgos.
     */
    public enum TokenType {
        OrderType, FakeType, IbAlgo;

        public boolean isIbAlgo(){
            return this == IbAlgo;
        }
    }

    @Override
    public String toString() {
        return "OrderTypeToken[" + code + "]";
    }
}
