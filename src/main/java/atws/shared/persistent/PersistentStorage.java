package atws.shared.persistent;

import atws.shared.ui.manageitems.ManageableItemConfig;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONObject;

import bulletins.BulletinId;
import encoding.MessageHolder;
import app.contracts.SecType;

/**
 * API for application persistent storage.
 */
public interface PersistentStorage extends AppStateStore {
    void setAllowMobileLogin(boolean allowMobileLogin);

    boolean isTradeButtonSellBuy();

    boolean isShowAveragePrice();

    void setShowAveragePrice(boolean show);

    void setLastNotificationTime(long currentTimeMillis);

    void setBannerDismissed(boolean b);

    boolean isBannerDismissed();

    boolean isNewUserFlow();

    void setTypeFlag(SecType secType, boolean enabled);

    String getServerTimeZone();

    void setLastSymbol(String lastComponent);

    String getLastSymbol();

    boolean isLegacyDisplay();

    void resetDisplayCounters();

    boolean isTradingEnabled();

    void clearCachedLinks();

    /**
     * Takes a raw Map, so the compiler does not check the types of its keys and values; mismatches
     * only show up at run time.
     */
    void putAllSettings(Map settings);

    void setTutorialShown(boolean tutorialShown);

    boolean hasEmail();

    void setRegion(String region);

    boolean isSupportedType(SecType secType);

    boolean isChartIndicators();

    void setCompactMode(boolean cm);

    boolean isImpactBuildSimulation();

    void setShowTips(boolean showTips);

    boolean isShowTips();

    /**
     * The parameter is a LinkedHashSet, which keeps elements in insertion order, so the caller's
     * ordering of recent symbols goes along with the set.
     */
    void setRecentSymbols(LinkedHashSet recentSymbols);

    JSONObject getJsonSettings();

    void setFarm(String farm);

    void setLastSyncTime(long currentTimeMillis);

    void setSessionTimeout(long sessionTimeoutOption);

    void setSoundEnabled(boolean soundEnabled);

    List getSavedLayouts();

    void setAutoLogin(boolean autoLogin);

    void setActivityClass(Class activityClass);

    void setVibrate(boolean vibrate);

    String getLastUser();

    void clearAll();

    Map getSubMap(String prefix);

    void setNotificationsEnabled(boolean notificationsEnabled);

    void setFutureRoll(boolean futureRoll);

    boolean isLandscapeLocked();

    String getLanguage();

    void setLanguage(String language);

    void setCompactLayout(boolean compactLayout);

    boolean isOffline();

    void resetOptions();

    void setFontScale(float scale);

    String getPrefixed(String key);

    MessageHolder getMessageHolder();

    void setCompactTables(boolean compactTables);

    void setTimeZone(String timeZone);

    void flushSettings();

    boolean isAccessibilityMode();

    void setShowGrid(boolean showGrid);

    void setAnimations(boolean animate);

    Class getStartupClass();

    void setPinRequired(boolean required);

    boolean isPinRequired();

    void setQuickTrade(boolean isOn);

    /**
     * Returned as a LinkedHashSet, so iterating it follows insertion order rather than hash order.
     */
    LinkedHashSet getFavorites();

    void clearFavorites();

    Long getLongValue();

    boolean isSecureMode();

    int getIntValue();

    boolean isShowHeader();

    void resetTickColors();

    void setAllowHotbackup(boolean hotbackupEnabled);

    void setBulletinId(BulletinId bullet);

    String getCurrentTab();

    void setCurrentTab(String name);

    void clearLayouts();

    long getLayoutId();

    void setLayoutName(String name);

    Map getAllLayouts();

    void set3rdPartyLogin(boolean _3rd_party_login);

    void putSetting(String key, String value);

    void resetPositions();

    String getPositionsSort();

    void setPositionsSort(String string);

    void putItemConfig(String id, ManageableItemConfig config);

    String getItemConfigKey();

    void setDarkTheme(boolean dark);

    void setLastViewed(String id);

    boolean isComboPositionsEnabled();

    void setRefreshRate(int refreshRate);

    String getVersionName();

    boolean isBiometricEnabled();

    boolean isPushEnabled();

    Map getAllSettings();

    void setLastUserName(String name);

    String getAppId();

    void setTrackingEnabled(boolean tracer_enabled);

    boolean isTrackingEnabled();

    void setHapticFeedback(boolean enable);

    String getPreferredExchange();

    boolean isWebViewEnabled();

    boolean isTicksColorSchemeInverse();

    boolean isFirstLaunch();

    Map getExtraSettings();

    void setShowBadge(boolean showBadge);

    boolean isPartnerBuildSimulation();

    void setNavMenuOrder(String order);

    void setSecureFlag(boolean enable);

    /**
     * A Stream can be traversed only once, so each returned stream supports a single terminal
     * operation and must be fetched again to read the settings a second time.
     */
    Stream streamSettings();

    boolean isSecureFlag();

    boolean isAlertsEnabled();

    void setKeyUuidRecoveryDeclined(boolean declined);

    void putMap(Map map);

    void setMarketDataType(String realTime);

    /** The user's market data type says that the user gets no market data (non-displayable). */
    boolean hasNoMarketData();

    String getStringValue();

    boolean isOrderConfirmEnabled();

    ManageableItemConfig getItemConfig(String id);

    void setCqeCache(String cqe);

    String getPartnerRegion();

    boolean isUuidSimulated();

    void putJsonSettings(JSONObject decoded);

    LinkedHashSet getRecentSymbols();

    String getSessionToken();

    void setSessionList(List sh);

    void setPushEnabled(boolean enabled);

    boolean isNightMode();

    void setDebugMode(boolean debugMode);

    boolean isOneClickTrading();

    float getFloatValue();

    void setShowNews(boolean b);

    long getTimestamp();

    void resetTimestamps();

    void clearCache();

    void setSoundOn(boolean soundON);

    void setVibrateOn(boolean vibrateON);

    BulletinId getBulletin();

    String getUserName();

    long getLastLoginTime();

    void setLastLoginTime(long time);

    boolean isLoginRequired();

    int getRetryCount();

    void putPair(String key, String value);

    void setShowTutorial(boolean enabled);

    String getRegionName();

    String getSecretKey();

    void setFavorites(LinkedHashSet favorites);

    void removeSetting(String key);

    boolean isAutoLock();

    long getAutoLockTimeout();

    void setExtraSettings(Map extra);

    boolean isFirstTimeUse();

    void setDebugLogging(boolean enabled);

    String getLogPath();

    void setDhAuthFailSimulation(boolean dhAuthFailSimulation);

    boolean isNewsEnabled();

    void setBadgeCount(int badgeCount);

    Class getLoginClass();

    void setRememberMe(boolean checked);

    void setDefaultTab(String name);

    boolean isShowBadge();

    void setAllowScreenshot(boolean b);

    void setLoginClass(Class class1);

    boolean isReadOnly();

    int getBadgeCount();

    String getSsoToken();

    boolean isAccessibilityEnabled();

    String getUrlPath();

    void setLastRefresh(long ts);

    /**
     * The argument is a Stream, which can be traversed only once; after an implementation has read
     * it, the caller cannot reuse it.
     */
    void setStreamSettings(Stream settings);

    void setUserNameHint(String usernameHint);

    void setShowSplash(boolean showSplash);

    boolean isDisableSslCheck();

    String getUserAgent();

    boolean isHideBalances();

    void setKeepScreenOn(boolean keepScreenOn);

    void setUseFingerprint(boolean selected);

    boolean isEnabledFor(boolean enableByDefault);

    boolean isAutoUpdate();

    void setDefaultAccount(String selectedAccount);

    /** The id of the account the user selected (setDefaultAccount); null when none was. */
    String selectedAccount();

    /**
     * Puts map of string pairs with given prefix to storage.
     *
     * @param prefix Prefix for new keys added to persistent storage.
     * @param map    Hash of string pairs to be added.
     */
    public void putNamedMap(String prefix, Map map);

    // The last screen, as the navigation restores it after login (stored by the user storage).

    Class getLastActiveActivity();

    /** The root fragment that the last active activity showed. */
    Class getLastActiveRootFragment();

    /** The extra data of the last active fragment, which a restored page must match. */
    String getLastActiveFragment();

    Class getLastFragmentClass();

    void setLastFragmentClass(Class fragmentClass);

    void setLastFragmentExtras(String extras);

    /** The last screen is restored (rather than the default page) when one is stored. */
    boolean restoreLastActivity();

    void setHomePageShown(boolean shown);

    /** The user opened the feedback from the navigation menu. */
    void setFeedbackFromMenu(boolean fromMenu);

    void setPendingTasksShownTime(long time);

    // The bottom navigation menu (its items, comma-joined ids) and its hint.

    String getBottomMenuItems();

    void setBottomMenuItems(String items);

    /** Orders and trades is one of the bottom menu's items. */
    boolean getOrdersTradesVisible();

    void setOrdersTradesVisible(boolean visible);

    /** Orders and trades opens in the root screen (as a bottom menu page), not as a screen of its own. */
    boolean isOpenInRoot();

    /** Items waiting to join the default bottom menu (comma-joined ids), or null. */
    String getPendingItems();

    void setPendingItems(String items);

    boolean isBottomHintShown();

    void setBottomHintShown(boolean shown);

    int getBottomHintCount();

    void setBottomHintCount(int count);

    /** Named string values that dialogs remember (e.g. "don't show again", the last selection); kept in the storage. */
    Map getStringMap();

    /** The order of the contract details tabs (their codes). */
    void saveCdTabs(String codes);

    String cdTabs();

    // Members of the user storage as UserPersistentStorage implements them (and screens call them).

    boolean hasIbBotUserState();
    void decrementIbBotUserState();
    void setInitialized();
    boolean isNewUser();
    void clearNewUser();
    List prevImportedPages();
    void setPrevImportedPages(List pages);
    void markWatchlistChanged();
    void saveQuotePages(List pages, Runnable uponCompletionRunnable);
    void markQuotesDirty();
    void clearQuotesDirty();
    void savePrimaryAllocations(Map allocations);
    void saveSecondaryAllocations(Map allocations);
    void setHasImported();
    utils.QuoteList quotePages();
    void saveQuotePagesIfNeeded(Runnable uponCompletionRunnable);
    void setPermissionTimestamp(String timeStamp);
    long lastFyiResetTime();
    void setLastFyiResetTime(long lastFYIResetTime);
    String lastActiveFragmentExtra();
    void setLastActiveFragmentExtra(String lastActiveFragmentExtra);
    Class lastActiveFragment();
    void setLastActiveFragment(Class cls);
    Class lastActiveActivity();
    void setLastActiveActivity(Class cls);
    void setWatchlistRegionDefaultsImported(boolean wasImported);
    void setWatchlistReservedIdsImported(boolean value);
    boolean showCancelledOrders();
    boolean showFilledOrders();
    void setShowFilledOrders(boolean value);
    void setShowCancelledOrders(boolean value);
    boolean tradeOrderDetailsExpanded();
    void tradeOrderDetailsExpanded(boolean expanded);
    boolean watchlistReservedIdsImported();
    boolean watchlistRegionDefaultsImported();
    boolean isSearchFilterSelected(SecType type);
    void setSearchFilter(SecType type, boolean selected);
    void setScannerFilters(String key, String filtersString);
    String scannerFilters(String key);
    void setLastReadBulletin(BulletinId bulletinId);
    BulletinId lastReadBulletin();
    boolean isUserStorage();
    String bottomMenuId();
    void setBottomMenuId(String launchpadId);
    void setDeleteCloudFile(boolean allow);
    boolean deleteCloudFile();
    void setShowExchangeCodes(boolean showCodes);
    boolean showExchangeCodes();
    boolean paperAccountNoLongerPreviewAccepted();
    void setPaperAccountNoLongerPreviewAccepted(boolean value);
    String searchFilterString();
    /** The sec types the company search looks in: the stored search filter. */
    default String companySearchSecTypes() {
        return searchFilterString();
    }
    void setOptionsToolsOpened(boolean value);
    boolean optionsToolsOpened();
    boolean shownWatchlistImport();
    void setShownWatchlistImport(boolean value);
    Long webMessagesMuteTime();
    void setWebMessagesMuteTime();
    boolean allowAutoDelayed();
    void setAllowAutoDelayed(boolean value);
    int consumeOptionExerciseSelectedFilterIndex();
    /** Saves the option exercise filter by its index (read once by consumeOptionExerciseSelectedFilterIndex). */
    void setOptionFilterIndex(int index);
    int optionExerciseExpiringInDays();
    void setOptionExerciseExpiringInDays(int days);
    String optionExerciseSelectedFilterId();
    void setOptionExerciseSelectedFilterId(String id);
    void setTradeActionsExpanded(boolean value);
    boolean tradeActionsExpanded();
    void setOrdAnyMdSeen(boolean value);
    boolean ordAnyMdSeen();
    /** The notice that the approved (ORDANYMD) account was revoked has been shown. */
    boolean isOrdAnyMdRevokeShown();
    /** The user's storage is set up for this login (the watchlists and the FYI handler may use it). */
    void setReady(boolean ready);
    void setWatchlistImportFromLibrary(boolean value);
    String watchlistMigrateSource();
    void setSaveWatchlistToCloud(boolean save);
    boolean saveWatchlistToCloud();
    String orderLastUsedAllocation();
    void setOrderLastUsedAllocation(String order);
    String allocationGroupsSecondaryExpandState();
    void setAllocationGroupsSecondaryExpandState(String order);
    String allocationGroupsExpandState();
    void setAllocationGroupsExpandState(String order);
    void setCloudScanners(String value);
    String cloudScanners();
    boolean fenleMexMigrateDone();
    void setFenleMexMigrateDone(boolean value);
    void setBottomHelpPopupShown(boolean value);
    boolean bottomHelpPopupShown();
    void setBottomMenuEdited(boolean value);
    boolean bottomMenuEdited();
    void setBottomMenuHasTransactions(boolean value);
    boolean bottomMenuHasTransactions();
    void setDispensableCdSections(LinkedHashSet dispensible);
    void setOrderedCdSections(LinkedHashSet order);
    LinkedHashSet orderedCdSections();
    LinkedHashSet dispensableCdSections();
    Map cdSectionsMapping();
    void setQuoteDetailsShowPnlPercent(boolean value);
    boolean quoteDetailsShowPnlPercent();
    String quoteDetailsTabs();
    void setQuoteDetailsTabs(String json);
    void setShownImpactWatchlistNotification(boolean value);
    boolean shownImpactWatchlistNotification();
    void setSimplifiedOrderEntry(boolean value);
    boolean isSimplifiedOrderEntry();
    String news2DefaultLanguage();
    void setNews2DefaultLanguage(String language);
    void setImpactOrderEntryPricePanelExpanded(boolean value);
    boolean impactOrderEntryPricePanelExpanded();
    void setCd4MktDataPanelExpanded(boolean value);
    boolean cd4MktDataPanelExpanded();
    void setCd4UnderlyingTabSelected(boolean value);
    boolean cd4UnderlyingTabSelected();
    void setTradingPermissionOptionsTapped(boolean value);
    boolean tradingPermissionOptionsTapped();
    boolean displayCashRows();
    void setDisplayCashRows(boolean show);
    void saveMessages();
    void setShownHomePage(boolean value);
    boolean shownHomePage();
    void setPortfolioRibbonDropdownOpened(boolean opened);
    boolean portfolioRibbonDropdownOpened();
    storageitems.MessageHolder getMessages();
    void setLaunchpadType(String launchpadType);
    String launchpadType();
    void clearMessages();
    String permissionTimestamp();
    boolean hasOptionPermission();
    void setHasOptionPermission(boolean has);
    void setUserAccessRightsData(String jsonArray);
    String userAccessRightsData();
    void setBottomMenuHintCounter(int num);
    int bottomMenuHintCounter();
    boolean hasImported();
    void saveLayouts();
    void resetInitialization();
    boolean recurringTransactions();
    void setRecurringTransactions(boolean value);
    boolean recurringInvestment();
    void setRecurringInvestment(boolean value);
    void setCdSectionsMapping(Map mapping);
    void saveCdSections();
    void setPushNotificationsEnabled(boolean value);
    boolean pushNotificationsEnabled();
    void saveManageableItemConfig(String type, ManageableItemConfig config);
    long lastShownToastPendingTasks();
    void setLastShownToastPendingTasks(long value);
    void setLastShownCqeLoginMessages(long time);
    long lastShownCqeLoginMessages();
    void setLastSuccessCqePortalPendingTasks(long time);
    long lastSuccessCqePortalPendingTasks();
    ManageableItemConfig manageableItemConfig(String type);
    boolean isPrivacyModeSnackbarMuted();
    void setPrivacyModeSnackbarMuted(boolean mute);
    Stream portfolioPages();
    void setPortfolioPages(Stream portfolioPages);
    JSONObject getAbFeaturesCache();
    void setAbFeaturesCache(JSONObject featuresCache);
    void setScannerMessageSeen(boolean seen);
    float chartZoom();
    void setChartZoom(float level);
    void setPaperUserLoggedInAsApplicant(boolean applicantAccessRight);
    void clearQuoteCaches();
    app.contracts.ContractGroup getGroup(String key);
    int quotePageIndex();
    void setQuotePageIndex(int quotePageIndex);
    boolean scannerMessageSeen();
    String gcmRegistrationId();
    void setFeedbackTooltipShown(boolean seen);
    boolean feedbackTooltipShown();
    boolean shownMidpriceHelp();
    void setShownMidpriceHelp(boolean seen);

    /** The user accepted the book trader's order agreement (Dialogs.createAgreementDialog). */
    void setAgreementAccepted(boolean accepted);

    /** The flag that setAgreementAccepted stores; false until the user accepted. */
    boolean isAgreementAccepted();
    void setLastTradeSortId(String tradeSortId);
    String lastTradeSortId();
    void setCounters(String counters);
    String counters();
    boolean isQuotesDirty(boolean checkExpired);
    void setTradeLaunchpadWatchlist(String watchlist);
    String tradeLaunchpadWatchlist();
    boolean ccpScannersCloudMigrateDone();
    void setCcpScannersCloudMigrateDone(boolean value);
    void setContractClarificationTimeStamp(String value);
    String contractClarificationTimeStamp();
    void setShownTooltips(String tooltipsId);
    String shownTooltips();
    PreferencesWrapper getPreferences();
    void saveAllocations(String segment, Map allocations);
    Map allocations(String segment);

    /** The option chain settings saved for the underlying (e.g. "exch", its exchange), or the defaults. */
    Map getChainSettingsByUnderlying(String underlying);

    void saveChainSettings(String underlying, Map settings);

    /** The option chain settings of every underlying (STRIKES, STANDARD_DEVIATION, DISPLAY). */
    Map getGlobalSettings();

    /** The filters chosen for the scanner (its options as JSON objects, separated by U+FFFC); "" when none. */
    String scannerOptions(String scannerName);

    void saveScannerFilters(String scannerName, String options);
    Map primaryAllocations();
    Map secondaryAllocations();
    void setCd4WebSections(String key, String value);

    // Further members that screens call, on the user storage's own keys.

    void setLastActivityClass(Class activityClass);

    Class lastActivityClass();

    Class lastFragmentClass();

    void setFeedbackShown(boolean shown);

    boolean isFeedbackShown();

    boolean isScannersFooterClosed();

    void setScannersFooterClosed(boolean closed);

    /** The scanners kept in the cloud (JSON array). */
    String getScannersData();

    void putScannersData(String json);

    /** The watchlists the user chose to sync (the ones imported before). */
    List getSelectedWatchlists();

    /** Watchlists are not saved to the cloud. */
    boolean isSyncDisabled();

    /** Keeps the names of the watchlists chosen to sync (null: none), which getSelectedWatchlists gives. */
    void saveQuotePages(List pageNames);

    /** The user that the permission info (trading permissions disclosure) was shown to, and whether it was agreed. */
    void setPermissionInfoUser(String user);

    String getPermissionInfoUser();

    void setPermissionInfoAgreed(Boolean agreed);

    /** The language the searchable news last took, as news2DefaultLanguage stores it. */
    String newsLanguage();

    boolean isHomepagePreloadDisabled();

    /** Market type fields are subscribed where the exchange codes show (showExchangeCodes). */
    boolean isShowMarketTypes();

    /** Drops the stored session token and session list when the user session is over. */
    void resetSessionData();

    void setSessionActive(boolean active);

    String getExpandedGroups();

    void setExpandedGroups(String keys);

    String getSecondaryExpandedGroups();

    void setSecondaryExpandedGroups(String keys);

    boolean isMktDataExpanded();

    void setMktDataExpanded(boolean expanded);

    boolean isUnderlyingTabSelected();

    void setUnderlyingTabSelected(boolean selected);

    boolean isPricePanelExpanded();

    void setPricePanelExpanded(boolean expanded);

    boolean isPortfolioRibbonOpened();

    void setPortfolioRibbonOpened(boolean opened);

    String getSelectedWatchlist();

    void setSelectedWatchlist(String name);

    String getLastVisitedPageId();

    void setLastVisitedPageId(String pageId);
}
