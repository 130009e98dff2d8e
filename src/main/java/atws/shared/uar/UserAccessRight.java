package atws.shared.uar;

import text.StringUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import utils.UrlParams;

/**
 * Reflects rights which we are interested to know whether user has or not.
 */
public enum UserAccessRight {
    TRADE_CONFIRMATIONS, FINANCIAL_HISTORY, FINANCIAL_OUTBOUND, FINANCIAL_INBOUND,
    POSITION_TRANSFERS, ACTIVITY_STATEMENTS, TAX_FORMS, PORTFOLIOANALYST,
    DATA_PERM, TRADE_PERM,
    CLOSURE, TRADING_RESTRICTIONS, ADVISOR_QUALIFICATIONS,
    PRINT_ACCOUNT_DETAILS, ACCOUNT_ALIASES, BASE_CURRENCY, PRICING_STRUCTURE,
    AUDIT_TRAIL, SOFT_DOLLARS, COMPLIANCE_OFFICER, ACCOUNT_DETAILS, W_9("W-9"),
    FINANCIAL_INFO, TAX_BASIS_DECLARATION, MESSAGE_CENTER,

    TWS
    ;

    /**
     * Key used in URL parameters and by getByKey. It is the constant name for every value except
     * W_9, whose key is "W-9".
     */
    private final String m_key;

    public static final Set<UserAccessRight> ACCOUNT_MANAGEMENT_PERMISSIONS = new HashSet<>(Arrays.asList(CLOSURE, TRADING_RESTRICTIONS, ADVISOR_QUALIFICATIONS,
            PRINT_ACCOUNT_DETAILS, ACCOUNT_ALIASES, BASE_CURRENCY, PRICING_STRUCTURE, AUDIT_TRAIL, SOFT_DOLLARS, COMPLIANCE_OFFICER,
            ACCOUNT_DETAILS, W_9, FINANCIAL_INFO, TAX_BASIS_DECLARATION, MESSAGE_CENTER));

    UserAccessRight() {
        m_key = name();
    }

    UserAccessRight(String value) {
        m_key = value;
    }

    /**
     * Creates a copy of {@code urlString} parameter, add it a bunch of "rightCode=UAR_code" parameters to it,
     * where each parameter corresponds to one of the UserAccessRight items.
     * Each UserAccessRight value will occur once.
     * Returns modified URL string.
     */
    public static String addUARCodesAsParamsToURL(String urlString) {
        final StringBuilder result = new StringBuilder(urlString);
        // values() runs in declaration order, so the URL gets one "rightCode" parameter per
        // constant, TWS included, in that order.
        for (UserAccessRight uar : UserAccessRight.values()) {
            UrlParams.appendParam(result, "rightCode", uar.key());
        }
        return result.toString();
    }

    /**
     * Matches on key(), not name(), so "W-9" finds W_9 but "W_9" does not. Returns null when no
     * key matches.
     */
    public static UserAccessRight getByKey(String id) {
        for (UserAccessRight uar : UserAccessRight.values()) {
            if (StringUtils.isEqual(id, uar.key())) {
                return uar;
            }
        }
        return null;
    }

    public String key() {
        return m_key;
    }
}
