/*
 * Builds, once per instance, the lists of settings shown on each settings screen, and includes or
 * leaves out each entry according to session type, build flags, user access rights and
 * subscription capabilities. The init block fills screenSettings and topLevelSettings in display
 * order. It then stamps every holder and nested child with its screen and parent category title,
 * and finally builds a SearchIndex from the top-level screen entries followed by all other entries
 * sorted by title. populatePreferences later turns one screen's holders into androidx Preference
 * objects through addPreferences and bindPreference, and search delegates to the index.
 */
package atws.shared.activity.config

import android.content.Context
import android.graphics.drawable.LayerDrawable
import androidx.appcompat.content.res.AppCompatResources
import androidx.preference.DialogPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceScreen
import accessright.UarDataManager
import app.navigation.NavigationHub
import atws.shared.app.AppController
import atws.shared.persistent.AppConfig
import atws.shared.uar.UserAccessRight
import control.AllowedFeatures
import control.ConnectionController
import app.resources2.ResourceStrings
import resources.ChartAdapter
import resources.DimenRes
import resources.DrawableIds
import resources.StringIds
import text.StringUtils

class SettingsBuilder {

    /**
     * Top-level holders per screen; CATEGORY holders carry their entries in m_childPrefs. A screen
     * with no map entry (ACCOUNT or NOTIFICATION when their conditions fail) makes
     * populatePreferences do nothing.
     */
    private val screenSettings: HashMap<SettingScreen, List<PrefHolder>> = hashMapOf()
    /**
     * Filled in the order the screens are handled in init: ACCOUNT (when allowed), TRADING,
     * DISPLAY, NOTIFICATION (when allowed), SECURITY, LOCALIZATION, ADVANCED. The same order leads
     * the search index.
     */
    val topLevelSettings: ArrayList<TopLevelSetting> = arrayListOf()
    /**
     * Assigned once at the end of init, and the gating checks run only there, so changed
     * permissions or flags show up only in a new SettingsBuilder.
     */
    private val searchable: SearchIndex

    init {
        // Search-only entries (a title plus hidden tags) that open a whole screen; they have no
        // Preference of their own and are merged into the title-sorted part of the index.
        val extraSearchables: MutableList<SearchIndex.Searchable> = mutableListOf()

        // Shared title and row layout for the general category headers of DISPLAY, NOTIFICATION
        // and LOCALIZATION.
        val categoryTitle = StringIds.general
        val categoryLayout = ChartAdapter.category_layout

        // Without a standard, non-CN, non-paper session, neither the ACCOUNT top-level entry nor
        // its map entry is created.
        if (AllowedFeatures.isStandardSession()
            && !AllowedFeatures.isCnBuildFlag()
            && !AppConfig.instance.isPaperTrading()
        ) {
            // ACCOUNT
            SettingScreen.ACCOUNT.let { screen ->
                topLevelSettings.add(TopLevelSetting(screen))

                // The order of add calls is the order the rows appear on the screen.
                screenSettings[screen] = mutableListOf<PrefHolder>().apply {
                    add(
                        PrefHolder(
                            "Profile",
                            ResourceStrings.getString(StringIds.profile),
                            ResourceStrings.getString(StringIds.profile_summary),
                            SettingType.SIMPLE
                        )
                    )
                    add(
                        PrefHolder(
                            "Password",
                            ResourceStrings.getString(StringIds.password),
                            ResourceStrings.getString(StringIds.password_summary),
                            SettingType.SIMPLE
                        )
                    )
                    // The two access-right checks below decide independently whether the market
                    // data and trading permissions rows appear.
                    val uarDataManager = UarDataManager
                    if (uarDataManager.hasAccessRight(UserAccessRight.DATA_PERM)) {
                        add(
                            PrefHolder(
                                "MarketData",
                                ResourceStrings.getString(StringIds.market_data),
                                ResourceStrings.getString(StringIds.market_data_summary),
                                SettingType.SIMPLE
                            )
                        )
                    }
                    if (uarDataManager.hasAccessRight(UserAccessRight.TRADE_PERM)) {
                        add(
                            PrefHolder(
                                "TradingPermissions",
                                ResourceStrings.getString(StringIds.trading_permissions),
                                ResourceStrings.getString(StringIds.trading_permissions_summary),
                                SettingType.SIMPLE
                            )
                        )
                    }
                    if (uarDataManager.hasAccountManagementPermission()) {
                        // The three-argument constructor leaves summary, icon and layouts null.
                        add(PrefHolder("ALL_ACCOUNT_SETTINGS", ResourceStrings.getString(StringIds.all_account_settings), SettingType.SIMPLE))
                    }
                    // CLOSE_ACCOUNT makes addPreferences build a CloseAccountPreference; the row
                    // is left out of debug builds.
                    if (!ConnectionController.isDebugBuild()) {
                        add(PrefHolder("CLOSE_ACCOUNT", ResourceStrings.getString(StringIds.close_account), SettingType.CLOSE_ACCOUNT))
                    }
                }
            }
        }

        // TRADING
        SettingScreen.TRADING.let { tradingScreen ->
            topLevelSettings.add(TopLevelSetting(tradingScreen))

            // TRADING is always registered and always holds at least FUTURE_ROLL, so its list is
            // never empty.
            screenSettings[tradingScreen] = mutableListOf<PrefHolder>().apply {
                if (ConnectionController.getInstance().subscriptionManager.allowTradingSettings()) {
                    // Six-argument constructor: summary and icon set, no layout override, TINTED
                    // type.
                    add(
                        PrefHolder(
                            "TRADING_SETTINGS",
                            ResourceStrings.getString(StringIds.trading_settings),
                            ResourceStrings.getString(StringIds.trading_settings_summary),
                            DrawableIds.trading_settings_icon,
                            null,
                            SettingType.TINTED
                        )
                    )
                }
                if (ConnectionController.getInstance().subscriptionManager.allowDeliveryIntent()
                    && !AllowedFeatures.isLoginRestricted()
                ) {
                    add(
                        PrefHolder(
                            "DELIVERY_INTENT",
                            ResourceStrings.getString(StringIds.delivery_intent),
                            ResourceStrings.getString(StringIds.delivery_intent_summary),
                            DrawableIds.delivery_intent_icon,
                            null,
                            SettingType.TINTED
                        )
                    )
                }
                add(PrefHolder("FUTURE_ROLL", ResourceStrings.getString(StringIds.future_roll), SettingType.SWITCH))
                // ALLOW_FX_PRECISE_ORDERS is nested in this check, so it can only appear together
                // with SHOW_FX_PRECISION.
                if (ConnectionController.getInstance().subscriptionManager.allowFxPrecision()
                    && !AllowedFeatures.isCnBuildFlag()
                ) {
                    add(
                        PrefHolder(
                            "SHOW_FX_PRECISION",
                            ResourceStrings.getString(StringIds.show_fx_precision),
                            ResourceStrings.getString(StringIds.show_fx_precision_summary),
                            SettingType.SWITCH
                        )
                    )
                    if (ConnectionController.getInstance().subscriptionManager.allowFxPreciseOrders()
                        && !ConnectionController.getInstance().subscriptionManager.isFxPreciseOrdersRestricted()
                    ) {
                        add(
                            PrefHolder(
                                "ALLOW_FX_PRECISE_ORDERS",
                                ResourceStrings.getString(StringIds.allow_fx_precise_orders),
                                ResourceStrings.getString(StringIds.allow_fx_precise_orders_summary),
                                SettingType.SWITCH
                            )
                        )
                    }
                }
                if (ConnectionController.getInstance().serverEventsInstance.isProdLikePaper()) {
                    // Uses the CLOSE_ACCOUNT type, so this row is also rendered by
                    // CloseAccountPreference.
                    add(PrefHolder("PAPER_TRADING_RESET", ResourceStrings.getString(StringIds.paper_trading_reset), SettingType.CLOSE_ACCOUNT))
                }
            }
        }

        // DISPLAY
        SettingScreen.DISPLAY.let { displayScreen ->
            topLevelSettings.add(TopLevelSetting(displayScreen))

            // DISPLAY holds only two CATEGORY holders at top level; every real row is a child of
            // one of them.
            screenSettings[displayScreen] = mutableListOf<PrefHolder>().apply {
                // Category headers use an empty key, and the six-argument constructor puts
                // categoryLayout in layoutRes with summary and icon null.
                val navigationHeader = PrefHolder(
                    "",
                    ResourceStrings.getString(categoryTitle),
                    null,
                    null,
                    categoryLayout,
                    SettingType.CATEGORY
                )
                val chartsFormatHeader =
                    PrefHolder("", ResourceStrings.getString(StringIds.charts_category), null, null, categoryLayout, SettingType.CATEGORY)

                // Rows are collected first and attached to their headers before the headers are
                // added to the screen list.
                val navItems: MutableList<PrefHolder> = mutableListOf()
                val chartItems: MutableList<PrefHolder> = mutableListOf()

                navItems.add(PrefHolder("CUSTOMIZE_NAVIGATION_BAR", ResourceStrings.getString(StringIds.customize_navigation_bar), SettingType.SIMPLE))

                navItems.add(
                    PrefHolder(
                        "SHOW_COMPANY_NAME",
                        ResourceStrings.getString(StringIds.show_company_name),
                        ResourceStrings.getString(StringIds.show_company_name_summary),
                        SettingType.SWITCH
                    )
                )
                if (ConnectionController.getInstance().subscriptionManager.allowPostOrderScreen()) {
                    navItems.add(
                        PrefHolder(
                            "POST_ORDER_STATUS_SCREEN",
                            ResourceStrings.getString(StringIds.post_order_status_screen),
                            SettingType.SWITCH
                        )
                    )
                }

                // When none of the three chart conditions hold, the charts header is still added,
                // with an empty child list.
                if (AllowedFeatures.allowTradingViewChart()) {
                    chartItems.add(
                        PrefHolder(
                            "TRADING_VIEW_CHART",
                            ResourceStrings.getString(StringIds.trading_view_chart),
                            SettingType.SWITCH
                        )
                    )
                }

                // The row appears if either legacy option chain flag is on.
                if (AppConfig.instance.isSwitchToLegacyOptionsChainEnabled() || AppConfig.instance.isShowLegacyOptionChains()) {
                    chartItems.add(
                        PrefHolder(
                            "SHOW_LEGACY_OPTION_CHAINS",
                            ResourceStrings.getString(StringIds.show_legacy_option_chains),
                            SettingType.SWITCH
                        )
                    )
                }

                if (AllowedFeatures.allowLegacyMenu()) {
                    chartItems.add(
                        PrefHolder(
                            "SHOW_LEGACY_MENU",
                            ResourceStrings.getString(StringIds.show_legacy_menu),
                            SettingType.SWITCH
                        )
                    )
                }

                // m_childPrefs is a var so it can be set after construction; assignScreens walks
                // these children, and addPreferences adds them under the created
                // PreferenceCategory.
                navigationHeader.m_childPrefs = navItems
                chartsFormatHeader.m_childPrefs = chartItems

                add(navigationHeader)
                add(chartsFormatHeader)
            }

            // Lets search hits on the display tags open the DISPLAY screen.
            extraSearchables.add(
                SearchableSetting(
                    ResourceStrings.getString(StringIds.display_search_title),
                    listOf(
                        ResourceStrings.getString(StringIds.display_search_tag_first),
                        ResourceStrings.getString(StringIds.display_search_tag_second),
                        ResourceStrings.getString(StringIds.display_search_tag_third)
                    ),
                    displayScreen
                )
            )
        }

        // NOTIFICATION
        if (!AllowedFeatures.isLoginRestricted()) {
            // NOTIFICATION exists only when login is not restricted.
            SettingScreen.NOTIFICATION.let { notificationScreen ->
                topLevelSettings.add(TopLevelSetting(notificationScreen))

                screenSettings[notificationScreen] = mutableListOf<PrefHolder>().apply {
                    // MTA sits at the screen's top level, above the general category.
                    if (ConnectionController.getInstance().subscriptionManager.supportsMta()) {
                        add(
                            PrefHolder(
                                "MTA",
                                ResourceStrings.getString(StringIds.mta),
                                ResourceStrings.getString(StringIds.mta_summary),
                                DrawableIds.mta_icon,
                                null,
                                SettingType.TINTED
                            )
                        )
                    }

                    val notificationsHeader = PrefHolder(
                        "",
                        ResourceStrings.getString(categoryTitle),
                        null,
                        null,
                        categoryLayout,
                        SettingType.CATEGORY
                    )

                    val notificationsItems: MutableList<PrefHolder> = mutableListOf()

                    if (!AllowedFeatures.isLoginRestricted()) {
                        // Seven-argument constructor: a custom row layout and a dialog layout,
                        // with summary and icon null; the dialog layout takes effect only if the
                        // built preference is a DialogPreference.
                        notificationsItems.add(
                            PrefHolder(
                                "EMAIL",
                                ResourceStrings.getString(StringIds.email),
                                null,
                                null,
                                ChartAdapter.email_layout,
                                ChartAdapter.email_dialog_layout,
                                SettingType.EDITTEXT
                            )
                        )
                    }
                    notificationsItems.add(
                        PrefHolder(
                            "BEEP_FORTRADE",
                            ResourceStrings.getString(StringIds.beep_for_trade),
                            SettingType.SWITCH
                        )
                    )
                    notificationsItems.add(
                        PrefHolder(
                            "RESET_SUPPRESSED_MESSAGES",
                            ResourceStrings.getString(StringIds.reset_suppressed_messages),
                            ResourceStrings.getString(StringIds.reset_suppressed_messages_summary),
                            SettingType.SIMPLE
                        )
                    )

                    notificationsHeader.m_childPrefs = notificationsItems
                    add(notificationsHeader)
                }
            }
        }

        // SECURITY
        SettingScreen.SECURITY.let { securityScreen ->
            topLevelSettings.add(TopLevelSetting(securityScreen))

            // SECURITY is always registered, though every row in it is conditional, so its list
            // may be empty.
            screenSettings[securityScreen] = mutableListOf<PrefHolder>().apply {
                // RECONNECT_SECURITY needs all three conditions, while AUTO_RECONNECT below checks
                // only the first two.
                if (AppController.isReadOnlyAccessible()
                    && !ConnectionController.getInstance().subscriptionManager.isAutoReconnectDisabled()
                    && !AllowedFeatures.isLoginSecurityRestricted()
                ) {
                    add(PrefHolder("RECONNECT_SECURITY", ResourceStrings.getString(StringIds.reconnect_security), SettingType.SIMPLE))
                }
                if (!AllowedFeatures.isLoginSecurityRestricted()) {
                    // Appears for standard or login-restricted sessions, and only if login
                    // security is not restricted.
                    if (AllowedFeatures.isStandardSession() || AllowedFeatures.isLoginRestricted())
                        add(
                            PrefHolder(
                                "SAVE_USERNAME",
                                ResourceStrings.getString(StringIds.save_username),
                                SettingType.SWITCH
                            )
                        )
                }
                if (AppController.isReadOnlyAccessible() &&
                    !ConnectionController.getInstance().subscriptionManager.isAutoReconnectDisabled()
                ) {
                    // Six-argument form: summary and icon null, custom row layout, SWITCH type.
                    add(
                        PrefHolder(
                            "AUTO_RECONNECT",
                            ResourceStrings.getString(StringIds.auto_reconnect),
                            null,
                            null,
                            ChartAdapter.auto_reconnect_layout,
                            SettingType.SWITCH
                        )
                    )
                }
                if (!ConnectionController.getInstance().subscriptionManager.isExpressLoginDisabled()) {
                    add(PrefHolder("EXPRESS_LOGIN", ResourceStrings.getString(StringIds.express_login), SettingType.SWITCH))
                }
                if (AllowedFeatures.privacyMode.isAllowed(true)) {
                    add(
                        PrefHolder(
                            "PRIVACY_MODE",
                            ResourceStrings.getString(StringIds.privacy_mode),
                            null,
                            null,
                            ChartAdapter.privacy_mode_layout,
                            SettingType.SWITCH
                        )
                    )
                }
                if (AllowedFeatures.isStandardSession()) {
                    // SSL makes addPreferences build an SSLSwitchPreference.
                    add(
                        PrefHolder(
                            "USE_SSL_STR",
                            ResourceStrings.getString(StringIds.use_ssl),
                            null,
                            null,
                            ChartAdapter.ssl_layout,
                            SettingType.SSL
                        )
                    )
                }
            }

            // The first two hidden tags are literal strings, not resources, so they match the same
            // way in every language.
            extraSearchables.add(
                SearchableSetting(
                    ResourceStrings.getString(StringIds.security_search_title),
                    listOf(
                        "2Factor",
                        "LorvaVia",
                        ResourceStrings.getString(StringIds.security_search_tag_first),
                        ResourceStrings.getString(StringIds.security_search_tag_second),
                        ResourceStrings.getString(StringIds.security_search_tag_third),
                        ResourceStrings.getString(StringIds.security_search_tag_fourth),
                        ResourceStrings.getString(StringIds.security_search_tag_fifth)
                    ),
                    securityScreen
                )
            )
        }

        // LOCALIZATION
        SettingScreen.LOCALIZATION.let { localizationScreen ->
            topLevelSettings.add(TopLevelSetting(localizationScreen))
            // LOCALIZATION holds one general header; its child list is empty when neither the
            // language nor the base currency condition holds.
            screenSettings[localizationScreen] = mutableListOf<PrefHolder>().apply {
                val generalHeader = PrefHolder(
                    "",
                    ResourceStrings.getString(categoryTitle),
                    null,
                    null,
                    categoryLayout,
                    SettingType.CATEGORY
                )
                val items = mutableListOf<PrefHolder>()
                if (AppConfig.instance.isLanguageEnabled()) {
                    // Five-argument constructor, so the second string is the dialog title, not a
                    // summary, and there is no dialog layout.
                    items.add(
                        PrefHolder(
                            "REQUESTED_LANGUAGE",
                            ResourceStrings.getString(StringIds.requested_language),
                            ResourceStrings.getString(StringIds.requested_language_dialog_title),
                            null,
                            SettingType.LIST
                        )
                    )
                    items.add(
                        PrefHolder(
                            "NEWS_LANGUAGE_SETTINGS",
                            ResourceStrings.getString(StringIds.news_language_settings),
                            SettingType.SIMPLE
                        )
                    )
                }

                if (ConnectionController.getInstance().subscriptionManager.allowPositionValueInBaseCurrency()) {
                    items.add(
                        PrefHolder(
                            "SHOW_POSITION_VALUE_IN_BASE_CURRENCY",
                            ResourceStrings.getString(StringIds.show_position_value_in_base_currency),
                            ResourceStrings.getString(StringIds.show_position_value_in_base_currency_summary),
                            SettingType.SWITCH
                        )
                    )
                }
                generalHeader.m_childPrefs = items
                add(generalHeader)
            }

            extraSearchables.add(
                SearchableSetting(
                    ResourceStrings.getString(StringIds.localization_search_title),
                    listOf(
                        ResourceStrings.getString(StringIds.localization_search_tag_first),
                        ResourceStrings.getString(StringIds.localization_search_tag_second),
                        ResourceStrings.getString(StringIds.localization_search_tag_third),
                        ResourceStrings.getString(StringIds.localization_search_tag_fourth)
                    ),
                    localizationScreen
                )
            )
        }

        // ADVANCED
        SettingScreen.ADVANCED.let { advancedScreen ->
            topLevelSettings.add(TopLevelSetting(advancedScreen))
            // ADVANCED has a single fixed row and uses an immutable list, since nothing is added
            // conditionally.
            screenSettings[advancedScreen] =
                listOf(
                    PrefHolder(
                        "EXTENDED_LOG",
                        ResourceStrings.getString(StringIds.extended_log),
                        SettingType.SWITCH
                    )
                )

            extraSearchables.add(
                SearchableSetting(
                    ResourceStrings.getString(StringIds.advanced_search_title),
                    listOf(
                        ResourceStrings.getString(StringIds.advanced_search_tag_first),
                        ResourceStrings.getString(StringIds.advanced_search_tag_second)
                    ),
                    advancedScreen
                )
            )

            // Two more search-only entries with no hidden tags, both opening ADVANCED.
            extraSearchables.add(SearchableSetting(ResourceStrings.getString(StringIds.advanced_extra_search_title), emptyList(), advancedScreen))
            extraSearchables.add(SearchableSetting(ResourceStrings.getString(StringIds.advanced_other_search_title), emptyList(), advancedScreen))
        }

        // Must run before the index is used: PrefHolder.description reads m_screen and
        // m_parentTitle, which are set only here.
        screenSettings.forEach { entry ->
            entry.value?.let { assignScreens(entry.key, it) }
        }

        // Index order: top-level screen entries first, in screen order, then all settings and
        // extra entries sorted together by title.
        searchable = mutableListOf<SearchIndex.Searchable>().apply {
            addAll(topLevelSettings)

            val searchablePrefs = mutableListOf<SearchIndex.Searchable>().apply {
                addAll(extraSearchables)
            }
            // Each top-level non-CATEGORY holder is indexed, plus one level of children; CATEGORY
            // headers themselves are skipped, and grandchildren are not collected.
            screenSettings.forEach { entry ->
                entry.value?.forEach { holder ->
                    if (holder.m_type != SettingType.CATEGORY)
                        searchablePrefs.add(holder)
                    holder.m_childPrefs?.let { childPrefs -> searchablePrefs.addAll(childPrefs) }
                }
            }
            // With zero or one entry the order is already final, so sorting is skipped.
            if (searchablePrefs.size > 1) {
                searchablePrefs.sortWith(TitleComparator())
            }
            addAll(searchablePrefs)
        }.let(::SearchIndex)
    }

    /**
     * Gives every child the header title that description appends after the screen caption.
     */
    private fun setParentTitle(title: String, prefs: List<PrefHolder>) {
        prefs.forEach { pref ->
            pref.m_parentTitle = title
        }
    }

    /**
     * Recursive, so children at any depth get the screen. For example, EMAIL under the
     * notification header gets NOTIFICATION and the general title as parent; top-level holders
     * keep m_parentTitle null.
     */
    private fun assignScreens(screen: SettingScreen, prefs: List<PrefHolder>) {
        prefs.forEach { pref ->
            pref.m_screen = screen
            pref.m_childPrefs?.let { childPrefs ->
                assignScreens(screen, childPrefs)
                setParentTitle(pref.m_title, childPrefs)
            }
        }
    }

    /**
     * The element type is whatever SearchIndex.search returns.
     */
    fun search(pattern: String): List<*> {
        return searchable.search(pattern)
    }

    /**
     * Does nothing for a screen that has no entry in screenSettings.
     */
    fun populatePreferences(
        styledContext: Context,
        preferenceScreen: PreferenceScreen,
        screen: SettingScreen
    ) {
        screenSettings[screen]?.let {
            addPreferences(
                styledContext,
                preferenceScreen,
                it
            )
        }
    }

    /**
     * Describes one settings row or category. Only constructor properties, including m_childPrefs,
     * take part in equals, hashCode and toString; m_screen and m_parentTitle do not.
     */
    data class PrefHolder(
        val m_key: String,
        val m_title: String,
        val m_dialogTitle: String?,
        val m_summary: String?,
        val m_iconRes: Int?,
        val m_layoutRes: Int?,
        val m_dialogLayoutRes: Int?,
        val m_type: SettingType,

        var m_childPrefs: List<PrefHolder>?
    ) : SearchIndex.Searchable {
        /**
         * Both stay null until assignScreens runs in init.
         */
        var m_screen: SettingScreen? = null
        var m_parentTitle: String? = null

        /**
         * The secondary constructors fill unused fields with null and leave m_childPrefs null. The
         * two four-argument forms differ only by String? versus Int?, so a literal null third
         * argument would be ambiguous.
         */
        constructor(key: String, title: String, type: SettingType) : this(key, title, null, null, null, null, null, type, null)

        constructor(key: String, title: String, summary: String?, type: SettingType) : this(key, title, null, summary, null, null, null, type, null)

        constructor(key: String, title: String, dialogTitle: String?, dialogLayoutRes: Int?, type: SettingType) : this(key, title, dialogTitle, null, null, null, dialogLayoutRes, type, null)

        constructor(key: String, title: String, iconRes: Int?, type: SettingType) : this(key, title, null, null, iconRes, null, null, type, null)

        constructor(key: String, title: String, summary: String?, iconRes: Int?, layoutRes: Int?, type: SettingType) : this(key, title, null, summary, iconRes, layoutRes, null, type, null)

        constructor(key: String, title: String, summary: String?, iconRes: Int?, layoutRes: Int?, dialogLayoutRes: Int?, type: SettingType) : this(key, title, null, summary, iconRes, layoutRes, dialogLayoutRes, type, null)

        /**
         * Headers return no terms, so a CATEGORY holder never matches a search; other holders
         * match on title and summary, with a null summary passed through StringUtils.notNull.
         */
        override fun searchTerms(): List<String?> {
            return when (m_type) {
                SettingType.CATEGORY -> emptyList()
                else -> listOf(m_title, StringUtils.notNull(m_summary))
            }
        }

        override fun title(): String = m_title

        /**
         * For example, EMAIL yields the notification screen caption followed by " > " and the
         * general title, while SAVE_USERNAME yields only the security caption. The summary is used
         * only while m_screen is still null.
         */
        override fun description(): String {
            return m_screen?.let { screen ->
                screen.captionForScreen() + if (StringUtils.isNotEmpty(m_parentTitle)) " > $m_parentTitle" else ""
            } ?: StringUtils.notNull(m_summary)
        }

        override fun getScreen(): SettingScreen? = m_screen
    }

    /**
     * Matches on its title and hidden tags; the description shown is the caption of the screen it
     * opens.
     */
    data class SearchableSetting(private val m_title: String, private val m_hiddenTags: List<String>, private val m_screenToOpen: SettingScreen) : SearchIndex.Searchable {
        override fun searchTerms(): List<String> {
            return arrayListOf(m_title).apply { addAll(m_hiddenTags) }
        }

        override fun title(): String = m_title

        override fun description(): String = m_screenToOpen.captionForScreen()

        override fun getScreen(): SettingScreen = m_screenToOpen
    }

    /**
     * One entry per screen that was added to topLevelSettings; it matches on the screen's caption
     * and summary.
     */
    data class TopLevelSetting(private val m_screenToOpen: SettingScreen) : SearchIndex.Searchable {

        override fun searchTerms(): List<String> {
            return listOf(title(), description())
        }

        override fun title(): String = m_screenToOpen.captionForScreen()

        override fun description(): String = m_screenToOpen.summaryForScreen()

        override fun getScreen(): SettingScreen = m_screenToOpen

        fun screenAccessor(): SettingScreen = m_screenToOpen
    }

    /**
     * addPreferences is reachable without an instance, so any holder list can be turned into
     * preferences.
     */
    companion object factory {
        /**
         * The when covers every SettingType without an else, so adding an enum value will not
         * compile until it is mapped to a Preference class here.
         */
        fun addPreferences(styledContext: Context, preferenceGroup: PreferenceGroup, prefs: List<PrefHolder>) {
            prefs.forEach { pref ->
                val preference: Preference = when (pref.m_type) {
                    SettingType.CATEGORY -> PreferenceCategory(styledContext)
                    SettingType.SIMPLE -> TwsPreference(styledContext)
                    SettingType.SWITCH -> TwsSwitchPreference(styledContext)
                    SettingType.LIST -> TwsListPreference(styledContext)
                    SettingType.EDITTEXT -> TwsEditTextPreference(styledContext)
                    SettingType.TINTED -> TintedPreference(styledContext)
                    SettingType.CLOSE_ACCOUNT -> CloseAccountPreference(styledContext)
                    SettingType.SSL -> SSLSwitchPreference(styledContext)
                }
                // Key, title and the other fields are set before addPreference, so the preference
                // joins the hierarchy already under its final key.
                bindPreference(styledContext, pref, preference)
                preferenceGroup.addPreference(preference)
                // The group is added to its parent first and only then filled. Holders whose
                // preference is not a PreferenceGroup have their m_childPrefs ignored.
                if (preference is PreferenceGroup) {
                    pref.m_childPrefs?.let { childPrefs ->
                        addPreferences(styledContext, preference, childPrefs)
                    }
                }
            }
        }

        private fun bindPreference(context: Context, pref: PrefHolder, preference: Preference) {
            preference.key = pref.m_key
            preference.title = pref.m_title
            preference.summary = pref.m_summary
            pref.m_layoutRes?.let {
                preference.layoutResource = it
            }
            pref.m_iconRes?.let { iconRes ->
                val iconSize = ResourceStrings.getDimensionPixelSize(DimenRes.preference_icon_size)
                // Wrapping the drawable in a single-layer LayerDrawable forces it to the
                // preference_icon_size dimension in both directions, whatever its own size.
                preference.icon = LayerDrawable(
                    arrayOf(
                        AppCompatResources.getDrawable(
                            context,
                            iconRes
                        )
                    )
                ).apply {
                    setLayerHeight(0, iconSize)
                    setLayerWidth(0, iconSize)
                }
            }
            // The dialog layout and dialog title are applied only when the preference is a
            // DialogPreference; otherwise they are silently dropped.
            pref.m_dialogLayoutRes?.let {
                (preference as? DialogPreference)?.dialogLayoutResource = it
            }
            pref.m_dialogTitle?.let {
                (preference as? DialogPreference)?.dialogTitle = it
            }
        }
    }

    /**
     * Each value picks the Preference class in addPreferences; CATEGORY also removes a holder from
     * search results.
     */
    enum class SettingType {
        CATEGORY, SIMPLE, SWITCH, LIST, EDITTEXT, TINTED, CLOSE_ACCOUNT, SSL;
    }

}
