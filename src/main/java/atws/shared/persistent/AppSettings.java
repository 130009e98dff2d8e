package atws.shared.persistent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sections of the contract details screen, each with its id (stored in the user's section order), its key
 * (the subscription/section key) and title; the web app sections that the backend names ("lasthot", "news",
 * "esg", ...) get an id of their own. It also gives access to the app's settings under this name:
 * {@link #instance} and {@link #AppMode} are {@link AppConfig#instance} (set when AppConfig is created).
 */
public final class AppSettings {

    /** Rows a watchlist may hold. */
    public static final int MAX_ROWS = 100;

    private static final String WEB_APP_PREFIX = "gwt:";
    private static final Map<String, AppSettings> s_byId = new ConcurrentHashMap<>();
    private static final List<AppSettings> s_defaultOrder = new ArrayList<>();
    private static final List<AppSettings> s_impactSections = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The app's settings (AppConfig), under the names the screens use. */
    public static volatile AppConfig instance;
    public static volatile AppConfig AppMode;

    public static final AppSettings MARKET_DATA = section("md", "MarketDataSection", "Market Data", true);
    public static final AppSettings POSITION = section("pos", "PositionSection", "Position", true);
    public static final AppSettings ORDERS = section("orders", "OrdersSection", "Orders", true);
    public static final AppSettings LEGS = section("legs", "LegsSection", "Legs", true);
    public static final AppSettings MARGIN = section("margin", "ContractDetailsMarginSection", "Margin", true);
    public static final AppSettings PERFORMANCE = section("perf", "PerformanceDetailsPage", "Performance", true);
    public static final AppSettings UNDERLYING = section("und", "UnderlyingSection", "Underlying", true);
    public static final AppSettings RELATED_POSITIONS = section("related", "MelroViaSection", "Related Positions", true);
    public static final AppSettings PARTITIONS = section("partitions", "PartitionsSection", "Partitions", true);
    public static final AppSettings BOND = section("bond", "BondSection", "Bond", true);
    public static final AppSettings FUND_DESCRIPTION = section("fund", "FundDescriptionPanel", "Fund Description", true);
    public static final AppSettings ASK_IBOT = section("ibot", "AskIBotSection", "Ask IBot", true);
    public static final AppSettings ASX = section("asx", "AsxSection", "ASX", true);
    public static final AppSettings FIN_LENS = section("finlens", "FinLensImpactSection", "FinLens", true);
    public static final AppSettings ASX_DATA = section("asxdata", "AsxDataSection", "ASX Data", false);
    /** The related positions section's subscription (ContractDetailsDelegate), under that section's key. */
    public static final AppSettings DELEGATE = section("delegate", "MelroViaSection", "", false);
    public static final AppSettings SECTION_HOST = section("host", "ContractDetailsSectionHost", "", false);
    public static final AppSettings DETAILS = section("details", "SubscriptionDetailsSection", "", false);
    public static final AppSettings RISK = section("risk", "CdRiskSection", "Risk", false);
    public static final AppSettings INSTANCE = SECTION_HOST;

    /** Page info of a web app section: the key of its page. */
    public static final class SectionInfo {
        private final String m_key;
        private final String m_headerText;

        public SectionInfo(String key) {
            this(key, null);
        }

        public SectionInfo(String key, String headerText) {
            m_key = key;
            m_headerText = headerText;
        }

        /** The header of the section: its title; null when it has none. */
        public String headerText() {
            return m_headerText == null || m_headerText.isEmpty() ? null : m_headerText;
        }

        /** No help text of its own. */
        public String headerHelp() {
            return null;
        }

        public String infoUrl() {
            return getUrl();
        }

        public String getKey() {
            return m_key;
        }

        /** The URL of the section's web app: the backend's misc URL of that key. */
        public String getUrl() {
            return MiscUrlStorage.getMiscUrl(m_key);
        }
    }

    private final String m_id;
    private final String m_key;
    private final String m_title;

    private AppSettings(String id, String key, String title) {
        m_id = id;
        m_key = key;
        m_title = title;
    }

    private static AppSettings section(String id, String key, String title, boolean inDefaultOrder) {
        AppSettings s = new AppSettings(id, key, title);
        s_byId.put(id, s);
        if (inDefaultOrder) {
            s_defaultOrder.add(s);
        }
        return s;
    }

    /** Called by AppConfig once its instance exists. */
    static void setConfig(AppConfig config) {
        instance = config;
        AppMode = config;
    }

    public String getId() {
        return m_id;
    }

    public String getKey() {
        return m_key;
    }

    public String getTitle() {
        return m_title;
    }

    /** The user left the section expanded (its id is among the expanded sections of the user's storage). */
    public boolean isExpanded() {
        PersistentStorage storage = UserPersistentStorage.getInstance();
        return storage != null && storage.orderedCdSections().contains(m_id);
    }

    // The section under the names that its screens use.

    public String key() {
        return m_key;
    }

    public String title() {
        return m_title;
    }

    /** A titled section is set off from the one above by a separator; the untitled helper sections are not. */
    public boolean showSeparator() {
        return !m_title.isEmpty();
    }

    public String codeName() {
        return m_id;
    }

    /** The page name of the section (a web app section: its web app's name). */
    public String getName() {
        return sectionInfo().getKey();
    }

    public SectionInfo getSectionInfo() {
        return sectionInfo();
    }

    /** The section is shown unless the user hides it (the sections of the default order). */
    public boolean isEnabled() {
        return s_defaultOrder.contains(this) || s_impactSections.contains(this);
    }

    /** The section of the id for the impact contract details screen (made when unknown); shown there. */
    public static AppSettings section(String id) {
        AppSettings s = fromId(id);
        if (s == null) {
            s = section(id, id, "", false);
        }
        if (!s_defaultOrder.contains(s) && !s_impactSections.contains(s)) {
            s_impactSections.add(s);
        }
        return s;
    }

    /** The string resource of the title: the app's string named like the title ("Position" -> POSITION); 0 when none. */
    public int titleResId() {
        android.app.Application app = atws.shared.app.BaseTwsPlatform.application();
        if (app == null || m_title.isEmpty()) {
            return 0;
        }
        String name = m_title.toUpperCase(java.util.Locale.US).replace(' ', '_');
        return app.getResources().getIdentifier(name, "string", app.getPackageName());
    }

    /** Key of the subscription settings of the section. */
    public String sectionSettings() {
        return m_key;
    }

    public SectionInfo sectionInfo() {
        return new SectionInfo(isWebApp() ? m_id.substring(WEB_APP_PREFIX.length()) : m_key, m_title);
    }

    public boolean isWebApp() {
        return m_id.startsWith(WEB_APP_PREFIX);
    }

    /** Id of the web app section of that name. */
    public static String idOf(String webAppName) {
        return WEB_APP_PREFIX + webAppName;
    }

    public static String sectionKey(String webAppName) {
        return idOf(webAppName);
    }

    public static String sectionId(String webAppName) {
        return idOf(webAppName);
    }

    /** The section of the id; a web app id that is not known yet gets its section now. Null for other unknown ids. */
    public static AppSettings fromId(String id) {
        if (id == null) {
            return null;
        }
        AppSettings s = s_byId.get(id);
        if (s == null && id.startsWith(WEB_APP_PREFIX)) {
            String name = id.substring(WEB_APP_PREFIX.length());
            s = new AppSettings(id, name, name);
            AppSettings prev = s_byId.putIfAbsent(id, s);
            s = prev != null ? prev : s;
        }
        return s;
    }

    /** The sections in their default order, all shown. */
    public static Map<AppSettings, Boolean> defaultOrder() {
        Map<AppSettings, Boolean> map = new LinkedHashMap<>();
        for (AppSettings s : s_defaultOrder) {
            map.put(s, Boolean.TRUE);
        }
        return map;
    }

    public static List<AppSettings> knownSections() {
        return Collections.unmodifiableList(new ArrayList<>(s_byId.values()));
    }

    /** The web app columns were loaded: web app sections named since then are known by id. */
    public static void onColumnsLoaded() {
        reload();
    }

    /** Forgets the web app sections (a new login may name others); the built-in sections stay. */
    public static void reload() {
        for (String id : new ArrayList<>(s_byId.keySet())) {
            if (id.startsWith(WEB_APP_PREFIX)) {
                s_byId.remove(id);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppSettings && m_id.equals(((AppSettings) o).m_id);
    }

    @Override
    public int hashCode() {
        return m_id.hashCode();
    }

    @Override
    public String toString() {
        return m_id;
    }
}
