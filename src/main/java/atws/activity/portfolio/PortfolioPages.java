package atws.activity.portfolio;

import android.app.Activity;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import app.resources2.ResourceStrings;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.table.ColumnLayout;
import control.AllowedFeatures;
import uportfolio.UPortfolioType;

/**
 * The pages of the portfolio screen, shown as tabs. Each has the symbol under which the user's
 * order and visibility of the pages are stored (PortfolioPageNames), a title and, for the orders
 * page, a counter. Which pages exist depends on the build: the lens pages belong to the impact
 * build, options and balances to the main build.
 */
public enum PortfolioPages {
    POSITIONS(PortfolioPageNames.POSITIONS, R.string.PORTFOLIO, true, true),
    OPTIONS(PortfolioPageNames.OPTIONS, R.string.OPTIONS, true, false),
    ORDERS(PortfolioPageNames.ORDERS, R.string.ORDERS, true, true),
    IMPACT_LENS(PortfolioPageNames.IMPACT_LENS, R.string.IMPACT_LENS, false, true),
    FIN_LENS(PortfolioPageNames.FIN_LENS, R.string.FIN_LENS, false, true),
    BALANCES(PortfolioPageNames.BALANCES, R.string.BALANCES, true, false);

    /** What a page's configuration menu acts on. */
    public interface ConfigCallback {
        ColumnLayout columnLayout();

        default void onReset() {
            resubscribe();
        }

        default void resubscribe() {
        }

        default void onPortfolioTypeSelected(UPortfolioType type) {
            onPortfolioTypeChanged(type);
        }

        default void onPortfolioTypeChanged(UPortfolioType type) {
        }
    }

    private final PortfolioPageNames m_name;
    private final int m_titleId;
    private final boolean m_mainBuild;
    private final boolean m_impactBuild;
    private volatile String m_count;

    PortfolioPages(PortfolioPageNames name, int titleId, boolean mainBuild, boolean impactBuild) {
        m_name = name;
        m_titleId = titleId;
        m_mainBuild = mainBuild;
        m_impactBuild = impactBuild;
    }

    public String symbol() {
        return m_name.symbol();
    }

    public String title() {
        return ResourceStrings.getString(m_titleId);
    }

    /** The counter shown on the tab; null hides it. */
    public String count() {
        return m_count;
    }

    public void count(String count) {
        m_count = count;
    }

    /** True when this build has the page. */
    public boolean systemEnabled() {
        return AllowedFeatures.isImpactBuild() ? m_impactBuild : m_mainBuild;
    }

    /**
     * Items of the page's configuration menu: the column chooser for the page's table.
     */
    public List<PageConfigContext> configItemsList(final Activity activity, final ConfigCallback callback) {
        List<PageConfigContext> list = new ArrayList<>();
        list.add(new PageConfigContext(
                ResourceStrings.getString(R.string.MANAGE_COLUMNS),
                PageConfigContext.PageConfigType.ACTION,
                () -> WebAppColumnsChooserActivity.startActivityForResult(activity, callback.columnLayout()),
                null,
                "EditColumns",
                R.drawable.ic_manage_columns));
        return list;
    }

    /** The page of a stored symbol, or null. */
    public static PortfolioPages bySymbol(String symbol) {
        PortfolioPageNames name = PortfolioPageNames.bySymbol(symbol);
        if (name != null) {
            for (PortfolioPages page : values()) {
                if (page.m_name == name) {
                    return page;
                }
            }
        }
        return null;
    }

    public static Stream<PortfolioPages> systemEnabledPages() {
        return Stream.of(values()).filter(PortfolioPages::systemEnabled);
    }

    /**
     * The pages of this build with their visibility, in the user's stored order; pages the user
     * never ordered follow, visible, in their declared order.
     */
    public static Stream<Pair<PortfolioPages, Boolean>> userOrderedPages() {
        Map<PortfolioPages, Boolean> ordered = new LinkedHashMap<>();
        UserPersistentStorage storage = UserPersistentStorage.currentInstance();
        if (storage != null) {
            ((Stream<?>) storage.portfolioPages()).forEach(entry -> {
                Pair<?, ?> pair = (Pair<?, ?>) entry;
                PortfolioPages page = bySymbol((String) pair.first);
                if (page != null && page.systemEnabled() && !ordered.containsKey(page)) {
                    ordered.put(page, Boolean.TRUE.equals(pair.second));
                }
            });
        }
        systemEnabledPages().forEach(page -> ordered.putIfAbsent(page, Boolean.TRUE));
        return ordered.entrySet().stream().map(e -> new Pair<>(e.getKey(), e.getValue()));
    }

    /** The rows of the tabs editor: every page of the build with its visibility. */
    public static List<Pair<PortfolioPages, Boolean>> itemsForManageTabs() {
        return Collections.unmodifiableList(userOrderedPages().collect(Collectors.toList()));
    }

    /**
     * The account widget shows at the foot of the positions while the balances page, which shows
     * the same figures, is hidden or absent.
     */
    public static boolean showPortfolioWidget() {
        return userOrderedPages().noneMatch(p -> p.first == BALANCES && p.second);
    }
}
