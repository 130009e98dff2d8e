package atws.shared.persistent;

import android.content.Context;
import android.util.Pair;

import atws.shared.activity.login.LanguageManager;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.auth.token.AuthProvider;
import atws.shared.columnchooser.IconResolver;
import atws.shared.orders.PortfolioOrdersSortType;
import atws.shared.util.BankAppDetector;

import com.connection.connect.BaseConnectLogic;

import common.HostPort;
import text.StringUtils;

import control.AllowedFeatures;

import lorvavia.LorvaViaSettings;

import java.util.List;

import region.RegionCode;

import app.navigation.SessionAccess;

import uportfolio.PortfolioSortColumn;

import utils.Logger;
import utils.Logger2;
import utils.MacAddressProvider;
import utils.UserNameCodec;

public class AppConfig extends PreferencesWrapper implements LorvaViaSettings {

    public static AppConfig instance = null;

    /**
     * Settings that screens read and set without the instance at hand: the PIN page of the settings, the diagnostics
     * items, and the post-trade and disclaimer flags (all kept in the config).
     */
    public static final class PinSettings {
        private PinSettings() {
        }

        /** The authenticator enrollment starts as a UUID recovery (hasUuidRecovery). */
        public static boolean get() {
            return instance.hasUuidRecovery();
        }

        /** Diagnostics (extended logging) are on: the page menu offers to report a problem. */
        public static boolean isEnabled() {
            return instance != null && instance.isExtendedLog();
        }

        public static boolean isLorvaViaPinNumersOnly() {
            return instance.isLorvaViaPinNumersOnly();
        }

        /** The options disclaimer was dismissed for good. */
        public static boolean hideDisclaimer() {
            return instance.getBoolean("HIDE_OPTIONS_DISCLAIMER", false);
        }

        public static boolean isRecurringInvestmentsPostTradeAds() {
            return instance.isRecurringInvestmentsPostTradeAds();
        }

        public static void setRecurringInvestmentsPostTradeAds(boolean show) {
            instance.setRecurringInvestmentsPostTradeAds(show);
        }

        public static void setPostOrderStatusScreen(boolean show) {
            instance.setPostOrderStatusScreen(show);
        }
    }
    /** The same instance, under the name that Kotlin callers use. */
    public static AppConfig INSTANCE = null;

    public static boolean isLanguageAvailable(String language) {
        return SharedPersistentStorage.getInstance().isConManSslEnabled(language);
    }

    public static void initInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig(context);
        }
        INSTANCE = instance;
        AppSettings.setConfig(instance);
    }

    public final Logger logger = new Logger("Config::");

    public AppConfig(Context context) {
        super(context);
    }

    public void migrateConfig() {
        migrateUsernameKeys();
        cleanupInvalidRedirectHosts();
        applyMissingDefaults();
    }

    public final void migrateUsernameKeys() {
        if (hasKey("USERNAME")) {
            String oldName = getString("USERNAME");
            if (StringUtils.isNotEmpty(oldName) && MacAddressProvider.getInstance() != null) {
                setUname(oldName);
            }
            remove("USERNAME");
        }

        if (hasKey("RO_USER")) {
            String oldName = getString("RO_USER");
            if (StringUtils.isNotEmpty(oldName) && MacAddressProvider.getInstance() != null) {
                setRoUname(oldName);
            }
            remove("RO_USER");
        }
    }

    public final void cleanupInvalidRedirectHosts() {
        for (BaseConnectLogic.RedirectHost rh : BaseConnectLogic.REDIRECT_HOSTS) {
            String ss = getString(rh.key());
            if (!StringUtils.isNotEmpty(ss)) {
                continue;
            }
            HostPort hostPort = null;
            try {
                hostPort = BaseConnectLogic.parseHostPort(ss);
            } catch (Throwable t) {
                // ignore
            }
            if (hostPort == null) {
                AppConfig.instance.remove(rh.key());
                Logger2.log(String.format("Config.cleanupInvalidRedirectHosts:removed invalid redirect host %s->\"%s\"", rh.key(), ss));
            }
        }
    }

    public void applyMissingDefaults() {
        if (!AppConfig.instance.hasKey("POST_ORDER_STATUS_SCREEN")) {
            AppConfig.instance.setPostOrderStatusScreen(AppConfig.instance.isPostOrderStatusScreen());
        }
        if (!AppConfig.instance.hasKey("BASIC_DISPLAY_MODE")) {
            AppConfig.instance.setBasicDisplayMode(AppConfig.instance.isBasicDisplayMode());
        }
        if (!AppConfig.instance.hasKey("TRADING_VIEW_CHART")) {
            AppConfig.instance.setTradingViewChart(AppConfig.instance.isTradingViewChart());
        }
        if (!AppConfig.instance.hasKey("SHOW_POSITION_VALUE_IN_BASE_CURRENCY")) {
            AppConfig.instance.setShowPositionValueInBaseCurrency(AppConfig.instance.isShowPositionValueInBaseCurrency());
        }
        if (!AppConfig.instance.hasKey("BEEP_FORTRADE")) {
            AppConfig.instance.setBeepFortrade(AppConfig.instance.isBeepFortrade());
        }
        if (!AppConfig.instance.hasKey("SAVE_USERNAME")) {
            AppConfig.instance.setSaveUsername(AppConfig.instance.isSaveUsername());
        }
        if (!AppConfig.instance.hasKey("AUTO_RECONNECT")) {
            AppConfig.instance.setAutoReconnect(AppConfig.instance.isAutoReconnect());
        }
        if (!AppConfig.instance.hasKey("FUTURE_ROLL")) {
            AppConfig.instance.setFutureRoll(AppConfig.instance.isFutureRoll());
        }

        if (isShowLegacyOptionChains()) {
            setSwitchToLegacyOptionsChainEnabled(true);
        }
    }

    public void applyLiteProFlags() {
        control.AllowedFeatures _af = control.ConnectionController.getInstance().getSubscriptionManager();
        if (_af != null && _af.isFeaturesLoaded()) {
            if (_af.isGfisAttributionEnabled()) {
                putBoolean("LITE_PRO_ICON_ALLOWED", true);
            }
            putBoolean("LITE_USER", _af.isLiteUserEnabled());
        }
    }

    public void applyUpgradeState(BaseTwsPlatform.UpgradeState newUserState) {

        boolean isNewUser = newUserState == BaseTwsPlatform.UpgradeState.NEW_USER;

        applyTickColorsSchema(isNewUser);
        applyLegacyOptionChainsReset();
        resetServeFlags(isNewUser);
        applyQd4ItemsHighlight(newUserState);
        applyLargerChartsDefault(isNewUser);
        dismissNavMenuBannerOnNewUser(isNewUser);
        OrderEntryIntro.initDefaults(newUserState == BaseTwsPlatform.UpgradeState.UPGRADE);
        detectRegion(newUserState == BaseTwsPlatform.UpgradeState.UPGRADE);
    }

    // Region comes from the saved code, else from installed bank apps or the SIM country.
    public final void detectRegion(boolean upgrade) {
        if (!control.AllowedFeatures.isPartnerAndStartupPref()) {
            return;
        }

        String savedRegionCode = getPartnerRegion();
        AuthProvider savedProvider = StringUtils.isNotEmpty(savedRegionCode)
                ? AuthProvider.byRegion(new RegionCode(savedRegionCode))
                : upgrade ? AuthProvider.Companion.upgradeDefault() : null;

        if (savedProvider == null) {
            List<AuthProvider> providers = BankAppDetector.getInstalledProviders();
            int size = providers.size();
            if (size == 1) {
                savedProvider = providers.get(0);
                logger.log("detectProperRegion installed app for region::" + savedProvider, true);
            } else {
                logger.log(
                        size == 0 ? "detectProperRegion: no installation found, do search in ALL regions" :
                                "detectProperRegion: found installation for next regions:" + providers
                );
                Pair<String, AuthProvider> res = BankAppDetector.findInstalledProvider(size == 0 ? AuthProvider.Companion.all() : providers);
                if (res.second != null) {
                    savedProvider = res.second;
                    logger.log(String.format("detectProperRegion: detected region per sim country=%s::%s", res.first, res.second), true);
                } else {
                    savedProvider = AuthProvider.Companion.defaultProvider();
                    logger.log(String.format("detectProperRegion: no region found per sim country=%s, set %s", res.first, savedProvider), true);
                }
            }
        }
        if (!Logger2.areEqual(savedRegionCode, savedProvider.regionCode())) {
            setPartnerRegion(savedProvider.regionCode());
            logger.log(String.format("Partner: region-code update %s -> %s", savedRegionCode, savedProvider.regionCode()), true);
        } else {
            logger.log(String.format("Partner: region-code=%s", savedRegionCode), true);
        }
    }

    public final void applyLegacyOptionChainsReset() {
        String upgradeStateStr = getLastUpgradeState();
        if (upgradeStateStr != null) {
            if (upgradeStateStr.equals(BaseTwsPlatform.UpgradeState.NEW_USER.codeName())) {
                putBoolean("LEGACY_OPTION_CHAINS_FIRST_TIME", false);
            }
            putBoolean("SHOW_LEGACY_OPTION_CHAINS", false);
        }
    }

    public final void applyLargerChartsDefault(boolean newUser) {
        if (newUser) {
            setLargerCharts(true);
        }
    }

    public final void applyQd4ItemsHighlight(BaseTwsPlatform.UpgradeState newUserState) {
        if (getInt("QD4_ITEMS_HIGHLIGHT", -1) == -1) {
            putInt("QD4_ITEMS_HIGHLIGHT", newUserState == BaseTwsPlatform.UpgradeState.UPGRADE ? 7 : 0);
        }
    }

    public final void applyTickColorsSchema(boolean newUser) {
        if (newUser && !contains("TICK_COLORS_SCHEMA")) {
            setTicksColorSchema(newUser && LanguageManager.isChineseOrJapanese() ? TicksColorSchema.INVERSE : TicksColorSchema.REGULAR);
        }
    }

    public final void dismissNavMenuBannerOnNewUser(boolean newUser) {
        if (newUser) {
            setNavMenuDeprecationBannerDismissed(true);
        }
    }

    public final void resetServeFlags(boolean newUser) {
        if (newUser) {
            setServeOptIn(false);
            setServeRevertToast(false);
        }
    }

    public boolean isTradeButtonSellBuy() {
        return getBoolean("TRADE_BUTTON_SELL_BUY");
    }

    public void setTradeButtonSellBuy(boolean value) {
        putBoolean("TRADE_BUTTON_SELL_BUY", value);
    }

    public boolean isDsaAdsLastPaidSecondFactor() {
        return getBoolean("DSA_ADS_LAST_PAID_SECOND_FACTOR", false);
    }

    public void setDsaAdsLastPaidSecondFactor(boolean value) {
        putBoolean("DSA_ADS_LAST_PAID_SECOND_FACTOR", value);
    }

    public void setIbPushMsgsIds(String value) {
        putString("IB_PUSH_MSGS_IDS", value);
    }

    public String getIbPushMsgsIds() {
        return getString("IB_PUSH_MSGS_IDS");
    }

    public String getLastFarm() {
        return getString("LAST_FARM");
    }

    public void setPaperTrading(boolean value) {
        putBoolean("PAPER_TRADING", value);
    }

    public boolean isPaperTrading() {
        return getBoolean("PAPER_TRADING", false);
    }

    public void enableUserSpecificWatchlists() {
        putBoolean("USER_SPECIFIC_WATCHLISTS", true);
    }

    public void clearDomainCameraPermissions() {
        putString("DOMAIN_CAMERA_PERMISSIONS", "");
    }

    private final static char DOMAIN_CAMERA_PERMISSION_DELIM = '\u0001';

    public final boolean containsDomainCameraPermission(String permissions, String domain) {
        boolean res = false;
        if (!StringUtils.isEmpty(domain) && !StringUtils.isEmpty(permissions)) {
            for (String permitedDomain : permissions.split(Character.toString(DOMAIN_CAMERA_PERMISSION_DELIM))) {
                if (StringUtils.isEqual(domain, permitedDomain)) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }

    public boolean isDomainCameraPermitted(String domain) {
        String domainCameraPermissions = getString("DOMAIN_CAMERA_PERMISSIONS");
        return containsDomainCameraPermission(domainCameraPermissions, domain);
    }

    public void addDomainCameraPermission(String domain) {
        if (StringUtils.isNotEmpty(domain)) {
            String domainCameraPermissions = getString("DOMAIN_CAMERA_PERMISSIONS");
            if (StringUtils.isEmpty(domainCameraPermissions)) {
                putString("DOMAIN_CAMERA_PERMISSIONS", domain);
            } else if (!containsDomainCameraPermission(domainCameraPermissions, domain)) {
                putString("DOMAIN_CAMERA_PERMISSIONS", domainCameraPermissions + DOMAIN_CAMERA_PERMISSION_DELIM + domain);
            }
        }
    }

    public boolean isShowTvChartBanner() {
        return getBoolean("SHOW_TV_CHART_BANNER", false);
    }

    public void setShowTvChartBanner(boolean value) {
        putBoolean("SHOW_TV_CHART_BANNER", value);
    }

    public String getUid() {
        return getString("UID");
    }

    public void setUid(String uid) {
        putString("UID", uid);
    }

    public void setCachedSsoParams(String params) {
        putString("CACHED_SSO_PARAMS", params);
    }

    public String getCachedSsoParams() {
        return getString("CACHED_SSO_PARAMS");
    }

    public int getDsaAdsShownCounter() {
        return getInt("DSA_ADS_SHOWN_COUNTER", 0);
    }

    public String getIbPushServiceFarm() {
        return getString("IB_PUSH_SERVICE_FARM");
    }

    public void setLastFarm(final String farm) {
        putString("LAST_FARM", farm);
    }

    public int getPaperTradingLogonState() {
        return getInt("PAPER_TRADING_LOGON_STATE", 0);
    }

    public void setResetQuotes(boolean value) {
        putBoolean("RESET_QUOTES", value);
    }

    public void setShowTvChartTooltip(boolean val) {
        putBoolean("SHOW_TV_CHART_TOOLTIP", val);
    }

    public long getUpgradeReminderTime() {
        return getLong("UPGRADE_REMINDER_TIME");
    }

    public void setDsaAdsShownCounter(int val) {
        putInt("DSA_ADS_SHOWN_COUNTER", val);
    }

    public long getIbPushSuppressTime() {
        return getLong("IB_PUSH_SUPPRESS_TIME", 0L);
    }

    public long getLastLogUpdateDate() {
        return getLong("LAST_LOG_UPDATE_DATE");
    }

    public void setPaperTradingLogonState(int state) {
        putInt("PAPER_TRADING_LOGON_STATE", state);
    }

    public boolean isResetQuotes() {
        return getBoolean("RESET_QUOTES", true);
    }

    public boolean isShowTvChartTooltip() {
        return getBoolean("SHOW_TV_CHART_TOOLTIP", false);
    }

    public void setUpgradeReminderTime(long upgradeStatReminderTime) {
        putLong("UPGRADE_REMINDER_TIME", upgradeStatReminderTime);
    }

    public void setChartAnnotations(boolean chartAnnotations) {
        putBoolean("CHART_ANNOTATIONS", chartAnnotations);
    }

    public long getDsaAdsShownDate() {
        return getLong("DSA_ADS_SHOWN_DATE");
    }

    public void setIbPushSuppressTime(long ibPushSuppressTime) {
        putLong("IB_PUSH_SUPPRESS_TIME", ibPushSuppressTime);
    }

    public void setLastLogUpdateDate(long lastLogUpdateDate) {
        putLong("LAST_LOG_UPDATE_DATE", lastLogUpdateDate);
    }

    public void setPartitionInfoSeen(boolean partitionInfoSeen) {
        putBoolean("PARTITION_INFO_SEEN", partitionInfoSeen);
    }

    public void setResetScanners(boolean resetScanners) {
        putBoolean("RESET_SCANNERS", resetScanners);
    }

    public void setPortfolioShowZeroPositions(boolean showZeroPositions) {
        putBoolean("PORTFOLIO_SHOW_ZERO_POSITIONS", showZeroPositions);
    }

    public void setUpgradeToShortTokenHashes(boolean shortTokenHashesUpgrade) {
        putBoolean("UPGRADE_TO_SHORT_TOKEN_HASHES", shortTokenHashesUpgrade);
    }

    public boolean isChartAnnotations() {
        return getBoolean("CHART_ANNOTATIONS");
    }

    public void setDsaAdsShownDate(long val) {
        putLong("DSA_ADS_SHOWN_DATE", val);
    }

    public boolean isIbPushTestCipher() {
        return getBoolean("IB_PUSH_TEST_CIPHER", false);
    }

    public String getLastLoginHost() {
        return getString("LAST_LOGIN_HOST");
    }

    public boolean isPartitionInfoSeen() {
        return getBoolean("PARTITION_INFO_SEEN", false);
    }

    public boolean isResetScanners() {
        return getBoolean("RESET_SCANNERS");
    }

    public boolean isPortfolioShowZeroPositions() {
        return getBoolean("PORTFOLIO_SHOW_ZERO_POSITIONS", false);
    }

    public boolean isUpgradeToShortTokenHashes() {
        return getBoolean("UPGRADE_TO_SHORT_TOKEN_HASHES", false);
    }

    public void setChartIndicators(boolean chartIndicators) {
        putBoolean("CHART_INDICATORS", chartIndicators);
    }

    public String getEmail() {
        return getString("EMAIL");
    }

    public void setImpactBuildSimulation(boolean impactBuildSimulation) {
        putBoolean("IMPACT_BUILD_SIMULATION", impactBuildSimulation);
    }

    public void setLastLoginHost(String val) {
        putString("LAST_LOGIN_HOST", val);
    }

    public boolean isPdfDeltaNeutral() {
        return getBoolean("PDF_DELTA_NEUTRAL", true);
    }

    public String getRestTelemetryUrl() {
        return getString("REST_TELEMETRY_URL");
    }

    public Boolean getSimGcmAvailability() {
        return getBooleanValue("SIM_GCM_AVAILABILITY");
    }

    public void setSimGcmAvailability(Boolean value) {
        putBooleanValue("SIM_GCM_AVAILABILITY", value);
    }

    public Boolean getSimGcmRegistrationException() {
        return getBooleanValue("SIM_GCM_REGISTRATION_EXCEPTION");
    }

    public void setUseNsSecureConnect(boolean useNsSecureConnect) {
        putBoolean("USE_NS_SECURE_CONNECT", useNsSecureConnect);
    }

    public boolean isUseNsSecureConnect() {
        return getBoolean("USE_NS_SECURE_CONNECT", !MacAddressProvider.getInstance().isConnected());
    }

    public boolean isChartIndicators() {
        return getBoolean("CHART_INDICATORS", true);
    }

    public void setEmail(String email) {
        putString("EMAIL", email);
    }

    public boolean isImpactBuildSimulation() {
        return getBoolean("IMPACT_BUILD_SIMULATION", false);
    }

    public void setLastLoginIsDemo(boolean val) {
        putBoolean("LAST_LOGIN_IS_DEMO", val);
    }

    public boolean isLastLoginIsDemo() {
        return getBoolean("LAST_LOGIN_IS_DEMO", false);
    }

    public boolean isPdfIncludeStockLeg() {
        return getBoolean("PDF_INCLUDE_STOCK_LEG", false);
    }

    public void setRestTelemetryUrl(String val) {
        putString("REST_TELEMETRY_URL", val);
    }

    public void setSimGcmRegistrationException(Boolean value) {
        putBooleanValue("SIM_GCM_REGISTRATION_EXCEPTION", value);
    }

    public void setUseSsl(boolean val) {
        putBoolean("USE_SSL", val);
    }

    public void setChartOrth(boolean val) {
        putBoolean("CHART_ORTH", val);
    }

    public boolean isChartOrth() {
        return getBoolean("CHART_ORTH");
    }

    public String getFarm() {
        return getString("FARM");
    }

    public void setFarm(String farm) {
        putString("FARM", farm);
    }

    public String getImpactOptionsColumnMode() {
        return getString("IMPACT_OPTIONS_COLUMN_MODE");
    }

    public void setImpactOptionsColumnMode(String val) {
        putString("IMPACT_OPTIONS_COLUMN_MODE", val);
    }

    public long getLastLoginTime() {
        return getLong("LAST_LOGIN_TIME");
    }

    public void setPdfIntroShown(boolean val) {
        putBoolean("PDF_INTRO_SHOWN", val);
    }

    public boolean isPdfIntroShown() {
        return getBoolean("PDF_INTRO_SHOWN", true);
    }

    public String getReuters2NossoCustomUrl() {
        return getString("REUTERS2_NOSSO_CUSTOM_URL");
    }

    public void setReuters2NossoCustomUrl(String val) {
        putString("REUTERS2_NOSSO_CUSTOM_URL", val);
    }

    public boolean isSslAllowed(String language) {
        final boolean langSecure = isLanguageAvailable(language);
        final boolean confUseSsl = getBoolean("USE_SSL", !langSecure);
        return !((confUseSsl && !langSecure)
                || (!confUseSsl && (langSecure || ((MacAddressProvider.getInstance().isConnected() && isForceShowSsl())))))
                || confUseSsl;
    }

    public String getChartPeriodDefault() {
        return getChartPeriod("2h");
    }

    public String getChartPeriod(String defaultPeriod) {
        return getString("CHART_PERIOD", defaultPeriod);
    }

    public void setFirstChartStudyPreselected(boolean value) {
        putBoolean("FIRST_CHART_STUDY_PRESELECTED", value);
    }

    public boolean isDefaultToOptionsChain() {
        return getBoolean("DEFAULT_TO_OPTIONS_CHAIN");
    }

    public void setLastLoginTime(long val) {
        putLong("LAST_LOGIN_TIME", val);
    }

    public String getPdfMaxLegs() {
        return getString("PDF_MAX_LEGS", "2");
    }

    public void setRtlFeatureIntroSeen(boolean val) {
        putBoolean("RTL_FEATURE_INTRO_SEEN", val);
    }

    public void setSimulateCcpPwdLogin(boolean simulateCcpPwdLogin) {
        putBoolean("SIMULATE_CCP_PWD_LOGIN", simulateCcpPwdLogin);
    }

    public boolean isUseSsl() {
        return getBoolean("USE_SSL", true);
    }

    public void setChartPeriod(String chartPeriod) {
        putStringOrRemove("CHART_PERIOD", chartPeriod);
    }

    public boolean isFirstChartStudyPreselected() {
        return getBoolean("FIRST_CHART_STUDY_PRESELECTED");
    }

    public void setHideWeeklies(boolean val) {
        putBoolean("HIDE_WEEKLIES", val);
    }

    public long getLastPingTime() {
        return getLong("LAST_PING_TIME");
    }

    public PortfolioOrdersSortType portfolioOrdersSortType() {
        return getPortfolioOrdersSortType();
    }

    public PortfolioOrdersSortType getPortfolioOrdersSortType() {
        return PortfolioOrdersSortType.getByCodeName(getString("PORTFOLIO_ORDERS_SORT_TYPE", PortfolioOrdersSortType.MOST_RECENT.codeName()));
    }

    public boolean isRtlFeatureIntroSeen() {
        return getBoolean("RTL_FEATURE_INTRO_SEEN", false);
    }

    public boolean isSimulateCcpPwdLogin() {
        return getBoolean("SIMULATE_CCP_PWD_LOGIN", false);
    }

    public String get2ndFactor() {
        return getString("2ndFactor");
    }

    public void set2ndFactor(String factor) {
        putString("2ndFactor", factor);
    }

    public String getChartPeriodChanger() {
        return getString("CHART_PERIOD_CHANGER");
    }

    public boolean isForceShowSsl() {
        return MacAddressProvider.getInstance().isConnected() && getBoolean("FORCE_SHOW_SSL", false);
    }

    public boolean isHideWeeklies() {
        return getBoolean("HIDE_WEEKLIES");
    }

    public void setLastPingTime(long val) {
        putLong("LAST_PING_TIME", val);
    }

    public void setPortfolioOrdersSortType(PortfolioOrdersSortType type) {
        putString("PORTFOLIO_ORDERS_SORT_TYPE", type.codeName());
    }

    public void setSaveUsername(boolean val) {
        putBoolean("SAVE_USERNAME", val);
    }

    public String getSimulateMcc() {
        return getString("SIMULATE_MCC");
    }

    public void setSimulateMcc(String simulateMcc) {
        putString("SIMULATE_MCC", simulateMcc);
    }

    public void setChartPeriodChanger(String changer) {
        putStringOrRemove("CHART_PERIOD_CHANGER", changer);
    }

    public void setFutureRoll(boolean val) {
        putBoolean("FUTURE_ROLL", val);
    }

    public long getImpactWelcomeAbFeatureCheckTime() {
        return getLong("IMPACT_WELCOME_AB_FEATURE_CHECK_TIME");
    }

    public String getLastUpgradeState() {
        return getString("LAST_UPGRADE_STATE");
    }

    public int getPortfolioScreenMaxHeight() {
        return getInt("PORTFOLIO_SCREEN_MAX_HEIGHT", -1);
    }

    public boolean isSaveUsername() {
        return getBoolean("SAVE_USERNAME", AllowedFeatures.isPartnerAllowed());
    }

    public String getUname() {
        String res = getString("UNAME");
        return UserNameCodec.decode(res);
    }

    public String getAbFeatures() {
        return getString("AB_FEATURES");
    }

    public void setChartStudies(boolean chartStudies) {
        putBoolean("CHART_STUDIES", chartStudies);
    }

    public boolean isFutureRoll() {
        return getBoolean("FUTURE_ROLL", true);
    }

    public void setImpactWelcomeAbFeatureCheckTime(long time) {
        putLong("IMPACT_WELCOME_AB_FEATURE_CHECK_TIME", time);
    }

    public void setLastUpgradeState(String val) {
        putString("LAST_UPGRADE_STATE", val);
    }

    public void setPortfolioScreenMaxHeight(int val) {
        putInt("PORTFOLIO_SCREEN_MAX_HEIGHT", val);
    }

    public String getScanners() {
        return getString("SCANNERS");
    }

    public String getSimulateSsoBaseUrl() {
        return getString("SIMULATE_SSO_BASE_URL");
    }

    public void setUname(String val) {
        putString("UNAME", UserNameCodec.encode(val));
    }

    public void setAbFeatures(String abFeatures) {
        putString("AB_FEATURES", abFeatures);
    }

    public boolean isChartStudies() {
        return getBoolean("CHART_STUDIES");
    }

    public void setFxPortfolio(boolean val) {
        putBoolean("FX_PORTFOLIO", val);
    }

    public void setIncreasedContrast(boolean val) {
        putBoolean("INCREASED_CONTRAST", val);
        IconResolver.INSTANCE.clearCache();
    }

    public void setLegacyMenuFeedbackShown(boolean val) {
        putBoolean("LEGACY_MENU_FEEDBACK_SHOWN", val);
    }

    public String getPortfolioSelectedTabName() {
        return getString("PORTFOLIO_SELECTED_TAB_NAME");
    }

    public void setScanners(String value) {
        putString("SCANNERS", value);
    }

    public void setSimulateSsoBaseUrl(String simulateSsoBaseUrl) {
        putString("SIMULATE_SSO_BASE_URL", simulateSsoBaseUrl);
    }

    public String getVersion() {
        return getString("VERSION");
    }

    public String getAccountTabName() {
        return getString("ACCOUNT_TAB_NAME", null);
    }

    public String getChartStudyConfig() {
        return getString("CHART_STUDY_CONFIG");
    }

    public boolean isFxPortfolio() {
        return getBoolean("FX_PORTFOLIO", true);
    }

    public boolean isIncreasedContrast() {
        return getBoolean("INCREASED_CONTRAST", false);
    }

    public boolean isLegacyMenuFeedbackShown() {
        return getBoolean("LEGACY_MENU_FEEDBACK_SHOWN", false);
    }

    public void setPortfolioSelectedTabName(String val) {
        putString("PORTFOLIO_SELECTED_TAB_NAME", val);
    }

    public String getServerBuildAndRev() {
        return getString("SERVER_BUILD_AND_REV");
    }

    public void setSimulateVulnerableDevice(boolean val) {
        putBoolean("SIMULATE_VULNERABLE_DEVICE", val);
    }

    public void setVersion(String val) {
        putString("VERSION", val);
    }

    public void setAccountTabName(String val) {
        putString("ACCOUNT_TAB_NAME", val);
    }

    public void setChartStudyConfig(String chartStudyConfig) {
        putString("CHART_STUDY_CONFIG", chartStudyConfig);
    }

    public String getFyiSystemNotifyIds() {
        return getString("FYI_SYSTEM_NOTIFY_IDS", "");
    }

    public void setLegacyOptionChainsFirstTime(Boolean isLegacyOptionChainsFirstTime) {
        putBoolean("LEGACY_OPTION_CHAINS_FIRST_TIME", isLegacyOptionChainsFirstTime);
    }

    public PortfolioSortColumn getPortfolioSorting() {
        return PortfolioSortColumn.byCodeName(getString("PORFOLIO_SORTING"));
    }

    public void setServerBuildAndRev(String serverBuildAndRev) {
        putString("SERVER_BUILD_AND_REV", serverBuildAndRev);
    }

    public boolean isSimulateVulnerableDevice() {
        return getBoolean("SIMULATE_VULNERABLE_DEVICE", false);
    }

    public void setWatermarkHidden(boolean val) {
        putBoolean("WATERMARK_HIDDEN", val);
    }

    public String getChartStudyGroupConfig() {
        return getString("CHART_STUDY_GROUP_CONFIG");
    }

    public void setFyiSystemNotifyIds(String fyiSystemNotifyIds) {
        putString("FYI_SYSTEM_NOTIFY_IDS", fyiSystemNotifyIds);
    }

    public boolean isLegacyOptionChainsFirstTime() {
        return getBoolean("LEGACY_OPTION_CHAINS_FIRST_TIME", true);
    }

    public void setPortfolioSorting(PortfolioSortColumn f, boolean ascending, boolean isSortingAbs) {
        putString("PORFOLIO_SORTING", f.codeName());
        putBoolean("PORFOLIO_SORTING_ASCENDING", ascending);
        putBoolean("PORTFOLIO_SORTING_ABS", isSortingAbs);
    }

    public String getBaseUrl(String baseUrlsHash) {
        return getString("BASE_URL_" + baseUrlsHash);
    }

    public String getSimulatedAdid() {
        return getString("SIMULATED_ADID");
    }

    public boolean isWatermarkHidden() {
        return getBoolean("WATERMARK_HIDDEN");
    }

    public String getAdid() {
        if (MacAddressProvider.getInstance().isSecure()) {
            String simulatingAdid = getSimulatedAdid();
            if (StringUtils.isNotEmpty(simulatingAdid)) {
                return simulatingAdid;
            }
        }
        return getString("ADID");
    }

    public void setChartStudyGroupConfig(String chartStudyGroupConfig) {
        putString("CHART_STUDY_GROUP_CONFIG", chartStudyGroupConfig);
    }

    public long getGcmToIbpush() {
        return getLong("GCM_TO_IBPUSH");
    }

    public boolean isLiteProIconAllowed() {
        return getBoolean("LITE_PRO_ICON_ALLOWED", false);
    }

    public boolean isPortfolioSortingAbs() {
        return getBoolean("PORTFOLIO_SORTING_ABS", false);
    }

    public void setBaseUrl(String baseUrlsHash, String val) {
        putString("BASE_URL_" + baseUrlsHash, val);
    }

    public void setSimulatedAdid(String val) {
        putString("SIMULATED_ADID", val);
    }

    public String getWebViewVersion() {
        return getString("WEB_VIEW_VERSION", "Not found");
    }

    public void setAdid(String adid) {
        putString("ADID", adid);
    }

    public String getChartType() {
        return getString("CHART_TYPE");
    }

    public void setGcmToIbpush(long val) {
        putLong("GCM_TO_IBPUSH", val);
    }

    public boolean isLiteUser() {
        return getBoolean("LITE_USER", false);
    }

    public boolean isPorfolioSortingAscending() {
        return getBoolean("PORFOLIO_SORTING_ASCENDING", false);
    }

    public void setServiceAgreementAccepted(boolean val) {
        putBoolean("SERVICE_AGREEMENT_ACCEPTED", val);
    }

    public String getSimulatedGooglePushProtocol() {
        return getString("SIMULATED_GOOGLE_PUSH_PROTOCOL");
    }

    public void setWebViewVersion(String webViewVersion) {
        putString("WEB_VIEW_VERSION", webViewVersion);
    }

    public void setAllowFxPreciseOrders(boolean val) {
        putBoolean("ALLOW_FX_PRECISE_ORDERS", val);
    }

    public void setChartType(String val) {
        putString("CHART_TYPE", val);
    }

    public String getGenerateKeysFatalErrorSimulation() {
        return getString("GENERATE_KEYS_FATAL_ERROR_SIMULATION");
    }

    public String getLogUploadKey() {
        return getString("LOG_UPLOAD_KEY");
    }

    public void setPostOrderStatusScreen(boolean postOrderStatusScreen) {
        putBoolean("POST_ORDER_STATUS_SCREEN", postOrderStatusScreen);
    }

    public boolean isServiceAgreementAccepted() {
        return getBoolean("SERVICE_AGREEMENT_ACCEPTED");
    }

    public void setSimulatedGooglePushProtocol(String val) {
        putString("SIMULATED_GOOGLE_PUSH_PROTOCOL", val);
    }

    public void setRtaoWelcomeScreen(boolean rtaoWelcomeScreen) {
        putBoolean("RTAO_WELCOME_SCREEN", rtaoWelcomeScreen);
    }

    public boolean isAllowFxPreciseOrders() {
        return !AllowedFeatures.isCnBuildFlag() && getBoolean("ALLOW_FX_PRECISE_ORDERS", false);
    }

    public String getChartUserStudiesConfig() {
        return getString("CHART_USER_STUDIES_CONFIG");
    }

    public void setGenerateKeysFatalErrorSimulation(String val) {
        putString("GENERATE_KEYS_FATAL_ERROR_SIMULATION", val);
    }

    public void setLogUploadKey(String key) {
        if (StringUtils.isNotEmpty(key)) {
            putString("LOG_UPLOAD_KEY", key);
        }
    }

    public boolean isPostOrderStatusScreen() {
        return getBoolean("POST_ORDER_STATUS_SCREEN", true);
    }

    public boolean isAnalyticsEventReported(String id) {
        return getBoolean("ANALYTICS_EVENTS_REPORTED_" + id, false);
    }

    public void setAnalyticsEventReported(String id, boolean reported) {
        putBoolean("ANALYTICS_EVENTS_REPORTED_" + id, reported);
    }

    public void setStoreDemoPwd(boolean storeDemoPwd) {
        putBoolean("STORE_DEMO_PWD", storeDemoPwd);
    }

    public boolean isRtaoWelcomeScreen() {
        return getBoolean("RTAO_WELCOME_SCREEN", false);
    }

    public void setAllowHotbackup(boolean val) {
        putBoolean("ALLOW_HOTBACKUP", val);
    }

    public void setChartUserStudiesConfig(String chartUserStudiesConfig) {
        putString("CHART_USER_STUDIES_CONFIG", chartUserStudiesConfig);
    }

    public String getLogUploadUrl() {
        return getString("LOG_UPLOAD_URL");
    }

    public void setLogUploadUrl(String url) {
        putString("LOG_UPLOAD_URL", url);
    }

    public void setPostTradeShowMoreDetails(boolean postTradeShowMoreDetails) {
        putBoolean("POST_TRADE_SHOW_MORE_DETAILS", postTradeShowMoreDetails);
    }

    public boolean isPostTradeShowMoreDetails() {
        return getBoolean("POST_TRADE_SHOW_MORE_DETAILS", true);
    }

    public boolean isStoreDemoPwd() {
        return getBoolean("STORE_DEMO_PWD", false);
    }

    public boolean isAllowHotbackup() {
        return getBoolean("ALLOW_HOTBACKUP", true);
    }

    public final Boolean getBooleanValue(String key) {
        String value = getString(key);
        Boolean booleanValue = Boolean.TRUE;
        if (StringUtils.isEqual(value, booleanValue.toString())) {
            return booleanValue;
        }

        booleanValue = Boolean.FALSE;
        if (StringUtils.isEqual(value, booleanValue.toString())) {
            return booleanValue;
        }

        // yes, here null has special meaning
        return null;
    }

    public final void putBooleanValue(String key, Boolean value) {
        String valueStr = value == null ? "?" : value.toString();
        putString(key, valueStr);
    }

    public void setShowAllOrders(boolean showAllOrders) {
        putBoolean("SHOW_ALL_ORDERS", showAllOrders);
    }

    @Override
    public void resetSimulationFlags() {
        setLorvaViaRecoveryDialogDeclined(false);
        setLorvaViaSimulateChangeUuid(false);
        setLorvaViaSimulateEligibleUuid(false);
        setUuidChanged(false);
        setLorvaViaUuidRecoveryDeclined(false);
        setLorvaViaSleep(0);
    }

    @Override
    public boolean isUuidChanged() {
        return getBoolean("UUID_CHANGED");
    }

    @Override
    public void setUuidChanged(boolean val) {
        putBoolean("UUID_CHANGED", val);
    }

    public boolean isLorvaViaSimulateChangeUuid() {
        return getBoolean("IB_KEY_SIMULATE_CHANGE_UUID");
    }

    public boolean isLorvaViaSimulateEligibleUuid() {
        return getBoolean("IB_KEY_SIMULATE_ELIGIBLE_UUID");
    }

    public void set3rdPartyLogin(boolean thirdPartyLogin3rd) {
        putBoolean("3RD_PARTY_LOGIN", thirdPartyLogin3rd);
    }

    @Override
    public void setLorvaViaUuidRecoveryDeclined(boolean declined) {
        putBoolean("IB_KEY_UUID_RECOVERY_DECLINED", declined);
    }

    public boolean isLorvaViaUuidRecoveryDeclined() {
        return getBoolean("IB_KEY_UUID_RECOVERY_DECLINED");
    }

    public void setAqaMode(boolean qaMode) {
        putBoolean("AQA_MODE", qaMode);
    }

    public boolean isAqaMode() {
        return getBoolean("AQA_MODE");
    }

    public void setLorvaViaSimulateLegacyLorvaviaPresent(boolean present) {
        putBoolean("IB_KEY_SIMULATE_LEGACY_LORVAVIA_PRESENT", present);
    }

    public boolean isLorvaViaSimulateLegacyLorvaviaPresent() {
        return getBoolean("IB_KEY_SIMULATE_LEGACY_LORVAVIA_PRESENT");
    }

    public void setLorvaViaQaMode(boolean qaMode) {
        putBoolean("IB_KEY_QA_MODE", qaMode);
    }

    @Override
    public boolean isLorvaViaQaMode() {
        return getBoolean("IB_KEY_QA_MODE");
    }

    public void setLorvaViaSimulateChangeUuid(boolean testUuid) {
        putBoolean("IB_KEY_SIMULATE_CHANGE_UUID", testUuid);
    }

    public void setLorvaViaSimulateEligibleUuid(boolean testUuid) {
        putBoolean("IB_KEY_SIMULATE_ELIGIBLE_UUID", testUuid);
    }

    public void setLorvaViaSimulateSlowRecoveryCheck(boolean simulate) {
        putBoolean("IB_KEY_SIMULATE_SLOW_RECOVERY_CHECK", simulate);
    }

    @Override
    public boolean isLorvaViaSimulateSlowRecoveryCheck() {
        return getBoolean("IB_KEY_SIMULATE_SLOW_RECOVERY_CHECK");
    }

    public String getLorvaViaCheckDefaultAccount() {
        return getString("IB_KEY_CHECK_DEFAULT_ACCOUNT");
    }

    public void setLorvaViaCheckDefaultAccount(String account) {
        putString("IB_KEY_CHECK_DEFAULT_ACCOUNT", account);
    }

    @Override
    public int getLorvaViaSleep() {
        return getInt("IB_KEY_SLEEP");
    }

    public void setLorvaViaSleep(int sleep) {
        putInt("IB_KEY_SLEEP", sleep);
    }

    public void setComboPositionsEnabled(Boolean enabled) {
        putBoolean("COMBO_POSITIONS_ENABLED", enabled);
    }

    public void setShowPortfolioPullDownBanner(boolean showPortfolioPullDownBanner) {
        putBoolean("showPortfolioPullDownBanner", showPortfolioPullDownBanner);
    }

    public void setShowMenuBack(boolean showMenuBack) {
        putString("SHOW_MENU_BACK", Boolean.toString(showMenuBack));
    }

    public boolean isShowMenuBack() {
        return Boolean.parseBoolean(getString("SHOW_MENU_BACK", Boolean.toString(false)));
    }

    public String getTimeZone() {
        return getString("TIME_ZONE", "ROLLING_TIME_ZONE");
    }

    public void setTimeZone(String TimeZone) {
        putString("TIME_ZONE", TimeZone);
    }

    public String getDefaultFullChartPeriod() {
        return getString("DEFAULT_FULL_CHART_PERIOD", "2h");
    }

    public void setConverterChartPeriod(String converterChartPeriod) {
        putStringOrRemove("CONVERTER_CHART_PERIOD", converterChartPeriod);
    }

    public final void putStringOrRemove(final String key, final String value) {
        if (!StringUtils.isEmpty(value)) {
            putString(key, value);
        } else {
            remove(key);
        }
    }

    public String getConverterChartPeriod() {
        return getString("CONVERTER_CHART_PERIOD");
    }

    public void setDefaultFullChartPeriod(String period) {
        putStringOrRemove("DEFAULT_FULL_CHART_PERIOD", period);
    }

    public String getMac() {
        return getString("MAC");
    }

    public void setMac(String mac) {
        putString("MAC", mac);
    }

    public void setNoAndroidKeyStoreSimulation(boolean simulate) {
        putBoolean("NO_ANDROID_KEY_STORE_SIMULATION", simulate);
    }

    public boolean isNoAndroidKeyStoreSimulation() {
        return getBoolean("NO_ANDROID_KEY_STORE_SIMULATION", false);
    }

    public String getCqeCache() {
        return getString("CQE_CACHE");
    }

    public void setCqeCache(String val) {
        putString("CQE_CACHE", val);
    }

    public void setGlobalTraderSimulation(boolean b) {
        putBoolean("GLOBAL_TRADER_SIMULATION", b);
    }

    public long getMiscUrlsUpdateTime() {
        return getLong("MISC_URLS_UPDATE_TIME", 0L);
    }

    public void setMiscUrlsUpdateTime(long time) {
        putLong("MISC_URLS_UPDATE_TIME", time);
    }

    public boolean isAutoReconnect() {
        return getBoolean("AUTO_RECONNECT", true);
    }

    public void setSuppressRatingWizard(boolean suppressRatingWizard) {
        putBoolean("SUPPRESS_RATING_WIZARD", suppressRatingWizard);
    }

    public void setAutoReconnect(boolean autoReconnect) {
        putBoolean("AUTO_RECONNECT", autoReconnect);
    }

    public String getTaxlotNossoCustomUrl() {
        return getString("TAXLOT_NOSSO_CUSTOM_URL");
    }

    public void setTaxlotNossoCustomUrl(String val) {
        putString("TAXLOT_NOSSO_CUSTOM_URL", val);
    }

    public void setShowLegacyContractDetails(boolean val) {
        putBoolean("SHOW_LEGACY_CONTRACT_DETAILS", val);
    }

    public void setMiscUrlsRestSync(boolean v) {
        putBoolean("MISC_URLS_REST_SYNC", v);
    }

    public boolean isMiscUrlsRestSync() {
        return getBoolean("MISC_URLS_REST_SYNC", false);
    }

    public String getServerValue(String key) {
        return isNearestServerDisabled() ? null : getString(key);
    }

    public boolean isNearestServerDisabled() {
        return !getBoolean("USE_NEAREST_SERVER", true);
    }

    public int getBingoShownCounter() {
        return getInt("BINGO_SHOWN_COUNTER");
    }

    public void setBingoShownCounter(int counter) {
        putInt("BINGO_SHOWN_COUNTER", counter);
    }

    public int getAlraFenFont() {
        return getInt("BOOK_TRADER_FONT");
    }

    public void setAlraFenFont(int font) {
        putInt("BOOK_TRADER_FONT", font);
    }

    public boolean isDevBuild() {
        return getBoolean("DEV_BUILD", false);
    }

    public void setDevBuild(boolean devBuild) {
        putBoolean("DEV_BUILD", devBuild);
    }

    public boolean isLorvaViaRecoveryDialogDeclined() {
        return getBoolean("IB_KEY_RECOVERY_DIALOG_DECLINED");
    }

    public void setLorvaViaRecoveryDialogDeclined(boolean declined) {
        putBoolean("IB_KEY_RECOVERY_DIALOG_DECLINED", declined);
    }

    public String getAlraFenOrderParams() {
        return getString("BOOK_TRADER_ORDER_PARAMS");
    }

    public void setAlraFenOrderParams(String val) {
        putString("BOOK_TRADER_ORDER_PARAMS", val);
    }

    public boolean isPriceChartInOe() {
        return getBoolean("PRICE_CHART_IN_OE", true);
    }

    public void setPriceChartInOe(boolean priceChartInOe) {
        putBoolean("PRICE_CHART_IN_OE", priceChartInOe);
    }

    public void setShowJaltaVio(boolean showJaltaVio) {
        putBoolean("SHOW_LIVE_ORDERS", showJaltaVio);
    }

    public boolean isShowJaltaVio() {
        return getBoolean("SHOW_LIVE_ORDERS", true);
    }

    public String getDeviceManufacture() {
        return getString("DEVICE_MANUFACTURE");
    }

    public String getDeviceVer() {
        return getString("DEVICE_VER");
    }

    public void setPublicNetwork(boolean publicNetwork) {
        putBoolean("PUBLIC_NETWORK", publicNetwork);
    }

    public String getTheme() {
        return getString("THEME", AllowedFeatures.isPartnerMode() ? "0" : "2");
    }

    public void setTheme(String selectedTheme) {
        putString("THEME", selectedTheme);
        IconResolver.INSTANCE.clearCache();
    }

    public void setRatingWizardShowTime(long time) {
        putLong("RATING_WIZARD_SHOW_TIME", time);
    }

    public void setNavMenuHint(boolean val) {
        putBoolean("NAV_MENU_HINT", val);
    }

    public boolean isNavMenuHint() {
        return getBoolean("NAV_MENU_HINT", false);
    }

    public long getRatingWizardShowTime() {
        return getLong("RATING_WIZARD_SHOW_TIME", 0L);
    }

    public void setOrderEditAccountData(boolean orderEditAccountData) {
        putBoolean("ORDER_EDIT_ACCOUNT_DATA", orderEditAccountData);
    }

    public void setLanguageChanged(boolean isLanguageChanged) {
        putBoolean("LANGUAGE_CHANGED", isLanguageChanged);
    }

    public int getQd4ItemsHighlight() {
        return getInt("QD4_ITEMS_HIGHLIGHT", 0);
    }

    public boolean isServeRevertToast() {
        return getBoolean("SERVE_REVERT_TOAST", true);
    }

    public void setServeRevertToast(boolean serverRevertToast) {
        putBoolean("SERVE_REVERT_TOAST", serverRevertToast);
    }

    public boolean isServeOptIn() {
        return getBoolean("SERVE_OPT_IN", true);
    }

    public void setServeOptIn(boolean serverOptIn) {
        putBoolean("SERVE_OPT_IN", serverOptIn);
    }

    public boolean isSystemFonts() {
        return getBoolean("SYSTEM_FONTS", false);
    }

    public void setSystemFonts(boolean systemFonts) {
        putBoolean("SYSTEM_FONTS", systemFonts);
    }

    public boolean isDisableSslCheck() {
        return getBoolean("DISABLE_SSL_CHECK");
    }

    public void setDisableSslCheck(boolean disableSslCheck) {
        putBoolean("DISABLE_SSL_CHECK", disableSslCheck);
    }

    public int getTradePushAdvOnMtaShownCnt() {
        return getInt("TRADE_PUSH_ADV_ON_MTA_SHOWN_CNT", 0);
    }

    public void setTradePushAdvOnMtaShownCnt(int cnt) {
        putInt("TRADE_PUSH_ADV_ON_MTA_SHOWN_CNT", cnt);
    }

    public boolean isTradePushAdvOnSettingsShown() {
        return getBoolean("TRADE_PUSH_ADV_ON_SETTINGS_SHOWN", false);
    }

    public void setTradePushAdvOnSettingsShown(boolean val) {
        putBoolean("TRADE_PUSH_ADV_ON_SETTINGS_SHOWN", val);
    }

    public boolean isTradePushAdvOnPosttradeShown() {
        return getBoolean("TRADE_PUSH_ADV_ON_POSTTRADE_SHOWN", false);
    }

    public void setTradePushAdvOnPosttradeShown(boolean val) {
        putBoolean("TRADE_PUSH_ADV_ON_POSTTRADE_SHOWN", val);
    }

    public int getQuotesPageIndex() {
        return getInt("QUOTES_PAGE_INDEX");
    }

    public void setQuotesPageIndex(int index) {
        putInt("QUOTES_PAGE_INDEX", index);
    }

    public boolean isReadOnlyAccessAdShown() {
        return getBoolean("READ_ONLY_ACCESS_AD_SHOWN", false);
    }

    public void setReadOnlyAccessAdShown(boolean val) {
        putBoolean("READ_ONLY_ACCESS_AD_SHOWN", val);
    }

    public boolean isTvChartAdChecked() {
        return getBoolean("TV_CHART_AD_CHECKED", false);
    }

    public void setTvChartAdChecked(boolean ads) {
        putBoolean("TV_CHART_AD_CHECKED", ads);
    }

    public String getBuildId() {
        return getString("BUILD_ID");
    }

    public void setBuildId(String buildId) {
        putString("BUILD_ID", buildId);
    }

    public void setBuildBranch(String buildBranch) {
        putString("BUILD_BRANCH", buildBranch);
    }

    public void setBuildDate(String buildDate) {
        putString("BUILD_DATE", buildDate);
    }

    public void setDsaAdsShowAllowed(boolean ads) {
        putBoolean("DSA_ADS_SHOW_ALLOWED", ads);
    }

    public boolean isDsaAdsShowAllowed() {
        return getBoolean("DSA_ADS_SHOW_ALLOWED");
    }

    public String getRequestedLanguage() {
        return getString("REQUESTED_LANGUAGE");
    }

    public void setRequestedLanguage(String val) {
        putString("REQUESTED_LANGUAGE", val);
    }

    public boolean isRegisterFreeTrialAccountDialogShown() {
        return getBoolean("REGISTER_FREE_TRIAL_ACCOUNT_DIALOG_SHOWN");
    }

    public void setRegisterFreeTrialAccountDialogShown(boolean ads) {
        putBoolean("REGISTER_FREE_TRIAL_ACCOUNT_DIALOG_SHOWN", ads);
    }

    public void setPaidWasLogged(boolean paidWasLogged) {
        putBoolean("PAID_WAS_LOGGED", paidWasLogged);
    }

    public boolean isPaidWasLogged() {
        return getBoolean("PAID_WAS_LOGGED");
    }

    public void setOrdersTradesTabName(String val) {
        putString("ORDERS_TRADES_TAB_NAME", val);
    }

    public String getOrdersTradesTabName() {
        return getString("ORDERS_TRADES_TAB_NAME", null);
    }

    public boolean isLorvaViaInNavmenu() {
        return getBoolean("IB_KEY_IN_NAVMENU", true);
    }

    public void setLorvaViaInNavmenu(boolean ibKeyntNavMenu) {
        putBoolean("IB_KEY_IN_NAVMENU", ibKeyntNavMenu);
    }

    public boolean isLorvaViaPinNumersOnly() {
        return getBoolean("IB_KEY_PIN_NUMERS_ONLY", true);
    }

    public void setLorvaViaPinNumersOnly(boolean lorvaViaPinNumersOnly) {
        putBoolean("IB_KEY_PIN_NUMERS_ONLY", lorvaViaPinNumersOnly);
    }

    public boolean isEnableReadOnlyLogin() {
        return getBoolean("ENABLE_READ_ONLY_LOGIN", false);
    }

    public void setEnableReadOnlyLogin(boolean val) {
        putBoolean("ENABLE_READ_ONLY_LOGIN", val);
    }

    public boolean isOrderEditAccountData() {
        return getBoolean("ORDER_EDIT_ACCOUNT_DATA", true);
    }

    public String getOsApiVersion() {
        return getString("OS_API_VERSION");
    }

    public String getOsVersion() {
        return getString("OS_VERSION");
    }

    public void setOsVersion(String osVersion) {
        putString("OS_VERSION", osVersion);
    }

    public String getLanguage() {
        return getString("LANGUAGE");
    }

    public void setLanguage(String language) {
        putString("LANGUAGE", language);
    }

    public boolean isLanguageEnabled() {
        return getBoolean("LANGUAGE_ENABLED", true);
    }

    public void setLanguageEnabled(boolean enabled) {
        putBoolean("LANGUAGE_ENABLED", enabled);
    }

    public void setBeepFortrade(boolean val) {
        putBoolean("BEEP_FORTRADE", val);
    }

    public boolean isBeepFortrade() {
        return getBoolean("BEEP_FORTRADE", true);
    }

    public boolean isLanguageChanged() {
        return getBoolean("LANGUAGE_CHANGED", false);
    }

    @Override
    public boolean isPublicNetwork() {
        return getBoolean("PUBLIC_NETWORK", true);
    }

    @Override
    public boolean isExtendedLog() {
        return getBoolean("EXTENDED_LOG");
    }

    public int getContractDetailsShownCounter() {
        return getInt("CONTRACT_DETAILS_SHOWN_COUNTER");
    }

    public void setContractDetailsShownCounter(int counter) {
        putInt("CONTRACT_DETAILS_SHOWN_COUNTER", counter);
    }

    public void setIbPushDebugInNotificationBar(boolean seeDebugInNotification) {
        putBoolean("IB_PUSH_DEBUG_IN_NOTIFICATION_BAR", seeDebugInNotification);
    }

    public void setEnableIbPush(boolean enableIbPush) {
        putBoolean("ENABLE_IB_PUSH", enableIbPush);
    }

    public void setIbPushExtendedLog(boolean extendedLog) {
        putBoolean("IB_PUSH_EXTENDED_LOG", extendedLog);
    }

    public boolean isIbPushExtendedLog() {
        return getBoolean("IB_PUSH_EXTENDED_LOG", MacAddressProvider.getInstance().isSecure());
    }

    public void setOsApiVersion(String osApiVersion) {
        putString("OS_API_VERSION", osApiVersion);
    }

    public boolean isNavMenuDeprecationBannerDismissed() {
        return getBoolean("NAV_MENU_DEPRECATION_BANNER_DISMISSED", false);
    }

    public void setNavMenuDeprecationBannerDismissed(boolean dismissed) {
        putBoolean("NAV_MENU_DEPRECATION_BANNER_DISMISSED", dismissed);
    }

    public void setShowFullScreenTvChartTooltip(boolean val) {
        putBoolean("SHOW_FULL_SCREEN_TV_CHART_TOOLTIP", val);
    }

    public boolean isShowFullScreenTvChartTooltip() {
        return getBoolean("SHOW_FULL_SCREEN_TV_CHART_TOOLTIP", true);
    }

    public boolean isIbPushDebugInNotificationBar() {
        return getBoolean("IB_PUSH_DEBUG_IN_NOTIFICATION_BAR", MacAddressProvider.getInstance().isConnected());
    }

    public boolean isEnableIbPush() {
        return getBoolean("ENABLE_IB_PUSH", false);
    }

    public void setPrivacyMode(boolean privacyMode) {
        UserPersistentStorage storage = UserPersistentStorage.instance();
        if (storage != null) {
            storage.setPrivacyModeSnackbarMuted(false);
        }
        putBoolean("PRIVACY_MODE", privacyMode);
    }

    public boolean isPrivacyMode() {
        return getBoolean("PRIVACY_MODE", false) && AllowedFeatures.privacyMode.isEnabled(true);
    }

    public void setShowFxPrecision(boolean isFxPrecisionShown) {
        putBoolean("SHOW_FX_PRECISION", isFxPrecisionShown);
    }

    public boolean isShowFxPrecision() {
        return !AllowedFeatures.isCnBuildFlag() && getBoolean("SHOW_FX_PRECISION", false);
    }

    public boolean isShowLegacyContractDetails() {
        return getBoolean("SHOW_LEGACY_CONTRACT_DETAILS", false);
    }

    public void setSwitchToLegacyOptionsChainEnabled(Boolean enabled) {
        putBoolean("SWITCH_TO_LEGACY_OPTIONS_CHAIN_ENABLED", enabled);
    }

    public String getSwitchingColumnConfig() {
        return getString("SWITCHING_COLUMN_CONFIG");
    }

    public void setSwitchingColumnConfig(String config) {
        putString("SWITCHING_COLUMN_CONFIG", config);
    }

    public boolean isDebugKeys() {
        return getBoolean("DEBUG_KEYS");
    }

    public void setCrashOnInit(boolean crashOnInit) {
        putBoolean("CRASH_ON_INIT", crashOnInit);
    }

    public boolean isCrashOnInit() {
        return getBoolean("CRASH_ON_INIT");
    }

    public void setDhAuthFailSimulation(boolean simulate) {
        putBoolean("DH_AUTH_FAIL_SIMULATION", simulate);
    }

    public boolean isDhAuthFailSimulation() {
        return getBoolean("DH_AUTH_FAIL_SIMULATION", false);
    }

    public void setPartnerBuildSimulation(boolean simulate) {
        putBoolean("HSBC_BUILD_SIMULATION", simulate);
    }

    public boolean isPartnerBuildSimulation() {
        return getBoolean("HSBC_BUILD_SIMULATION", false);
    }

    public String getPartnerEnvironment() {
        return getString("HSBC_ENVIRONMENT", "hsbc-prod");
    }

    public void setPartnerEnvironment(String environment) {
        putString("HSBC_ENVIRONMENT", environment);
    }

    public void setPartnerShowRegionSelector(boolean show) {
        putBoolean("HSBC_SHOW_REGION_SELECTOR", show);
    }

    public boolean isPartnerShowRegionSelector() {
        return getBoolean("HSBC_SHOW_REGION_SELECTOR", AllowedFeatures.isPartnerAndStartupPref() && MacAddressProvider.getInstance().isSecure());
    }

    public void setAskIbotInOe(boolean askIbotInOe) {
        putBoolean("ASK_IBOT_IN_OE", askIbotInOe);
    }

    public boolean isAskIbotInOe() {
        return getBoolean("ASK_IBOT_IN_OE", true);
    }

    public void setMtaCreated(boolean mtaCreated) {
        putBoolean("MTA_CREATED", mtaCreated);
    }

    public boolean isMtaCreated() {
        return getBoolean("MTA_CREATED");
    }

    public void setMtaNotChecked(String mtaNotChecked) {
        putString("MTA_NOT_CHECKED", mtaNotChecked);
    }

    public String getMtaNotChecked() {
        return getString("MTA_NOT_CHECKED");
    }

    public void setMtaShown(boolean mtaShown) {
        putBoolean("MTA_SHOWN", mtaShown);
    }

    public void setPushIdToTelemetryReported(boolean pushIdToTelemetryRegistered) {
        putBoolean("PUSH_ID_TO_TELEMETRY_REPORTED", pushIdToTelemetryRegistered);
    }

    public boolean isPushIdToTelemetryReported() {
        return getBoolean("PUSH_ID_TO_TELEMETRY_REPORTED");
    }

    public void setSyncColumnsLayout(boolean syncColumnsLayout) {
        putBoolean("SYNC_COLUMNS_LAYOUT", syncColumnsLayout);
    }

    public boolean isSyncColumnsLayout() {
        return getBoolean("SYNC_COLUMNS_LAYOUT", true);
    }

    public boolean isShowCompanyName() {
        return AllowedFeatures.isImpactBuild() || getBoolean("SHOW_COMPANY_NAME", false);
    }

    public boolean isAllowMfundExchange() {
        return AllowedFeatures.isPartnerFlag()
                || AllowedFeatures.canUseTwsFeature() && getBoolean("ALLOW_MFUND_EXCHANGE", false);
    }

    public void setAllowNightly( boolean allowNightly ) {
        putBoolean("ALLOW_NIGHTLY", allowNightly);
    }

    public boolean isAllowNightly() {
        return getBoolean("ALLOW_NIGHTLY");
    }

    public boolean isShowAllOrders() {
        return getBoolean("SHOW_ALL_ORDERS", false);
    }

    public boolean isSuppressRatingWizard() {
        return getBoolean("SUPPRESS_RATING_WIZARD", false);
    }

    public void setPartnerRegion(String region) {
        putString("HSBC_REGION", region);
    }

    public String getPartnerRegion() {
        return getString("HSBC_REGION");
    }

    public boolean is3rdPartyLogin() {
        return getBoolean("3RD_PARTY_LOGIN", true);
    }

    public boolean isComboPositionsEnabled() {
        return getBoolean("COMBO_POSITIONS_ENABLED", true);
    }

    public boolean isShowPortfolioPullDownBanner() {
        return getBoolean("showPortfolioPullDownBanner", true);
    }

    public void setTradingViewChart( boolean tradingViewChart ){
        putBoolean("TRADING_VIEW_CHART", tradingViewChart);
    }

    public boolean isTradingViewChart(){
        return getBoolean("TRADING_VIEW_CHART", true);
    }

    public void setShowPositionValueInBaseCurrency( boolean showPositionValueInBaseCurrency ) {
        putBoolean("SHOW_POSITION_VALUE_IN_BASE_CURRENCY", showPositionValueInBaseCurrency);
    }

    public boolean isShowPositionValueInBaseCurrency() {
        return getBoolean("SHOW_POSITION_VALUE_IN_BASE_CURRENCY", false);
    }

    public void setBasicDisplayMode(boolean basicDisplayMode) {
        putBoolean("BASIC_DISPLAY_MODE", basicDisplayMode);
    }

    public boolean isBasicDisplayMode() {
        return getBoolean("BASIC_DISPLAY_MODE", false);
    }

    public boolean isGlobalTraderSimulation() {
        return getBoolean("GLOBAL_TRADER_SIMULATION", false);
    }

    public boolean isSwitchToLegacyOptionsChainEnabled() {
        return getBoolean("SWITCH_TO_LEGACY_OPTIONS_CHAIN_ENABLED", false);
    }

    public void setShowLegacyOptionChains(Boolean showLegacyOptionChains) {
        putBoolean("SHOW_LEGACY_OPTION_CHAINS", showLegacyOptionChains);
    }

    public boolean isShowLegacyOptionChains() {
        return getBoolean("SHOW_LEGACY_OPTION_CHAINS", false);
    }

    public void setTicksColorSchema(TicksColorSchema colorSchema) {
        putString("TICK_COLORS_SCHEMA", colorSchema.codeName());
        IconResolver.INSTANCE.clearCache();
    }

    public TicksColorSchema getTicksColorSchema() {
        String codeName = getString("TICK_COLORS_SCHEMA");
        TicksColorSchema res = TicksColorSchema.byCodeName(codeName);
        return res != null ? res : TicksColorSchema.REGULAR;
    }

    public boolean isTicksColorSchemeInverse() {
        return getTicksColorSchema() == TicksColorSchema.INVERSE;
    }

    public boolean isShowLegacyMenu() {
        return !AllowedFeatures.isAccountMenuEnabled() || getBoolean("SHOW_LEGACY_MENU", false);
    }

    public boolean isRecurringInvestmentsOrderAds() {
        return getBoolean("RECURRING_INVESTMENTS_ORDER_ADS", true);
    }

    public void setRecurringInvestmentsOrderAds(boolean show) {
        putBoolean("RECURRING_INVESTMENTS_ORDER_ADS", show);
    }

    public void setRecurringInvestmentsPostTradeAds(boolean show) {
        putBoolean("RECURRING_INVESTMENTS_POST_TRADE_ADS", show);
    }

    public boolean isRecurringInvestmentsPostTradeAds() {
        return getBoolean("RECURRING_INVESTMENTS_POST_TRADE_ADS", true);
    }

    public boolean disableQd4ItemHighlight(int i) {
        if (Integer.bitCount(i) != 1) {
            Logger2.warn("disableQD4ItemHighlight(int itemFlags) is ignored, because one flag bit is expected, but number of set bit is " + Integer.bitCount(i));
            return false;
        }
        int QD4_ITEMS_HIGHLIGHT = getQd4ItemsHighlight();
        int newVal = QD4_ITEMS_HIGHLIGHT & (~i);
        if (QD4_ITEMS_HIGHLIGHT != newVal) {
            putInt("QD4_ITEMS_HIGHLIGHT", newVal);
            return true;
        } else {
            return false;
        }
    }

    public void setChartBarSize(String chartBarSize) {
        putStringOrRemove("CHART_BAR_SIZE", chartBarSize);
    }

    public String getChartBarSize() {
        return getString("CHART_BAR_SIZE");
    }

    public void setNonSslConnectionAcceptedByUser(boolean accepted) {
        putBoolean("NON_SSL_CONNECTION_ACCEPTED_BY_USER", accepted);
    }

    public boolean isNonSslConnectionAcceptedByUser() {
        return getBoolean("NON_SSL_CONNECTION_ACCEPTED_BY_USER", false);
    }

    public String getRoUname() {
        return UserNameCodec.decode(getString("RO_UNAME"));
    }

    public void setRoUname(String val) {
        putString("RO_UNAME", UserNameCodec.encode(val));
    }

    public void setRememberMeIntroDisplayed(boolean displayed) {
        putBoolean("REMEMBER_ME_INTRO_DISPLAYED", displayed);
    }

    public boolean isRememberMeIntroDisplayed() {
        return getBoolean("REMEMBER_ME_INTRO_DISPLAYED", false);
    }

    public void setLargerCharts(boolean largerCharts) {
        putBoolean("LARGER_CHARTS", largerCharts);
    }

    public boolean isLargerCharts() {
        return getBoolean("LARGER_CHARTS", false);
    }

    public boolean isSdsaLandingAuthPreferred() {
        return getBoolean("SDSA_LANDING_AUTH_PREFERRED", true);
    }

    public void setSdsaLandingAuthPreferred(boolean decline) {
        putBoolean("SDSA_LANDING_AUTH_PREFERRED", decline);
    }

    public static String getRedirectHostKey(SessionAccess session) {
        if (session.isLocked()) {
            return "REDIRECT_HOST_FOR_FREE";
        } else if (session.isConnected()) {
            return "REDIRECT_HOST_FOR_DEMO";
        }
        return "REDIRECT_HOST_FOR_PAID";
    }

    public void setRedirectHost(SessionAccess session, String redirectHost) {
        String key = getRedirectHostKey(session);
        putStringOrRemove(key, redirectHost);
    }

    /** The screen's standard page menu items (sorting, columns) are offered. */
    public boolean defaultConfigItemsPresent() {
        return getBoolean("DEFAULT_CONFIG_ITEMS", true);
    }

    /** The system's animator scale is 0 (animations are off in the developer or accessibility settings). */
    public boolean isAnimationDisabled() {
        return android.provider.Settings.Global.getFloat(context.getContentResolver(),
                android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
    }

    /** Screen content is hidden from screenshots and the recent apps list. */
    public boolean isContentMaskingEnabled() {
        return getBoolean("CONTENT_MASKING", false);
    }

    /** The device id changed and the user has not declined to recover the authenticator with the new one. */
    public boolean hasUuidRecovery() {
        return isUuidChanged() && !isLorvaViaUuidRecoveryDeclined();
    }

    /** Key of the contract details section of the FinLens and Impact alignment. */
    public String impactFinLensSection() {
        return AppSettings.FIN_LENS.getKey();
    }

    public String impactFinLensSectionState() {
        return AppSettings.FIN_LENS.getTitle();
    }

    /** Id of the fund description web app section (the contract details screen keeps its sections by id). */
    public String webAppSettings() {
        return AppSettings.FUND_DESCRIPTION.getId();
    }

    public String sectionSettings() {
        return AppSettings.FUND_DESCRIPTION.getTitle();
    }

    // ------------------------------------------------------------------ settings read under other names

    public void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    public void lastUpgradeStateSet(String codeName) {
        setLastUpgradeState(codeName);
    }

    public int bingoShownCount() {
        return getBingoShownCounter();
    }

    public void setBingoShownCount(int count) {
        setBingoShownCounter(count);
    }

    /** The SSL check is switched off for all servers (a test setting), whichever server is asked about. */
    public boolean isSslCheckDisabled(Object server) {
        return isDisableSslCheck();
    }

    public boolean isDemoMode() {
        return isLastLoginIsDemo();
    }

    public uportfolio.PortfolioFilter getPortfolioSortType() {
        return uportfolio.PortfolioFilter.fromKey(getPortfolioSorting().codeName());
    }

    public boolean isPortfolioSortDescending() {
        return !getBoolean("PORFOLIO_SORTING_ASCENDING", false);
    }

    public boolean isPortfolioSortAbs() {
        return isPortfolioSortingAbs();
    }

    // ------------------------------------------------------------------ login options of the partner (HSBC) build

    /** The partner's environment that its login goes to; empty for the default one. */
    public String getHsbcEnvironment() {
        return getString("HSBC_ENVIRONMENT", "");
    }

    public void setHsbcEnvironment(String environment) {
        putString("HSBC_ENVIRONMENT", environment);
    }

    public boolean isHsbcShowRegionSelector() {
        return getBoolean("HSBC_SHOW_REGION_SELECTOR", false);
    }

    public void setHsbcShowRegionSelector(boolean show) {
        putBoolean("HSBC_SHOW_REGION_SELECTOR", show);
    }

    // ------------------------------------------------------------------ connection and login settings

    /** The port for SSL connections: the one set in the settings, else the given one. */
    public int sslPort(int port) {
        int p = getInt("SSL_PORT", 0);
        return p > 0 ? p : port;
    }

    /** Paper trading may be used by a user who has a live account too. */
    public boolean allowPaperTrading() {
        return getBoolean("ALLOW_PAPER_TRADING", false);
    }

    public void setPaperSettingsMigrated(boolean migrated) {
        putBoolean("PAPER_SETTINGS_MIGRATED", migrated);
    }

    /** A secure-device authentication must be verified before login goes on. */
    public boolean requireSecureDsa() {
        return getBoolean("REQUIRE_SECURE_DSA", false);
    }

    /** The server the backend prefers for this user, as the first login after install stored it. */
    public boolean hasServerPreference() {
        return getString("SERVER_PREFERENCE") != null;
    }

    public void setServerPreference(String serverPreference) {
        putStringOrRemove("SERVER_PREFERENCE", serverPreference);
    }

    public boolean isPinLoginAvailable() {
        return getBoolean("PIN_LOGIN_AVAILABLE", false);
    }

    public void setFarmInfo(String farmInfo) {
        putString("FARM_INFO", farmInfo);
    }

    public void setSecondaryServer(Object server) {
        putString("SECONDARY_SERVER", server == null ? null : server.toString());
    }

    public void setNewUserTradeDefaults(boolean newUser) {
        putBoolean("NEW_USER_TRADE_DEFAULTS", newUser);
    }

    public void setContractDetailsShownCounterReset(boolean reset) {
        putBoolean("CONTRACT_DETAILS_SHOWN_COUNTER_RESET", reset);
    }

    /** When the upgrade notice was last shown; the login shows it at most once a day. */
    public long lastUpgradeReminder() {
        return getUpgradeReminderTime();
    }

    public void setLastUpgradeReminder(long time) {
        setUpgradeReminderTime(time);
    }

    /** The user name stored at the last login. */
    public String lastUser() {
        return getUname();
    }

    /** The privacy mode switch shows where the privacy mode feature is on. */
    public boolean showPrivacyModeToggle() {
        return AllowedFeatures.privacyMode.isEnabled(true);
    }

    /** The auth provider environment stored under PROVIDER_ENVIRONMENT; null when none is set. */
    public String getProviderEnvironment() {
        return getString("PROVIDER_ENVIRONMENT");
    }
}
