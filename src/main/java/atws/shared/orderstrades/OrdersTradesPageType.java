package atws.shared.orderstrades;

import android.app.Application;

import atws.shared.app.BaseTwsPlatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The pages (tabs) of the orders and trades screen. The code name is stored as the last selected tab and passed in
 * intents ("atws.activity.orderstrades.destination.tab").
 */
public enum OrdersTradesPageType {
    ORDERS("orders", "ORDERS", "Orders"),
    TRADES("trades", "TRADES", "Trades"),
    TRANSACTIONS("transactions", "TRANSACTIONS", "Transactions"),
    RECURRING("recurring", "RECURRING", "Recurring"),
    CARBON_TRANSACTIONS("carbon_transactions", "CARBON_OFFSETS", "Carbon Offsets"),
    DIRECT_DEBITS("direct_debits", "DIRECT_DEBITS", "Direct Debits"),
    CHECK_HISTORY("check_history", "CHECK_HISTORY", "Check History");

    /** Pages of the impact build's transaction history, in their order. */
    private static final List<OrdersTradesPageType> IMPACT_PAGES =
            Collections.unmodifiableList(Arrays.asList(ORDERS, TRADES, TRANSACTIONS, RECURRING, CARBON_TRANSACTIONS));

    private final String m_codeName;
    private final String m_titleRes;
    private final String m_defaultTitle;

    OrdersTradesPageType(String codeName, String titleRes, String defaultTitle) {
        m_codeName = codeName;
        m_titleRes = titleRes;
        m_defaultTitle = defaultTitle;
    }

    public String codeName() {
        return m_codeName;
    }

    /** The tab title: the app's string of that name, or the English title. */
    public String title() {
        Application app = BaseTwsPlatform.application();
        if (app != null) {
            int id = app.getResources().getIdentifier(m_titleRes, "string", app.getPackageName());
            if (id != 0) {
                return app.getString(id);
            }
        }
        return m_defaultTitle;
    }

    /** Index of this page among the pages shown with or without a contract filter; -1 when not shown. */
    public int position(boolean filterApplied) {
        return getPages(filterApplied).indexOf(this);
    }

    /**
     * The pages of the orders and trades screen. With a contract filter only orders and trades apply; without it
     * the account-wide pages follow.
     */
    public static List<OrdersTradesPageType> getPages(boolean filterApplied) {
        List<OrdersTradesPageType> pages = new ArrayList<>(Arrays.asList(ORDERS, TRADES));
        if (!filterApplied) {
            pages.addAll(Arrays.asList(TRANSACTIONS, RECURRING, DIRECT_DEBITS, CHECK_HISTORY));
        }
        return pages;
    }

    public static OrdersTradesPageType byCodeName(String codeName) {
        for (OrdersTradesPageType t : values()) {
            if (t.m_codeName.equalsIgnoreCase(codeName == null ? "" : codeName.trim())) {
                return t;
            }
        }
        return null;
    }

    /** The impact page at the position, null outside. */
    public static OrdersTradesPageType byPosition(int position) {
        return position >= 0 && position < IMPACT_PAGES.size() ? IMPACT_PAGES.get(position) : null;
    }

    public static int pagesQty() {
        return IMPACT_PAGES.size();
    }

    /** Position of the impact page of the code name, -1 when there is none. */
    public static int resolvePageNameToIndex(String codeName) {
        return IMPACT_PAGES.indexOf(byCodeName(codeName));
    }
}
