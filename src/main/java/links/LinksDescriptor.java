/*
 * Describes individual links, each tying a link id string to a LinkType group and, for most of
 * them, a UserAccessRight. When the class is initialized, a static block indexes every constant
 * twice: by id for getByLinkKey, and by type, in declaration order, for getByLinkType.
 * LinkType.isUarApplicable reads the by-type index to decide whether a category has any links
 * gated by an access right.
 */
package links;

import atws.shared.uar.UserAccessRight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Some ids repeat across groups: VIEW_TRANS_HISTORY, RM_STATEMENTS, RM_TRADE_CONFIRMATIONS and
 * RM_TAX_FORMS each appear under both TRANSFERS or ACCOUNT_MANAGEMENT_NEW and STATEMENTS_AND_TAX.
 * FUND_DEPOSIT and FUND_WITHDRAW reuse their LinkType code as their id.
 */
public enum LinksDescriptor {
    // Transfers
    TRADE_REPORTS(LinkType.TRANSFERS, "RM_TRADE_CONFIRMATIONS", UserAccessRight.TRADE_CONFIRMATIONS), TRANSACTION_HISTORY(LinkType.TRANSFERS, "VIEW_TRANS_HISTORY", UserAccessRight.FINANCIAL_HISTORY), BILL_PAY(
            LinkType.TRANSFERS, "BILL_PAY", UserAccessRight.FINANCIAL_OUTBOUND), TRANSFER_FUNDS_DEPOSIT(LinkType.TRANSFERS, "TransferFunds_DEPOSIT",
                    UserAccessRight.FINANCIAL_INBOUND), TRANSFER_FUNDS_WITHDRAWAL(LinkType.TRANSFERS, "TransferFunds_WITHDRAWAL",
                            UserAccessRight.FINANCIAL_OUTBOUND), TRANSFER_POSITIONS(LinkType.TRANSFERS, "POSITION_MGMT",
                                    UserAccessRight.POSITION_TRANSFERS), CRYPTO_TRANSFERS(LinkType.TRANSFERS, "TransferFunds_CRYPTO",
                                            UserAccessRight.POSITION_TRANSFERS),

    // Account Management
    ACTIVITY_STATEMENTS(LinkType.ACCOUNT_MANAGEMENT_NEW, "RM_STATEMENTS", UserAccessRight.ACTIVITY_STATEMENTS), TAX_FORMS(
            LinkType.ACCOUNT_MANAGEMENT_NEW, "RM_TAX_FORMS", UserAccessRight.TAX_FORMS), PORTFOLIO_ANALYST(LinkType.ACCOUNT_MANAGEMENT_NEW,
                    "RM_PORTFOLIO_ANALYST_PDF_REPORTS", UserAccessRight.PORTFOLIOANALYST), MESSAGE_CENTER(LinkType.ACCOUNT_MANAGEMENT_NEW,
                            "CS_WEB_TICKET", UserAccessRight.MESSAGE_CENTER), MARKET_DATA_PERMISSIONS(LinkType.ACCOUNT_MANAGEMENT_NEW,
                                    "TA_MARKET_DATA", UserAccessRight.DATA_PERM), TRADING_PERMISSIONS(LinkType.ACCOUNT_MANAGEMENT_NEW,
                                            "TA_TRADE_PERM_BETA", UserAccessRight.TRADE_PERM), CLOSE_ACCOUNT(LinkType.ACCOUNT_MANAGEMENT_NEW,
                                                    "CLOSE_ACCOUNT", UserAccessRight.CLOSURE), IPO_SUBSCRIPTION(LinkType.ACCOUNT_MANAGEMENT_NEW,
                                                            "IpoSubscription", UserAccessRight.TWS),

    // Statements & Tax
    STATEMENTS_AND_TAX(LinkType.STATEMENTS_AND_TAX, "STATEMENTS_AND_TAX"), TRANSACTION_HISTORY_NEW(LinkType.STATEMENTS_AND_TAX,
            "VIEW_TRANS_HISTORY", UserAccessRight.FINANCIAL_HISTORY), ACTIVITY_STATEMENTS_NEW(LinkType.STATEMENTS_AND_TAX, "RM_STATEMENTS",
                    UserAccessRight.ACTIVITY_STATEMENTS), TRADE_REPORTS_NEW(LinkType.STATEMENTS_AND_TAX, "RM_TRADE_CONFIRMATIONS",
                            UserAccessRight.TRADE_CONFIRMATIONS), TAX_FORMS_NEW(LinkType.STATEMENTS_AND_TAX, "RM_TAX_FORMS",
                                    UserAccessRight.TAX_FORMS),

    // About
    GETTING_STARTED_FAQ(LinkType.ABOUT_NEW, "Getting Started FAQ"), INTRO_VIDEO(LinkType.ABOUT_NEW, "Android Intro Video"),

    // Account Deposit
    FUND_DEPOSIT(LinkType.ACCOUNT_DEPOSIT, LinkType.ACCOUNT_DEPOSIT.linkType(), UserAccessRight.FINANCIAL_INBOUND),

    // Account Withdraw
    FUND_WITHDRAW(LinkType.ACCOUNT_WITHDRAW, LinkType.ACCOUNT_WITHDRAW.linkType(), UserAccessRight.FINANCIAL_OUTBOUND);

    /**
     * Leaves the access right null, so isUarApplicable is false for these links:
     * STATEMENTS_AND_TAX, GETTING_STARTED_FAQ and INTRO_VIDEO.
     */
    LinksDescriptor(LinkType linkType, String linkId) {
        this(linkType, linkId, null);
    }

    LinksDescriptor(LinkType linkType, String linkId, UserAccessRight uar) {
        m_linkType = linkType;
        m_linkId = linkId;
        m_uarKey = uar;
    }

    /**
     * Returns null for an unknown id. For a repeated id the later-declared constant wins, because
     * it was put into the map last: getByLinkKey("RM_STATEMENTS") yields ACTIVITY_STATEMENTS_NEW,
     * not ACTIVITY_STATEMENTS.
     */
    public static LinksDescriptor getByLinkKey(String linkKey) {
        return s_mapByLinkKey.get(linkKey);
    }

    /**
     * Returns the list instance held in the map itself, so any change a caller makes to it alters
     * later lookups. A type with no descriptors gets null, not an empty list.
     */
    public static List<LinksDescriptor> getByLinkType(LinkType linkType) {
        return s_mapByLinkType.get(linkType);
    }

    public boolean isUarApplicable() {
        return m_uarKey != null;
    }

    public String linkId() {
        return m_linkId;
    }

    public LinkType linkType() {
        return m_linkType;
    }

    public UserAccessRight uar() {
        return m_uarKey;
    }

    private static final Map<String, LinksDescriptor> s_mapByLinkKey = new HashMap<>();
    private static final Map<LinkType, List<LinksDescriptor>> s_mapByLinkType = new HashMap<>();

    static {
        // Enum constants are created before any other static initializer runs, and static
        // initializers then run in textual order. That is why this block can see both maps already
        // built and every constant already constructed.
        for (LinksDescriptor link : values()) {
            s_mapByLinkKey.put(link.m_linkId, link);
            // The list for a type is created on that type's first descriptor and then grows in
            // declaration order. For example, TRANSFERS starts with TRADE_REPORTS,
            // TRANSACTION_HISTORY and BILL_PAY.
            List<LinksDescriptor> list = s_mapByLinkType.computeIfAbsent(link.m_linkType, k -> new ArrayList<>());
            list.add(link);
        }
    }

    private final LinkType m_linkType;
    private final String m_linkId;
    /**
     * Null when the two-argument constructor was used.
     */
    private final UserAccessRight m_uarKey;
}
