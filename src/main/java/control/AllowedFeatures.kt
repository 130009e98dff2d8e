/*
 * Holds, for the current session, which features the backend allows, as one BigInteger bitmap that
 * every check reads. handleRedirect parses the backend's hexadecimal text into that bitmap and
 * then notifies the registered listeners; reset returns to the not-loaded state, in which checks
 * that take a default return it. Each Feature in the companion takes the next bit number as it is
 * built, so the declaration order there is the mapping onto the backend's bits. The many named
 * checks are thin reads of one bit each through has. The companion's shared instance is the object
 * Feature.isAllowed and the static checks consult; only the impact-build test reads a setting and
 * a system property instead.
 */
package control

import atws.shared.persistent.PreferencesWrapper
import java.math.BigInteger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What the backend allows this session to use. The backend sends the allowed features in the
 * ALLOWED_FEATURES field as a hexadecimal bitmap; bit n stands for the feature registered with
 * bit n in [Feature] below (numbered in the order they are declared, from 0). Until a bitmap
 * arrives no feature is allowed, and the checks that take a default return it.
 *
 * Which build runs, the main or the impact build, is no feature of the session: it is the
 * IMPACT_BUILD_SIMULATION setting of the app's settings (registered at the start through
 * features.Features.setAppConfig), or the system property "impactBuild".
 */
class AllowedFeatures {
    /**
     * Null means no bitmap has arrived since start or the last reset; ZERO means one arrived that
     * allows nothing, which includes text that failed to parse. Volatile so a check on any thread
     * sees the latest bitmap that handleRedirect or reset stored, without locking.
     */
    @Volatile
    private var bits: BigInteger? = null
    /**
     * Copy-on-write list: handleRedirect iterates a snapshot, so a listener can be removed during
     * the loop (as the non-persistent ones are). Listeners added or removed on other threads don't
     * disturb a notification already in progress.
     */
    private val featureListeners = CopyOnWriteArrayList<FeatureListener>()
    /**
     * Told of every new bitmap through onAccountChanged; unlike the feature listeners, none of
     * these is dropped after hearing one.
     */
    private val accountListeners = CopyOnWriteArrayList<AllowedFeaturesListener>()

    /** One feature that the bitmap can allow. */
    class Feature(bit: Int, name: String) : FeatureBit(bit, name) {
        // Always asks the shared companion instance, not any other AllowedFeatures a caller may
        // hold, so a Feature answers for the current session's bitmap. False until a bitmap
        // arrives and again after reset.
        fun isAllowed(): Boolean = instance.has(this)

        /** Before the features are loaded the default answers. */
        fun isAllowed(defaultValue: Boolean): Boolean = if (instance.isFeaturesLoaded()) isAllowed() else defaultValue

        // Same answer as isAllowed(); both names read the one bit, and a caller may use either.
        fun isEnabled(): Boolean = isAllowed()

        // Example: before any bitmap, isEnabled(true) gives true; once a bitmap with this bit
        // clear arrives, it gives false whatever the default, and a later reset makes it give the
        // default again.
        fun isEnabled(defaultValue: Boolean): Boolean = isAllowed(defaultValue)

        // Gives the name and the live answer, e.g. CLOUD=false before any bitmap has arrived, so a
        // log line shows the current value rather than the bit number.
        override fun toString(): String = name + "=" + isAllowed()
    }

    /**
     * Reads the volatile field once into a local, so the null test and the bit test see the same
     * bitmap even if reset or handleRedirect runs on another thread in between. Accepts any
     * FeatureBit, not only the Feature constants below, so the answer is only meaningful for bit
     * numbers that follow the backend's numbering.
     */
    fun has(feature: FeatureBit): Boolean {
        val b = bits
        return b != null && feature.isSet(b)
    }

    /**
     * True from the first handleRedirect on, even when its text failed to parse and the bitmap is
     * ZERO, until reset. This is what separates allowed nothing from not told yet for the checks
     * that take a default.
     */
    fun isFeaturesLoaded(): Boolean = bits != null

    /** The server that the backend prefers for this user (SERVER_PREFERENCE, sent with the features); null until sent. */
    @Volatile
    var serverPreference: String? = null

    /** Whether the backend sorts the portfolio itself (SERVER_SORTING, sent with the features; "true"/"1"); null until sent. */
    @Volatile
    var serverSortingFlag: String? = null

    /** The portfolio's request under way is subscribed (RecordFlagBinder passes portfolio flags on only then). */
    val isPortfolioSubscribed: Boolean get() = uportfolio.UPortfolio.current()?.isSubscribed() == true

    /** No feature is allowed: none arrived yet, or the backend allows none. */
    fun isEmpty(): Boolean = bits.let { it == null || it.signum() == 0 }

    /**
     * Takes the bitmap from the backend (hexadecimal; null or empty allows nothing) and tells the
     * listeners. A listener that isn't persistent hears it once.
     */
    fun handleRedirect(value: String?) {
        // Each call replaces the whole bitmap; nothing merges with the previous one, so a feature
        // whose bit is clear in the new text stops being allowed at once.
        bits = try {
            // Null or empty give ZERO directly. Text of blanks only passes this test but trims to
            // an empty string, which BigInteger rejects, so it ends as ZERO through the catch.
            // Example: "1F" parses to 31, binary 11111. The bitmap can grow past 64 bits because
            // the companion registers 260 features, numbered 0 to 259.
            if (value.isNullOrEmpty()) BigInteger.ZERO else BigInteger(value.trim(), 16)
        } catch (e: NumberFormatException) {
            // Malformed text neither keeps the old bitmap nor leaves null: it allows nothing, and
            // isFeaturesLoaded still turns true, so the default-taking checks stop returning their
            // defaults.
            BigInteger.ZERO
        }
        // Listeners run on the thread that called handleRedirect, after the new bitmap is stored,
        // so a listener that calls has already sees it. The second argument is always true here.
        for (l in featureListeners) {
            l.onFeaturesChanged(this, true)
            // A non-persistent listener is removed right after its first notification and has to
            // add itself again to hear the next bitmap. Removing inside the loop is allowed
            // because the loop walks the list's snapshot.
            if (!l.isPersistent()) {
                featureListeners.remove(l)
            }
        }
        // Account listeners run only after every feature listener has been told, and all of them
        // stay registered.
        for (l in accountListeners) {
            l.onAccountChanged(this, true)
        }
    }

    /** Forgets the features of the session that ended. */
    fun reset() {
        // Back to null, not ZERO, so checks with a default return it again until the next bitmap.
        // No listener hears of the reset.
        bits = null
        // The backend values that arrive with the features are forgotten together with them, and
        // read null again until sent anew.
        serverPreference = null
        serverSortingFlag = null
    }

    /**
     * addIfAbsent keeps a listener from being registered twice, so each notification reaches it
     * once; adding one that is already there changes nothing.
     */
    fun addListener(listener: FeatureListener) {
        featureListeners.addIfAbsent(listener)
    }

    /**
     * Removing one that was never added, or was already dropped as non-persistent, does nothing.
     */
    fun removeListener(listener: FeatureListener) {
        featureListeners.remove(listener)
    }

    /**
     * Same rule as for feature listeners. The overload is picked by the argument's static type, so
     * an object implementing both listener interfaces needs a cast to choose one.
     */
    fun addListener(listener: AllowedFeaturesListener) {
        accountListeners.addIfAbsent(listener)
    }

    /**
     * Drops the object from the account list only; a feature-listener registration of the same
     * object stays.
     */
    fun removeListener(listener: AllowedFeaturesListener) {
        accountListeners.remove(listener)
    }
    /**
     * Every check from here down reads one bit through has: false before any bitmap arrives and
     * false again after reset. Several names read the same bit, and such names always agree.
     */
    fun allowAskIbot(): Boolean = has(ASK_IBOT)
    fun allowBondAndFundDetails(): Boolean = has(BOND_AND_FUND_DETAILS)
    fun allowCloseRestrictedPosition(): Boolean = has(CLOSE_RESTRICTED_POSITION)
    fun allowCloud(): Boolean = has(CLOUD)
    fun allowCommissionPreview(): Boolean = has(COMMISSION_PREVIEW)
    fun allowCymeRex(): Boolean = has(CYME_REX)
    /**
     * Reads EXCHANGE_CODES, the same bit as allowsExchangeCodes below.
     */
    fun allowExchangeCodes(): Boolean = has(EXCHANGE_CODES)
    /**
     * Reads EXIT_STRATEGY, as isExitStrategyAllowed does.
     */
    fun allowExitStrategy(): Boolean = has(EXIT_STRATEGY)
    fun allowIv(): Boolean = has(IV)
    fun allowLiquidationTrades(): Boolean = has(LIQUIDATION_TRADES)
    fun allowMidPriceHelpWebApp(): Boolean = has(MID_PRICE_HELP_WEB_APP)
    fun allowNextGenContractDetails(): Boolean = has(NEXT_GEN_CONTRACT_DETAILS)
    fun allowOptionExercise(): Boolean = has(OPTION_EXERCISE)
    fun allowPostOrderScreen(): Boolean = has(POST_ORDER_SCREEN)
    fun allowPostTradeWebApp(): Boolean = has(POST_TRADE_WEB_APP)
    fun allowPriceChart(): Boolean = has(PRICE_CHART)
    fun allowResearch(): Boolean = has(RESEARCH)
    fun allowReuters2(): Boolean = has(REUTERS2)
    /**
     * TAX_OPTIMIZER is read by four members here: this one, isTaxOptimizerAllowed,
     * isTaxOptimizerEnabled and the taxOptimizerEnabledFlag property; all four always give the
     * same answer.
     */
    fun allowTaxOptimizer(): Boolean = has(TAX_OPTIMIZER)
    fun allowTradingSettings(): Boolean = has(TRADING_SETTINGS)
    fun allowsCloseAllPositions(): Boolean = has(CLOSE_ALL_POSITIONS)
    fun allowsCloudScanners(): Boolean = has(CLOUD_SCANNERS)
    fun allowsCurrencyConversion(): Boolean = has(CURRENCY_CONVERSION)
    fun allowsExchangeCodes(): Boolean = has(EXCHANGE_CODES)
    fun allowsMultipleValues(): Boolean = has(MULTIPLE_VALUES)
    fun alternateExchangeEnabled(): Boolean = has(ALTERNATE_EXCHANGE)
    fun companySearchEnabled(): Boolean = has(COMPANY_SEARCH)
    fun eventContractsSsoEnabled(): Boolean = has(EVENT_CONTRACTS_SSO)
    /**
     * Same EXTENDED_FIELDS bit as isExtendedFieldsEnabled.
     */
    fun extendedFieldsEnabled(): Boolean = has(EXTENDED_FIELDS)
    fun forceNextGenContractDetails(): Boolean = has(FORCE_NEXT_GEN_CONTRACT_DETAILS)
    fun getAllRequests(): Boolean = has(GET_ALL_REQUESTS)
    fun getRouteId(): Boolean = has(GET_ROUTE_ID)
    fun hasDetailedPositions(): Boolean = has(DETAILED_POSITIONS)
    fun hasGreeks(): Boolean = has(GREEKS)
    fun hasIncompleteApplication(): Boolean = has(INCOMPLETE_APPLICATION)
    fun hasOrderDefaults(): Boolean = has(ORDER_DEFAULTS)
    fun ignoreCloseRestriction(): Boolean = has(IGNORE_CLOSE_RESTRICTION)
    /**
     * Like every check here, false until a bitmap arrives, whatever the session's real state is at
     * that moment.
     */
    fun isAccountChanging(): Boolean = has(ACCOUNT_CHANGING)
    fun isActive(): Boolean = has(ACTIVE)
    /**
     * isAllocationEnabled and isAllocationMode both read ALLOCATION; ALLOCATION_INFO is a separate
     * bit.
     */
    fun isAllocationEnabled(): Boolean = has(ALLOCATION)
    fun isInverseTicksAllowed(): Boolean = has(INVERSE_TICKS)
    /** Table rows may expand to show more of their record. */
    fun isExpandEnabled(): Boolean = has(EXPAND_ROWS)
    /**
     * optionRollEnabled and isOptionRollEnabled both read OPTION_ROLL.
     */
    fun optionRollEnabled(): Boolean = has(OPTION_ROLL)
    fun isAllocationInfoEnabled(): Boolean = has(ALLOCATION_INFO)
    fun isAllocationMode(): Boolean = has(ALLOCATION)
    fun isAllowHaltedEnabled(): Boolean = has(ALLOW_HALTED)
    fun isAllowed(): Boolean = has(IS_ALLOWED)
    fun isApplicantEnabled(): Boolean = has(APPLICANT)
    fun isAvailable(): Boolean = has(AVAILABLE)
    fun isBondTradingEnabled(): Boolean = has(BOND_TRADING)
    fun isCalendarEnabled(): Boolean = has(CALENDAR)
    fun isChartTraderEnabled(): Boolean = has(CHART_TRADER)
    fun isCompactChainAllowed(): Boolean = has(COMPACT_CHAIN)
    fun isConnected(): Boolean = has(CONNECTED)
    /**
     * isConversionAllowed and isConversionEnabled read the same CONVERSION bit;
     * CURRENCY_CONVERSION is another one.
     */
    fun isConversionAllowed(): Boolean = has(CONVERSION)
    fun isConversionEnabled(): Boolean = has(CONVERSION)
    fun isCqeEnabled(): Boolean = has(CQE)
    fun isRatingSolicitationEnabled(): Boolean = has(RATING_SOLICITATION)
    /**
     * Same CRYPTO_SUPPORTED bit as the isCryptoEnabled property below; CRYPTO_PLUS is a separate
     * bit.
     */
    fun isCryptoSupported(): Boolean = has(CRYPTO_SUPPORTED)
    /**
     * Same CYME_REX bit as allowCymeRex.
     */
    fun isCymeRex(): Boolean = has(CYME_REX)
    fun isDarkMode(): Boolean = has(DARK)
    fun isDebugPnlEnabled(): Boolean = has(DEBUG_PNL)
    fun isDerivativeTradingAllowed(): Boolean = has(DERIVATIVE_TRADING)
    fun isDescriptionSuffixEnabled(): Boolean = has(DESCRIPTION_SUFFIX)
    fun isEligibilityAllowed(): Boolean = has(ELIGIBILITY)
    fun isEnabled(): Boolean = has(IS_ENABLED)
    fun isExitStrategyAllowed(): Boolean = has(EXIT_STRATEGY)
    fun isExtendedFieldsEnabled(): Boolean = has(EXTENDED_FIELDS)
    fun isFaEnabled(): Boolean = has(FA)
    fun isFlagAllowed(): Boolean = has(FLAG)
    fun isFullPortfolioEnabled(): Boolean = has(FULL_PORTFOLIO)
    fun isFuturesSupported(): Boolean = has(FUTURES_SUPPORTED)
    fun isFyiEnabled(): Boolean = has(FYI)
    fun isGfisAttributionEnabled(): Boolean = has(GFIS_ATTRIBUTION)
    fun isGfisEnabled(): Boolean = has(GFIS)
    fun isHeartbeatEnabled(): Boolean = has(HEARTBEAT)
    fun isHomepageConfigEnabled(): Boolean = has(HOMEPAGE_CONFIG)
    fun isHotbackupAllowed(): Boolean = has(HOTBACKUP)
    fun isIconTextEnabled(): Boolean = has(ICON_TEXT)
    fun isInitialized(): Boolean = has(INITIALIZED)
    fun isLegacyFlagDisabled(): Boolean = has(LEGACY_FLAG_DISABLED)
    fun isLiteUserEnabled(): Boolean = has(LITE_USER)
    fun isLoggedIn(): Boolean = has(LOGGED_IN)
    fun isLoginAllowed(): Boolean = has(LOGIN)
    fun isMarketDataFeatureEnabled(): Boolean = has(MARKET_DATA_FEATURE)
    fun isNewFormat(): Boolean = has(NEW_FORMAT)
    fun isNoUnused(): Boolean = has(NO_UNUSED)
    fun isOnDemandAccountListEnabled(): Boolean = has(ON_DEMAND_ACCOUNT_LIST)
    fun isOptionChainEnabled(): Boolean = has(OPTION_CHAIN)
    fun isOptionExerciseHidden(): Boolean = has(OPTION_EXERCISE_HIDDEN)
    fun isOptionRollEnabled(): Boolean = has(OPTION_ROLL)
    /**
     * OPTIONS is also read by supportsOptions, and through these two by isOptionsTradingSupported,
     * isOptionsTradingAllowed and, negated, isOptionsRestricted.
     */
    fun isOptionsAllowed(): Boolean = has(OPTIONS)
    fun isOptionsPreviewEnabled(): Boolean = has(OPTIONS_PREVIEW)
    fun isOrdAnyMdEnabled(): Boolean = has(ORD_ANY_MD)
    fun isOrderGroupEnabled(): Boolean = has(ORDER_GROUP)
    fun isOrderingAllowed(): Boolean = has(ORDERING)
    fun isPartitionEnabled(): Boolean = has(PARTITION)
    fun isPhysicalDeliveryEnabled(): Boolean = has(PHYSICAL_DELIVERY)
    fun isPnlEnabled(): Boolean = has(PNL)
    fun isPositionContextEnabled(): Boolean = has(POSITION_CONTEXT)
    fun isPositionDetailsEnabled(): Boolean = has(POSITION_DETAILS)
    fun isPostTradeWebappEnabled(): Boolean = has(POST_TRADE_WEBAPP)
    fun isPushEnabled(): Boolean = has(PUSH)
    /**
     * READ_ONLY is bit 93 by its place in the companion's order; hasFullAccess below is its
     * negation, so it answers true before any bitmap arrives.
     */
    fun isReadOnly(): Boolean = has(READ_ONLY)
    /** The session may trade: it is not a read-only one. */
    fun hasFullAccess(): Boolean = !isReadOnly()
    /**
     * READ_ONLY_ACCESS is a bit of its own; hasFullAccess consults only READ_ONLY, not this one.
     */
    fun isReadOnlyAccessEnabled(): Boolean = has(READ_ONLY_ACCESS)
    fun isReady(): Boolean = has(READY)
    /**
     * Same REALIZED_PNL bit as realizedPnlEnabled.
     */
    fun isRealizedPnlEnabled(): Boolean = has(REALIZED_PNL)
    fun isRefreshOnly(): Boolean = has(REFRESH_ONLY)
    fun isReloginAllowed(): Boolean = has(RELOGIN)
    fun isRestoring(): Boolean = has(RESTORING)
    /**
     * Same RESTRICTED bit as the companion's isRestrictedMode; RESTRICTED_ACCESS and
     * RESTRICTED_BUILD are other bits.
     */
    fun isRestricted(): Boolean = has(RESTRICTED)
    fun isRestrictedAccess(): Boolean = has(RESTRICTED_ACCESS)
    fun isRoutingDecisionEnabled(): Boolean = has(ROUTING_DECISION)
    fun isScannerAllowed(): Boolean = has(SCANNER)
    fun isScannersWebAppEnabled(): Boolean = has(SCANNERS_WEB_APP)
    fun isSha1ReadOnlyEnabled(): Boolean = has(SHA1_READ_ONLY)
    fun isShortSaleDataEnabled(): Boolean = has(SHORT_SALE_DATA)
    fun isShowPositionAggregationContextEnabled(): Boolean = has(SHOW_POSITION_AGGREGATION_CONTEXT)
    fun isShowPositionValuesEnabled(): Boolean = has(SHOW_POSITION_VALUES)
    fun isSnapshotMode(): Boolean = has(SNAPSHOT)
    fun isSpacerEnabled(): Boolean = has(SPACER)
    fun isSplitLayoutEnabled(): Boolean = has(SPLIT_LAYOUT)
    fun isSpreadTemplatesAllowed(): Boolean = has(SPREAD_TEMPLATES)
    fun isStudyConfigEnabled(): Boolean = has(STUDY_CONFIG)
    fun isSubscriptionAllowed(): Boolean = has(SUBSCRIPTION)
    fun isTaxOptimizerAllowed(): Boolean = has(TAX_OPTIMIZER)
    fun isTradingClassEnabled(): Boolean = has(TRADING_CLASS)
    fun isTradingEnabled(): Boolean = has(TRADING)
    fun isUpgradeEligible(): Boolean = has(UPGRADE_ELIGIBLE)
    fun isWebAppComboAvailable(): Boolean = has(WEB_APP_COMBO_AVAILABLE)
    fun preferTradingClass(): Boolean = has(PREFER_TRADING_CLASS)
    fun realizedPnlEnabled(): Boolean = has(REALIZED_PNL)
    fun restrictsLegClicks(): Boolean = has(RESTRICTS_LEG_CLICKS)
    fun sevenDaysTradesEnabled(): Boolean = has(SEVEN_DAYS_TRADES)
    fun showFloatingAddButton(): Boolean = has(SHOW_FLOATING_ADD_BUTTON)
    fun showFuturesDetails(): Boolean = has(SHOW_FUTURES_DETAILS)
    fun showFyiOnStartup(): Boolean = has(SHOW_FYI_ON_STARTUP)
    fun showHiddenAccounts(): Boolean = has(SHOW_HIDDEN_ACCOUNTS)
    fun supportsExtraLoginField(): Boolean = has(EXTRA_LOGIN_FIELD)
    /**
     * The FIELD numbers are part of the feature names and are read as they stand; each is an
     * ordinary bit.
     */
    fun supportsField186(): Boolean = has(FIELD186)
    fun supportsField224(): Boolean = has(FIELD224)
    fun supportsField228(): Boolean = has(FIELD228)
    fun supportsField469(): Boolean = has(FIELD469)
    fun supportsOptions(): Boolean = has(OPTIONS)
    fun supportsTags(): Boolean = has(TAGS)
    fun suppressesPnlHighlight(): Boolean = has(SUPPRESSES_PNL_HIGHLIGHT)
    fun typeAheadEnabled(): Boolean = has(TYPE_AHEAD)
    fun useAccountAlias(): Boolean = has(USE_ACCOUNT_ALIAS)
    fun usesPartitions(): Boolean = has(USES_PARTITIONS)
    fun strategiesAllowed(): Boolean = has(STRATEGIES)
    fun isTaxOptimizerEnabled(): Boolean = has(TAX_OPTIMIZER)

    // The same checks under the names the impact screens read them by.
    fun partitionsEnabled(): Boolean = isPartitionEnabled()
    /**
     * These delegate to the checks above rather than reading bits themselves, so they follow any
     * change there. isOptionsRestricted is the negation among them: true before any bitmap, since
     * OPTIONS is clear then.
     */
    fun isOptionsTradingSupported(): Boolean = supportsOptions()
    fun isOptionsTradingAllowed(): Boolean = isOptionsAllowed()
    fun isOptionsRestricted(): Boolean = !isOptionsAllowed()
    /**
     * Reads MARKET_DATA_FEATURE through isMarketDataFeatureEnabled.
     */
    fun isMarketDataAllowed(): Boolean = isMarketDataFeatureEnabled()
    /** The Interactive Advisors ad shows (explore web app) where the session has the Interactive Advisors feature. */
    fun isIaAdEnabled(): Boolean = has(INTERACTIVE_ADVISORS)

    // Flags that Kotlin callers read as properties; where a function of the same name exists for
    // call-form callers, the property's getter takes another JVM name.
    @get:JvmName("calendarEnabledFlag")
    val isCalendarEnabled: Boolean get() = has(CALENDAR)
    /**
     * A function isLiteUserEnabled() exists above, and the property's default getter would compile
     * to the same JVM method, so the getter is renamed. Kotlin callers write the property, Java
     * callers call liteUserEnabledFlag(); the calendar and tax optimizer properties use the same
     * scheme.
     */
    @get:JvmName("liteUserEnabledFlag")
    val isLiteUserEnabled: Boolean get() = has(LITE_USER)
    /**
     * Java reads this as taxOptimizerEnabledFlag(); it reads the same bit as the three tax
     * optimizer functions.
     */
    @get:JvmName("taxOptimizerEnabledFlag")
    val isTaxOptimizerEnabled: Boolean get() = has(TAX_OPTIMIZER)
    /**
     * The properties from here on have no function of the same name, so their getters keep the
     * default JVM names, such as isOrderPresetsEnabled().
     */
    val isOrderPresetsEnabled: Boolean get() = has(ORDER_PRESETS)
    val isStockScannersEnabled: Boolean get() = has(STOCK_SCANNERS)
    val isCcpScannersEnabled: Boolean get() = has(CCP_SCANNERS)
    val isEventContractsEnabled: Boolean get() = has(EVENT_CONTRACTS)
    /**
     * Same bit as isCryptoSupported(); CRYPTO_PLUS is read by isCryptoPlusEnabled instead.
     */
    val isCryptoEnabled: Boolean get() = has(CRYPTO_SUPPORTED)
    val isCryptoPlusEnabled: Boolean get() = has(CRYPTO_PLUS)
    /**
     * Reads ASK_IBOT, as allowAskIbot does.
     */
    val isIbotEnabled: Boolean get() = has(ASK_IBOT)
    /**
     * Same TRADING_SETTINGS bit as allowTradingSettings.
     */
    val isTradingSettingsEnabled: Boolean get() = has(TRADING_SETTINGS)

    /**
     * Checks for the constants near the end of the companion's list, from bit 237
     * (DELIVERY_INTENT) on; same rule as above, false until a bitmap arrives.
     */
    fun allowDeliveryIntent(): Boolean = has(DELIVERY_INTENT)
    fun allowFxPrecision(): Boolean = has(FX_PRECISION)
    fun allowFxPreciseOrders(): Boolean = has(FX_PRECISE_ORDERS)
    fun allowPositionValueInBaseCurrency(): Boolean = has(POSITION_VALUE_IN_BASE_CURRENCY)
    /**
     * Only reads the bit; before a bitmap arrives it gives false like every check, which a caller
     * reading the name takes as not disabled.
     */
    fun isAutoReconnectDisabled(): Boolean = has(AUTO_RECONNECT_DISABLED)
    fun isExpressLoginDisabled(): Boolean = has(EXPRESS_LOGIN_DISABLED)
    /**
     * FX_PRECISE_ORDERS_RESTRICTED is its own bit; allowFxPreciseOrders doesn't consult it, so
     * both may answer true at once.
     */
    fun isFxPreciseOrdersRestricted(): Boolean = has(FX_PRECISE_ORDERS_RESTRICTED)
    fun supportsMta(): Boolean = has(MTA)
    /** New accounts complete their application in the alternative application. */
    fun useAlternativeApplication(): Boolean = has(ALTERNATIVE_APPLICATION)
    /** Order screens keep their market data through the subscription handler. */
    fun useSubscriptionHandler(): Boolean = has(SUBSCRIPTION_HANDLER)
    /** Order rules are asked for only once the account list is there. */
    fun waitForAccounts(): Boolean = has(WAIT_FOR_ACCOUNTS)
    fun allowsExtendedTradeData(): Boolean = has(EXTENDED_TRADE_DATA)
    /** Extra position columns of the contract details. */
    fun showImpliedVolatility(): Boolean = has(POSITION_IMPLIED_VOLATILITY)
    /**
     * POSITION_OPEN_PRICE and POSITION_STRIKE_PRICE are independent bits; the bitmap may allow one
     * column and not the other.
     */
    fun showOpenPrice(): Boolean = has(POSITION_OPEN_PRICE)
    fun showStrikePrice(): Boolean = has(POSITION_STRIKE_PRICE)
    /** The contract details show the FinLens and impact value alignments (their market data fields). */
    fun isFinLensEnabled(): Boolean = has(FIN_LENS)
    fun isImpactDashboardEnabled(): Boolean = has(IMPACT_DASHBOARD)
    /** The user's options trading capabilities are to be asked for again after a contract is picked. */
    fun optionsCapabilitiesRequired(): Boolean = has(OPTIONS_CAPABILITIES_REQUIRED)
    /** The settings hear when the web app column descriptors were loaded (their sections become known). */
    fun shouldNotifyColumnsLoaded(): Boolean = has(NOTIFY_COLUMNS_LOADED)
    /** The options wizard may be offered (the impact option settings show its switch, help and link). */
    fun isOptionsWizardAllowed(): Boolean = has(OPTIONS_WIZARD)

    /**
     * Initialised in textual order on first use: instance first, then BITS, then each Feature in
     * turn, each reading BITS.size before adding itself.
     */
    companion object {
        /** The features of the current session. */
        @JvmStatic
        val instance = AllowedFeatures()

        // Java-style accessor for the same object as the instance property; both give the one
        // shared AllowedFeatures.
        @JvmStatic
        fun instance(): AllowedFeatures = instance

        // Serves only to number the features: its size when a Feature is built is that Feature's
        // bit. It has to stay declared above the first Feature, since each Feature's initializer
        // reads it.
        private val BITS = ArrayList<Feature>()

        // ASK_IBOT gets bit 0, BOND_AND_FUND_DETAILS bit 1, and each later constant the next
        // number; @JvmField lets Java read them as static fields. Inserting, removing or
        // reordering a constant shifts the bit of every constant after it, while appending leaves
        // existing numbers unchanged.
        @JvmField
        val ASK_IBOT = Feature(BITS.size, "ASK_IBOT").also { BITS.add(it) }
        @JvmField
        val BOND_AND_FUND_DETAILS = Feature(BITS.size, "BOND_AND_FUND_DETAILS").also { BITS.add(it) }
        @JvmField
        val CLOSE_RESTRICTED_POSITION = Feature(BITS.size, "CLOSE_RESTRICTED_POSITION").also { BITS.add(it) }
        @JvmField
        val CLOUD = Feature(BITS.size, "CLOUD").also { BITS.add(it) }
        @JvmField
        val COMMISSION_PREVIEW = Feature(BITS.size, "COMMISSION_PREVIEW").also { BITS.add(it) }
        @JvmField
        val CYME_REX = Feature(BITS.size, "CYME_REX").also { BITS.add(it) }
        // Bit 6; allowExchangeCodes and allowsExchangeCodes both read it.
        @JvmField
        val EXCHANGE_CODES = Feature(BITS.size, "EXCHANGE_CODES").also { BITS.add(it) }
        @JvmField
        val EXIT_STRATEGY = Feature(BITS.size, "EXIT_STRATEGY").also { BITS.add(it) }
        @JvmField
        val IV = Feature(BITS.size, "IV").also { BITS.add(it) }
        @JvmField
        val LIQUIDATION_TRADES = Feature(BITS.size, "LIQUIDATION_TRADES").also { BITS.add(it) }
        @JvmField
        val MID_PRICE_HELP_WEB_APP = Feature(BITS.size, "MID_PRICE_HELP_WEB_APP").also { BITS.add(it) }
        @JvmField
        val NEXT_GEN_CONTRACT_DETAILS = Feature(BITS.size, "NEXT_GEN_CONTRACT_DETAILS").also { BITS.add(it) }
        @JvmField
        val OPTION_EXERCISE = Feature(BITS.size, "OPTION_EXERCISE").also { BITS.add(it) }
        @JvmField
        val POST_ORDER_SCREEN = Feature(BITS.size, "POST_ORDER_SCREEN").also { BITS.add(it) }
        @JvmField
        val POST_TRADE_WEB_APP = Feature(BITS.size, "POST_TRADE_WEB_APP").also { BITS.add(it) }
        @JvmField
        val PRICE_CHART = Feature(BITS.size, "PRICE_CHART").also { BITS.add(it) }
        @JvmField
        val RESEARCH = Feature(BITS.size, "RESEARCH").also { BITS.add(it) }
        @JvmField
        val REUTERS2 = Feature(BITS.size, "REUTERS2").also { BITS.add(it) }
        // Bit 18, read by four members of the class.
        @JvmField
        val TAX_OPTIMIZER = Feature(BITS.size, "TAX_OPTIMIZER").also { BITS.add(it) }
        @JvmField
        val TRADING_SETTINGS = Feature(BITS.size, "TRADING_SETTINGS").also { BITS.add(it) }
        @JvmField
        val CLOSE_ALL_POSITIONS = Feature(BITS.size, "CLOSE_ALL_POSITIONS").also { BITS.add(it) }
        @JvmField
        val CLOUD_SCANNERS = Feature(BITS.size, "CLOUD_SCANNERS").also { BITS.add(it) }
        @JvmField
        val CURRENCY_CONVERSION = Feature(BITS.size, "CURRENCY_CONVERSION").also { BITS.add(it) }
        @JvmField
        val MULTIPLE_VALUES = Feature(BITS.size, "MULTIPLE_VALUES").also { BITS.add(it) }
        @JvmField
        val ALTERNATE_EXCHANGE = Feature(BITS.size, "ALTERNATE_EXCHANGE").also { BITS.add(it) }
        @JvmField
        val COMPANY_SEARCH = Feature(BITS.size, "COMPANY_SEARCH").also { BITS.add(it) }
        @JvmField
        val EVENT_CONTRACTS_SSO = Feature(BITS.size, "EVENT_CONTRACTS_SSO").also { BITS.add(it) }
        @JvmField
        val EXTENDED_FIELDS = Feature(BITS.size, "EXTENDED_FIELDS").also { BITS.add(it) }
        @JvmField
        val FORCE_NEXT_GEN_CONTRACT_DETAILS = Feature(BITS.size, "FORCE_NEXT_GEN_CONTRACT_DETAILS").also { BITS.add(it) }
        @JvmField
        val GET_ALL_REQUESTS = Feature(BITS.size, "GET_ALL_REQUESTS").also { BITS.add(it) }
        @JvmField
        val GET_ROUTE_ID = Feature(BITS.size, "GET_ROUTE_ID").also { BITS.add(it) }
        @JvmField
        val DETAILED_POSITIONS = Feature(BITS.size, "DETAILED_POSITIONS").also { BITS.add(it) }
        @JvmField
        val GREEKS = Feature(BITS.size, "GREEKS").also { BITS.add(it) }
        @JvmField
        val INCOMPLETE_APPLICATION = Feature(BITS.size, "INCOMPLETE_APPLICATION").also { BITS.add(it) }
        @JvmField
        val ORDER_DEFAULTS = Feature(BITS.size, "ORDER_DEFAULTS").also { BITS.add(it) }
        @JvmField
        val IGNORE_CLOSE_RESTRICTION = Feature(BITS.size, "IGNORE_CLOSE_RESTRICTION").also { BITS.add(it) }
        @JvmField
        val ACCOUNT_CHANGING = Feature(BITS.size, "ACCOUNT_CHANGING").also { BITS.add(it) }
        @JvmField
        val ACTIVE = Feature(BITS.size, "ACTIVE").also { BITS.add(it) }
        @JvmField
        val ALLOCATION = Feature(BITS.size, "ALLOCATION").also { BITS.add(it) }
        @JvmField
        val ALLOCATION_INFO = Feature(BITS.size, "ALLOCATION_INFO").also { BITS.add(it) }
        @JvmField
        val ALLOW_HALTED = Feature(BITS.size, "ALLOW_HALTED").also { BITS.add(it) }
        // IS_ALLOWED and IS_ENABLED are bits like any other, read by this class's isAllowed() and
        // isEnabled(); Feature's own isAllowed reads its own bit instead.
        @JvmField
        val IS_ALLOWED = Feature(BITS.size, "IS_ALLOWED").also { BITS.add(it) }
        @JvmField
        val APPLICANT = Feature(BITS.size, "APPLICANT").also { BITS.add(it) }
        @JvmField
        val AVAILABLE = Feature(BITS.size, "AVAILABLE").also { BITS.add(it) }
        @JvmField
        val BOND_TRADING = Feature(BITS.size, "BOND_TRADING").also { BITS.add(it) }
        @JvmField
        val CALENDAR = Feature(BITS.size, "CALENDAR").also { BITS.add(it) }
        @JvmField
        val CHART_TRADER = Feature(BITS.size, "CHART_TRADER").also { BITS.add(it) }
        @JvmField
        val COMPACT_CHAIN = Feature(BITS.size, "COMPACT_CHAIN").also { BITS.add(it) }
        @JvmField
        val CONNECTED = Feature(BITS.size, "CONNECTED").also { BITS.add(it) }
        @JvmField
        val CONVERSION = Feature(BITS.size, "CONVERSION").also { BITS.add(it) }
        @JvmField
        val CQE = Feature(BITS.size, "CQE").also { BITS.add(it) }
        @JvmField
        val CRYPTO_SUPPORTED = Feature(BITS.size, "CRYPTO_SUPPORTED").also { BITS.add(it) }
        @JvmField
        val DARK = Feature(BITS.size, "DARK").also { BITS.add(it) }
        @JvmField
        val DEBUG_PNL = Feature(BITS.size, "DEBUG_PNL").also { BITS.add(it) }
        @JvmField
        val DERIVATIVE_TRADING = Feature(BITS.size, "DERIVATIVE_TRADING").also { BITS.add(it) }
        @JvmField
        val DESCRIPTION_SUFFIX = Feature(BITS.size, "DESCRIPTION_SUFFIX").also { BITS.add(it) }
        @JvmField
        val ELIGIBILITY = Feature(BITS.size, "ELIGIBILITY").also { BITS.add(it) }
        @JvmField
        val IS_ENABLED = Feature(BITS.size, "IS_ENABLED").also { BITS.add(it) }
        @JvmField
        val FA = Feature(BITS.size, "FA").also { BITS.add(it) }
        @JvmField
        val FLAG = Feature(BITS.size, "FLAG").also { BITS.add(it) }
        @JvmField
        val FULL_PORTFOLIO = Feature(BITS.size, "FULL_PORTFOLIO").also { BITS.add(it) }
        @JvmField
        val FUTURES_SUPPORTED = Feature(BITS.size, "FUTURES_SUPPORTED").also { BITS.add(it) }
        @JvmField
        val FYI = Feature(BITS.size, "FYI").also { BITS.add(it) }
        @JvmField
        val GFIS_ATTRIBUTION = Feature(BITS.size, "GFIS_ATTRIBUTION").also { BITS.add(it) }
        @JvmField
        val GFIS = Feature(BITS.size, "GFIS").also { BITS.add(it) }
        @JvmField
        val HEARTBEAT = Feature(BITS.size, "HEARTBEAT").also { BITS.add(it) }
        @JvmField
        val HOMEPAGE_CONFIG = Feature(BITS.size, "HOMEPAGE_CONFIG").also { BITS.add(it) }
        @JvmField
        val HOTBACKUP = Feature(BITS.size, "HOTBACKUP").also { BITS.add(it) }
        @JvmField
        val ICON_TEXT = Feature(BITS.size, "ICON_TEXT").also { BITS.add(it) }
        @JvmField
        val INITIALIZED = Feature(BITS.size, "INITIALIZED").also { BITS.add(it) }
        @JvmField
        val LEGACY_FLAG_DISABLED = Feature(BITS.size, "LEGACY_FLAG_DISABLED").also { BITS.add(it) }
        @JvmField
        val LITE_USER = Feature(BITS.size, "LITE_USER").also { BITS.add(it) }
        @JvmField
        val LOGGED_IN = Feature(BITS.size, "LOGGED_IN").also { BITS.add(it) }
        @JvmField
        val LOGIN = Feature(BITS.size, "LOGIN").also { BITS.add(it) }
        @JvmField
        val MARKET_DATA_FEATURE = Feature(BITS.size, "MARKET_DATA_FEATURE").also { BITS.add(it) }
        @JvmField
        val NEW_FORMAT = Feature(BITS.size, "NEW_FORMAT").also { BITS.add(it) }
        @JvmField
        val NO_UNUSED = Feature(BITS.size, "NO_UNUSED").also { BITS.add(it) }
        @JvmField
        val ON_DEMAND_ACCOUNT_LIST = Feature(BITS.size, "ON_DEMAND_ACCOUNT_LIST").also { BITS.add(it) }
        @JvmField
        val OPTION_CHAIN = Feature(BITS.size, "OPTION_CHAIN").also { BITS.add(it) }
        @JvmField
        val OPTION_EXERCISE_HIDDEN = Feature(BITS.size, "OPTION_EXERCISE_HIDDEN").also { BITS.add(it) }
        @JvmField
        val OPTION_ROLL = Feature(BITS.size, "OPTION_ROLL").also { BITS.add(it) }
        // Bit 81.
        @JvmField
        val OPTIONS = Feature(BITS.size, "OPTIONS").also { BITS.add(it) }
        @JvmField
        val OPTIONS_PREVIEW = Feature(BITS.size, "OPTIONS_PREVIEW").also { BITS.add(it) }
        @JvmField
        val ORD_ANY_MD = Feature(BITS.size, "ORD_ANY_MD").also { BITS.add(it) }
        @JvmField
        val ORDER_GROUP = Feature(BITS.size, "ORDER_GROUP").also { BITS.add(it) }
        @JvmField
        val ORDERING = Feature(BITS.size, "ORDERING").also { BITS.add(it) }
        @JvmField
        val PARTITION = Feature(BITS.size, "PARTITION").also { BITS.add(it) }
        @JvmField
        val PHYSICAL_DELIVERY = Feature(BITS.size, "PHYSICAL_DELIVERY").also { BITS.add(it) }
        @JvmField
        val PNL = Feature(BITS.size, "PNL").also { BITS.add(it) }
        @JvmField
        val POSITION_CONTEXT = Feature(BITS.size, "POSITION_CONTEXT").also { BITS.add(it) }
        @JvmField
        val POSITION_DETAILS = Feature(BITS.size, "POSITION_DETAILS").also { BITS.add(it) }
        @JvmField
        val POST_TRADE_WEBAPP = Feature(BITS.size, "POST_TRADE_WEBAPP").also { BITS.add(it) }
        @JvmField
        val PUSH = Feature(BITS.size, "PUSH").also { BITS.add(it) }
        // Bit 93, read by isReadOnly and, negated, by hasFullAccess.
        @JvmField
        val READ_ONLY = Feature(BITS.size, "READ_ONLY").also { BITS.add(it) }
        @JvmField
        val READ_ONLY_ACCESS = Feature(BITS.size, "READ_ONLY_ACCESS").also { BITS.add(it) }
        @JvmField
        val READY = Feature(BITS.size, "READY").also { BITS.add(it) }
        @JvmField
        val REALIZED_PNL = Feature(BITS.size, "REALIZED_PNL").also { BITS.add(it) }
        @JvmField
        val REFRESH_ONLY = Feature(BITS.size, "REFRESH_ONLY").also { BITS.add(it) }
        @JvmField
        val RELOGIN = Feature(BITS.size, "RELOGIN").also { BITS.add(it) }
        @JvmField
        val RESTORING = Feature(BITS.size, "RESTORING").also { BITS.add(it) }
        @JvmField
        val RESTRICTED = Feature(BITS.size, "RESTRICTED").also { BITS.add(it) }
        @JvmField
        val RESTRICTED_ACCESS = Feature(BITS.size, "RESTRICTED_ACCESS").also { BITS.add(it) }
        @JvmField
        val ROUTING_DECISION = Feature(BITS.size, "ROUTING_DECISION").also { BITS.add(it) }
        @JvmField
        val SCANNER = Feature(BITS.size, "SCANNER").also { BITS.add(it) }
        @JvmField
        val SCANNERS_WEB_APP = Feature(BITS.size, "SCANNERS_WEB_APP").also { BITS.add(it) }
        @JvmField
        val SHA1_READ_ONLY = Feature(BITS.size, "SHA1_READ_ONLY").also { BITS.add(it) }
        @JvmField
        val SHORT_SALE_DATA = Feature(BITS.size, "SHORT_SALE_DATA").also { BITS.add(it) }
        @JvmField
        val SHOW_POSITION_AGGREGATION_CONTEXT = Feature(BITS.size, "SHOW_POSITION_AGGREGATION_CONTEXT").also { BITS.add(it) }
        @JvmField
        val SHOW_POSITION_VALUES = Feature(BITS.size, "SHOW_POSITION_VALUES").also { BITS.add(it) }
        @JvmField
        val SNAPSHOT = Feature(BITS.size, "SNAPSHOT").also { BITS.add(it) }
        @JvmField
        val SPACER = Feature(BITS.size, "SPACER").also { BITS.add(it) }
        @JvmField
        val SPLIT_LAYOUT = Feature(BITS.size, "SPLIT_LAYOUT").also { BITS.add(it) }
        @JvmField
        val SPREAD_TEMPLATES = Feature(BITS.size, "SPREAD_TEMPLATES").also { BITS.add(it) }
        @JvmField
        val STUDY_CONFIG = Feature(BITS.size, "STUDY_CONFIG").also { BITS.add(it) }
        @JvmField
        val SUBSCRIPTION = Feature(BITS.size, "SUBSCRIPTION").also { BITS.add(it) }
        @JvmField
        val TRADING_CLASS = Feature(BITS.size, "TRADING_CLASS").also { BITS.add(it) }
        @JvmField
        val TRADING = Feature(BITS.size, "TRADING").also { BITS.add(it) }
        @JvmField
        val UPGRADE_ELIGIBLE = Feature(BITS.size, "UPGRADE_ELIGIBLE").also { BITS.add(it) }
        @JvmField
        val WEB_APP_COMBO_AVAILABLE = Feature(BITS.size, "WEB_APP_COMBO_AVAILABLE").also { BITS.add(it) }
        @JvmField
        val PREFER_TRADING_CLASS = Feature(BITS.size, "PREFER_TRADING_CLASS").also { BITS.add(it) }
        @JvmField
        val RESTRICTS_LEG_CLICKS = Feature(BITS.size, "RESTRICTS_LEG_CLICKS").also { BITS.add(it) }
        @JvmField
        val SEVEN_DAYS_TRADES = Feature(BITS.size, "SEVEN_DAYS_TRADES").also { BITS.add(it) }
        @JvmField
        val SHOW_FLOATING_ADD_BUTTON = Feature(BITS.size, "SHOW_FLOATING_ADD_BUTTON").also { BITS.add(it) }
        @JvmField
        val SHOW_FUTURES_DETAILS = Feature(BITS.size, "SHOW_FUTURES_DETAILS").also { BITS.add(it) }
        @JvmField
        val SHOW_FYI_ON_STARTUP = Feature(BITS.size, "SHOW_FYI_ON_STARTUP").also { BITS.add(it) }
        @JvmField
        val SHOW_HIDDEN_ACCOUNTS = Feature(BITS.size, "SHOW_HIDDEN_ACCOUNTS").also { BITS.add(it) }
        @JvmField
        val EXTRA_LOGIN_FIELD = Feature(BITS.size, "EXTRA_LOGIN_FIELD").also { BITS.add(it) }
        @JvmField
        val FIELD186 = Feature(BITS.size, "FIELD186").also { BITS.add(it) }
        @JvmField
        val FIELD224 = Feature(BITS.size, "FIELD224").also { BITS.add(it) }
        @JvmField
        val FIELD228 = Feature(BITS.size, "FIELD228").also { BITS.add(it) }
        @JvmField
        val FIELD469 = Feature(BITS.size, "FIELD469").also { BITS.add(it) }
        @JvmField
        val TAGS = Feature(BITS.size, "TAGS").also { BITS.add(it) }
        @JvmField
        val SUPPRESSES_PNL_HIGHLIGHT = Feature(BITS.size, "SUPPRESSES_PNL_HIGHLIGHT").also { BITS.add(it) }
        @JvmField
        val TYPE_AHEAD = Feature(BITS.size, "TYPE_AHEAD").also { BITS.add(it) }
        @JvmField
        val USE_ACCOUNT_ALIAS = Feature(BITS.size, "USE_ACCOUNT_ALIAS").also { BITS.add(it) }
        @JvmField
        val USES_PARTITIONS = Feature(BITS.size, "USES_PARTITIONS").also { BITS.add(it) }
        // Bit 136. The static checks further down, such as allowCompleteApplication, read this and
        // the next constants through the shared instance.
        @JvmField
        val COMPLETE_APPLICATION = Feature(BITS.size, "COMPLETE_APPLICATION").also { BITS.add(it) }
        @JvmField
        val DIVIDEND_HISTORY = Feature(BITS.size, "DIVIDEND_HISTORY").also { BITS.add(it) }
        @JvmField
        val IMPACT_DATA = Feature(BITS.size, "IMPACT_DATA").also { BITS.add(it) }
        @JvmField
        val LEGACY_MENU = Feature(BITS.size, "LEGACY_MENU").also { BITS.add(it) }
        @JvmField
        val TRADING_VIEW_CHART = Feature(BITS.size, "TRADING_VIEW_CHART").also { BITS.add(it) }
        @JvmField
        val CANCEL_ALWAYS = Feature(BITS.size, "CANCEL_ALWAYS").also { BITS.add(it) }
        @JvmField
        val ALWAYS_OPEN_POSITION_DETAILS = Feature(BITS.size, "ALWAYS_OPEN_POSITION_DETAILS").also { BITS.add(it) }
        @JvmField
        val CAN_USE_TWS_FEATURE = Feature(BITS.size, "CAN_USE_TWS_FEATURE").also { BITS.add(it) }
        @JvmField
        val CHECK_SEC_TYPES = Feature(BITS.size, "CHECK_SEC_TYPES").also { BITS.add(it) }
        @JvmField
        val CONFIG_MENU = Feature(BITS.size, "CONFIG_MENU").also { BITS.add(it) }
        @JvmField
        val CONTRACT_DETAILS_PAGING = Feature(BITS.size, "CONTRACT_DETAILS_PAGING").also { BITS.add(it) }
        @JvmField
        val HIDE_LENS_TITLE = Feature(BITS.size, "HIDE_LENS_TITLE").also { BITS.add(it) }
        @JvmField
        val HIDE_MOST_ACTIVE = Feature(BITS.size, "HIDE_MOST_ACTIVE").also { BITS.add(it) }
        @JvmField
        val ACCOUNT_CHECK_REQUIRED = Feature(BITS.size, "ACCOUNT_CHECK_REQUIRED").also { BITS.add(it) }
        @JvmField
        val ACCOUNT_MENU = Feature(BITS.size, "ACCOUNT_MENU").also { BITS.add(it) }
        @JvmField
        val ACCOUNT_REG_AUTO_APPROVAL = Feature(BITS.size, "ACCOUNT_REG_AUTO_APPROVAL").also { BITS.add(it) }
        @JvmField
        val ALGO = Feature(BITS.size, "ALGO").also { BITS.add(it) }
        @JvmField
        val ALTERNATE_STYLE = Feature(BITS.size, "ALTERNATE_STYLE").also { BITS.add(it) }
        @JvmField
        val ATWS_EXTENDED = Feature(BITS.size, "ATWS_EXTENDED").also { BITS.add(it) }
        @JvmField
        val BRANDED_APP = Feature(BITS.size, "BRANDED_APP").also { BITS.add(it) }
        // A bit of the session's bitmap, unlike isImpactBuild, which reads a setting and a system
        // property; isNotCnOrImpact combines the two kinds.
        @JvmField
        val CN_BUILD = Feature(BITS.size, "CN_BUILD").also { BITS.add(it) }
        @JvmField
        val DELIVERY_PREVIEW_AVAILABLE = Feature(BITS.size, "DELIVERY_PREVIEW_AVAILABLE").also { BITS.add(it) }
        @JvmField
        val EX_LIQ_ANNOTATION = Feature(BITS.size, "EX_LIQ_ANNOTATION").also { BITS.add(it) }
        @JvmField
        val GLOBAL_TRADER = Feature(BITS.size, "GLOBAL_TRADER").also { BITS.add(it) }
        @JvmField
        val GSTAT_MAINTENANCE = Feature(BITS.size, "GSTAT_MAINTENANCE").also { BITS.add(it) }
        @JvmField
        val HELPER_FLAG_SET = Feature(BITS.size, "HELPER_FLAG_SET").also { BITS.add(it) }
        @JvmField
        val HSBC_GATE_OPEN = Feature(BITS.size, "HSBC_GATE_OPEN").also { BITS.add(it) }
        @JvmField
        val HSBC = Feature(BITS.size, "HSBC").also { BITS.add(it) }
        @JvmField
        val I_B_A_P_I = Feature(BITS.size, "I_B_A_P_I").also { BITS.add(it) }
        @JvmField
        val IMPACT_CARBON = Feature(BITS.size, "IMPACT_CARBON").also { BITS.add(it) }
        @JvmField
        val IMPACT_SEARCH = Feature(BITS.size, "IMPACT_SEARCH").also { BITS.add(it) }
        @JvmField
        val IMPACT_SETTING_MIGRATION = Feature(BITS.size, "IMPACT_SETTING_MIGRATION").also { BITS.add(it) }
        @JvmField
        val INTERACTIVE_ADVISORS = Feature(BITS.size, "INTERACTIVE_ADVISORS").also { BITS.add(it) }
        @JvmField
        val JALTA_VIO = Feature(BITS.size, "JALTA_VIO").also { BITS.add(it) }
        @JvmField
        val LOGIN_RESTRICTED = Feature(BITS.size, "LOGIN_RESTRICTED").also { BITS.add(it) }
        @JvmField
        val LOGIN_SECURITY_RESTRICTED = Feature(BITS.size, "LOGIN_SECURITY_RESTRICTED").also { BITS.add(it) }
        @JvmField
        val MONOLITH_WEBAPP = Feature(BITS.size, "MONOLITH_WEBAPP").also { BITS.add(it) }
        @JvmField
        val NEWS3 = Feature(BITS.size, "NEWS3").also { BITS.add(it) }
        @JvmField
        val ONE_CANCELS_ALL = Feature(BITS.size, "ONE_CANCELS_ALL").also { BITS.add(it) }
        @JvmField
        val ONE_CANCELS_ALL_MKT_DATA = Feature(BITS.size, "ONE_CANCELS_ALL_MKT_DATA").also { BITS.add(it) }
        @JvmField
        val OPTIONS_PERMISSIONS_PROMO = Feature(BITS.size, "OPTIONS_PERMISSIONS_PROMO").also { BITS.add(it) }
        @JvmField
        val PARTNER = Feature(BITS.size, "PARTNER").also { BITS.add(it) }
        @JvmField
        val PARTNER_BRANDING = Feature(BITS.size, "PARTNER_BRANDING").also { BITS.add(it) }
        @JvmField
        val PARTNER_SESSION = Feature(BITS.size, "PARTNER_SESSION").also { BITS.add(it) }
        @JvmField
        val PREFERRED_ACCOUNT = Feature(BITS.size, "PREFERRED_ACCOUNT").also { BITS.add(it) }
        @JvmField
        val QD = Feature(BITS.size, "QD").also { BITS.add(it) }
        @JvmField
        val READONLY_PARTITION = Feature(BITS.size, "READONLY_PARTITION").also { BITS.add(it) }
        @JvmField
        val RESET_PASSWORD_HIDDEN = Feature(BITS.size, "RESET_PASSWORD_HIDDEN").also { BITS.add(it) }
        // Not the same bit as RESTRICTED, which isRestricted and isRestrictedMode read.
        @JvmField
        val RESTRICTED_BUILD = Feature(BITS.size, "RESTRICTED_BUILD").also { BITS.add(it) }
        @JvmField
        val SAS_TOKEN = Feature(BITS.size, "SAS_TOKEN").also { BITS.add(it) }
        @JvmField
        val SECONDARY_DISMISS = Feature(BITS.size, "SECONDARY_DISMISS").also { BITS.add(it) }
        @JvmField
        val SINGLE_CASH_COLUMN = Feature(BITS.size, "SINGLE_CASH_COLUMN").also { BITS.add(it) }
        @JvmField
        val STANDARD_SESSION = Feature(BITS.size, "STANDARD_SESSION").also { BITS.add(it) }
        @JvmField
        val SWAP = Feature(BITS.size, "SWAP").also { BITS.add(it) }
        @JvmField
        val THEME_CHANGE_DISABLED = Feature(BITS.size, "THEME_CHANGE_DISABLED").also { BITS.add(it) }
        @JvmField
        val THEME_CHOICE_DISABLED = Feature(BITS.size, "THEME_CHOICE_DISABLED").also { BITS.add(it) }
        @JvmField
        val VIEW_ONLY = Feature(BITS.size, "VIEW_ONLY").also { BITS.add(it) }
        @JvmField
        val WHITE_LABEL_BUILD = Feature(BITS.size, "WHITE_LABEL_BUILD").also { BITS.add(it) }
        @JvmField
        val ZENITH = Feature(BITS.size, "ZENITH").also { BITS.add(it) }
        @JvmField
        val SSO = Feature(BITS.size, "SSO").also { BITS.add(it) }
        @JvmField
        val SUPPRESS_DIALOGS_ON_STARTUP = Feature(BITS.size, "SUPPRESS_DIALOGS_ON_STARTUP").also { BITS.add(it) }
        @JvmField
        val DEFAULT_LORVA_VIA = Feature(BITS.size, "DEFAULT_LORVA_VIA").also { BITS.add(it) }
        @JvmField
        val LORVA_VIA_DIRECT_DEBIT = Feature(BITS.size, "LORVA_VIA_DIRECT_DEBIT").also { BITS.add(it) }
        @JvmField
        val ADVANCED_SCANNER = Feature(BITS.size, "ADVANCED_SCANNER").also { BITS.add(it) }
        @JvmField
        val SHOW_FUNDS_ON_HOLD = Feature(BITS.size, "SHOW_FUNDS_ON_HOLD").also { BITS.add(it) }
        // Bit 201. The lower-camel names are Feature names as they stand; toString prints them
        // that way, and their numbers follow on like any other.
        @JvmField
        val allowLiteUser = Feature(BITS.size, "allowLiteUser").also { BITS.add(it) }
        @JvmField
        val cashQtyMode = Feature(BITS.size, "cashQtyMode").also { BITS.add(it) }
        @JvmField
        val ccpScannersFlag = Feature(BITS.size, "ccpScannersFlag").also { BITS.add(it) }
        @JvmField
        val cqeHttpPost = Feature(BITS.size, "cqeHttpPost").also { BITS.add(it) }
        @JvmField
        val descriptionSection = Feature(BITS.size, "descriptionSection").also { BITS.add(it) }
        @JvmField
        val euCostReportSimulation = Feature(BITS.size, "euCostReportSimulation").also { BITS.add(it) }
        @JvmField
        val eventTradingContracts = Feature(BITS.size, "eventTradingContracts").also { BITS.add(it) }
        @JvmField
        val exitStrategyTool = Feature(BITS.size, "exitStrategyTool").also { BITS.add(it) }
        @JvmField
        val finLensWebapp = Feature(BITS.size, "finLensWebapp").also { BITS.add(it) }
        @JvmField
        val hideAllContractsPartition = Feature(BITS.size, "hideAllContractsPartition").also { BITS.add(it) }
        @JvmField
        val impactSwapOrder = Feature(BITS.size, "impactSwapOrder").also { BITS.add(it) }
        @JvmField
        val keyProfileWebSection = Feature(BITS.size, "keyProfileWebSection").also { BITS.add(it) }
        @JvmField
        val leiCodeFlag = Feature(BITS.size, "leiCodeFlag").also { BITS.add(it) }
        @JvmField
        val manualOrderTime = Feature(BITS.size, "manualOrderTime").also { BITS.add(it) }
        @JvmField
        val newNavMenuBadge = Feature(BITS.size, "newNavMenuBadge").also { BITS.add(it) }
        @JvmField
        val newsCombo = Feature(BITS.size, "newsCombo").also { BITS.add(it) }
        @JvmField
        val orderConditions = Feature(BITS.size, "orderConditions").also { BITS.add(it) }
        @JvmField
        val physicalDeliveryFlag = Feature(BITS.size, "physicalDeliveryFlag").also { BITS.add(it) }
        @JvmField
        val positionAggregationContext = Feature(BITS.size, "positionAggregationContext").also { BITS.add(it) }
        @JvmField
        val priceAlgoAttribute = Feature(BITS.size, "priceAlgoAttribute").also { BITS.add(it) }
        @JvmField
        val privacyMode = Feature(BITS.size, "privacyMode").also { BITS.add(it) }
        // showFundsOnHold and SHOW_FUNDS_ON_HOLD are distinct constants with distinct bits, so a
        // bitmap may set one and not the other.
        @JvmField
        val showFundsOnHold = Feature(BITS.size, "showFundsOnHold").also { BITS.add(it) }
        @JvmField
        val ssoFaq = Feature(BITS.size, "ssoFaq").also { BITS.add(it) }
        // Distinct from TRADING_VIEW_CHART, the bit allowTradingViewChart reads.
        @JvmField
        val tradingViewChart = Feature(BITS.size, "tradingViewChart").also { BITS.add(it) }
        @JvmField
        val trailStopLimit = Feature(BITS.size, "trailStopLimit").also { BITS.add(it) }
        // Bit 226.
        @JvmField
        val QD4_FUT_SPREADS = Feature(BITS.size, "QD4_FUT_SPREADS").also { BITS.add(it) }
        // A function between two constants takes no number: INVERSE_TICKS right after it is bit
        // 227.
        @JvmStatic
        fun isQd4FutSpreadsEnabled(): Boolean = instance.has(QD4_FUT_SPREADS)
        @JvmField
        val INVERSE_TICKS = Feature(BITS.size, "INVERSE_TICKS").also { BITS.add(it) }
        // Read through Feature.isAllowed, as any constant can be; it takes its number in the
        // sequence like the rest.
        @JvmField
        val TRADING_ALWAYS_ALLOWED = Feature(BITS.size, "TRADING_ALWAYS_ALLOWED").also { BITS.add(it) }
        // Bit 229, read by isExpandEnabled.
        @JvmField
        val EXPAND_ROWS = Feature(BITS.size, "EXPAND_ROWS").also { BITS.add(it) }
        @JvmField
        val STRATEGIES = Feature(BITS.size, "STRATEGIES").also { BITS.add(it) }
        @JvmField
        val ORDER_PRESETS = Feature(BITS.size, "ORDER_PRESETS").also { BITS.add(it) }
        @JvmField
        val STOCK_SCANNERS = Feature(BITS.size, "STOCK_SCANNERS").also { BITS.add(it) }
        @JvmField
        val CCP_SCANNERS = Feature(BITS.size, "CCP_SCANNERS").also { BITS.add(it) }
        @JvmField
        val EVENT_CONTRACTS = Feature(BITS.size, "EVENT_CONTRACTS").also { BITS.add(it) }
        @JvmField
        val CRYPTO_PLUS = Feature(BITS.size, "CRYPTO_PLUS").also { BITS.add(it) }
        @JvmField
        val TRADING_ASSISTANT = Feature(BITS.size, "TRADING_ASSISTANT").also { BITS.add(it) }
        // Bit 237; the constants from here on are read by the instance checks that follow the
        // Kotlin properties.
        @JvmField
        val DELIVERY_INTENT = Feature(BITS.size, "DELIVERY_INTENT").also { BITS.add(it) }
        @JvmField
        val FX_PRECISION = Feature(BITS.size, "FX_PRECISION").also { BITS.add(it) }
        @JvmField
        val FX_PRECISE_ORDERS = Feature(BITS.size, "FX_PRECISE_ORDERS").also { BITS.add(it) }
        @JvmField
        val POSITION_VALUE_IN_BASE_CURRENCY = Feature(BITS.size, "POSITION_VALUE_IN_BASE_CURRENCY").also { BITS.add(it) }
        @JvmField
        val AUTO_RECONNECT_DISABLED = Feature(BITS.size, "AUTO_RECONNECT_DISABLED").also { BITS.add(it) }
        @JvmField
        val EXPRESS_LOGIN_DISABLED = Feature(BITS.size, "EXPRESS_LOGIN_DISABLED").also { BITS.add(it) }
        @JvmField
        val FX_PRECISE_ORDERS_RESTRICTED = Feature(BITS.size, "FX_PRECISE_ORDERS_RESTRICTED").also { BITS.add(it) }
        @JvmField
        val MTA = Feature(BITS.size, "MTA").also { BITS.add(it) }
        @JvmField
        val ALTERNATIVE_APPLICATION = Feature(BITS.size, "ALTERNATIVE_APPLICATION").also { BITS.add(it) }
        @JvmField
        val SUBSCRIPTION_HANDLER = Feature(BITS.size, "SUBSCRIPTION_HANDLER").also { BITS.add(it) }
        @JvmField
        val WAIT_FOR_ACCOUNTS = Feature(BITS.size, "WAIT_FOR_ACCOUNTS").also { BITS.add(it) }
        @JvmField
        val EXTENDED_TRADE_DATA = Feature(BITS.size, "EXTENDED_TRADE_DATA").also { BITS.add(it) }
        @JvmField
        val POSITION_IMPLIED_VOLATILITY = Feature(BITS.size, "POSITION_IMPLIED_VOLATILITY").also { BITS.add(it) }
        @JvmField
        val POSITION_OPEN_PRICE = Feature(BITS.size, "POSITION_OPEN_PRICE").also { BITS.add(it) }
        @JvmField
        val POSITION_STRIKE_PRICE = Feature(BITS.size, "POSITION_STRIKE_PRICE").also { BITS.add(it) }
        @JvmField
        val NOTIFY_COLUMNS_LOADED = Feature(BITS.size, "NOTIFY_COLUMNS_LOADED").also { BITS.add(it) }
        @JvmField
        val FIN_LENS = Feature(BITS.size, "FIN_LENS").also { BITS.add(it) }
        @JvmField
        val IMPACT_DASHBOARD = Feature(BITS.size, "IMPACT_DASHBOARD").also { BITS.add(it) }
        // Bit 255, the last that fits in 256 bits; the four constants below take 256 to 259, so
        // the bitmap text needs 65 hex digits to allow OPTIONS_WIZARD.
        @JvmField
        val OPTIONS_CAPABILITIES_REQUIRED = Feature(BITS.size, "OPTIONS_CAPABILITIES_REQUIRED").also { BITS.add(it) }
        /** The reconnect's login message carries the short hashes of the stored tokens (features.FeatureFlags). */
        @JvmField
        val TOKEN_HASHES = Feature(BITS.size, "TOKEN_HASHES").also { BITS.add(it) }
        /** The app may ask the user to rate it (intro.FeedbackHelper). */
        @JvmField
        val RATING_SOLICITATION = Feature(BITS.size, "RATING_SOLICITATION").also { BITS.add(it) }
        /** Combo positions may be shown as their legs (combo.ComboLegs); the user's switch is AppConfig's. */
        @JvmField
        val COMBO_POSITIONS = Feature(BITS.size, "COMBO_POSITIONS").also { BITS.add(it) }
        /** The options wizard web app may be offered (impact option settings). */
        @JvmField
        val OPTIONS_WIZARD = Feature(BITS.size, "OPTIONS_WIZARD").also { BITS.add(it) }
        // Static checks: each reads the shared instance, so Java can call
        // AllowedFeatures.allowCompleteApplication() without fetching it first. Same rule as the
        // instance checks: false before any bitmap.
        @JvmStatic
        fun allowCompleteApplication(): Boolean = instance.has(COMPLETE_APPLICATION)
        @JvmStatic
        fun allowDividendHistory(): Boolean = instance.has(DIVIDEND_HISTORY)
        @JvmStatic
        fun allowImpactData(): Boolean = instance.has(IMPACT_DATA)
        @JvmStatic
        fun allowLegacyMenu(): Boolean = instance.has(LEGACY_MENU)
        @JvmStatic
        fun allowTradingViewChart(): Boolean = instance.has(TRADING_VIEW_CHART)
        @JvmStatic
        fun allowsCancelAlways(): Boolean = instance.has(CANCEL_ALWAYS)
        @JvmStatic
        fun alwaysOpenPositionDetails(): Boolean = instance.has(ALWAYS_OPEN_POSITION_DETAILS)
        @JvmStatic
        fun canUseTwsFeature(): Boolean = instance.has(CAN_USE_TWS_FEATURE)
        @JvmStatic
        fun checkSecTypes(): Boolean = instance.has(CHECK_SEC_TYPES)
        @JvmStatic
        fun configMenuAllowed(): Boolean = instance.has(CONFIG_MENU)
        @JvmStatic
        fun contractDetailsPaging(): Boolean = instance.has(CONTRACT_DETAILS_PAGING)
        @JvmStatic
        fun hideLensTitle(): Boolean = instance.has(HIDE_LENS_TITLE)
        @JvmStatic
        fun hideMostActive(): Boolean = instance.has(HIDE_MOST_ACTIVE)
        // Not a bit: true once any bitmap has arrived, the same answer as isFeaturesLoaded.
        @JvmStatic
        fun isAccountAndKeyReady(): Boolean = instance.isFeaturesLoaded()
        @JvmStatic
        fun isAccountCheckRequired(): Boolean = instance.has(ACCOUNT_CHECK_REQUIRED)
        @JvmStatic
        fun isAccountMenuEnabled(): Boolean = instance.has(ACCOUNT_MENU)
        @JvmStatic
        fun isAccountRegAutoApprovalEnabled(): Boolean = instance.has(ACCOUNT_REG_AUTO_APPROVAL)
        @JvmStatic
        fun isAlgoEnabled(): Boolean = instance.has(ALGO)
        // isAlternateMode and isAlternateStyleMode both defer to isAlternateStyle, so all three
        // read ALTERNATE_STYLE.
        @JvmStatic
        fun isAlternateMode(): Boolean = isAlternateStyle()
        @JvmStatic
        fun isAlternateStyle(): Boolean = instance.has(ALTERNATE_STYLE)
        @JvmStatic
        fun isAlternateStyleMode(): Boolean = isAlternateStyle()
        @JvmStatic
        fun isAtwsExtendedAllowed(): Boolean = instance.has(ATWS_EXTENDED)
        @JvmStatic
        fun isBrandedApp(): Boolean = instance.has(BRANDED_APP)
        // Defers to isBrandedApp; both read BRANDED_APP.
        @JvmStatic
        fun isBrandedMode(): Boolean = isBrandedApp()
        @JvmStatic
        fun isCnBuildFlag(): Boolean = instance.has(CN_BUILD)
        // Alias of contractDetailsPaging, the same CONTRACT_DETAILS_PAGING bit.
        @JvmStatic
        fun isContractDetailsPagingEnabled(): Boolean = contractDetailsPaging()
        @JvmStatic
        fun isDeliveryPreviewAvailable(): Boolean = instance.has(DELIVERY_PREVIEW_AVAILABLE)
        @JvmStatic
        fun isExLiqAnnotationEnabled(): Boolean = instance.has(EX_LIQ_ANNOTATION)
        @JvmStatic
        fun isGlobalTrader(): Boolean = instance.has(GLOBAL_TRADER)
        // The function isGlobalTrader() already holds the JVM name this getter would take, so Java
        // sees the getter as globalTraderValue(); Kotlin reads the property.
        @get:JvmName("globalTraderValue")
        val isGlobalTrader: Boolean get() = isGlobalTrader()
        @JvmStatic
        fun isGstatMaintenanceEnabled(): Boolean = instance.has(GSTAT_MAINTENANCE)
        @JvmStatic
        fun isHelperFlagSet(): Boolean = instance.has(HELPER_FLAG_SET)
        @JvmStatic
        fun isHsbc(): Boolean = isHsbcMode()
        @JvmStatic
        fun isHsbcAndStartupPref(): Boolean = isHsbcMode()
        @JvmStatic
        fun isHsbcGateOpen(): Boolean = instance.has(HSBC_GATE_OPEN)
        @JvmStatic
        fun isHsbcMode(): Boolean = instance.has(HSBC)
        @JvmStatic
        fun isIBAPI(): Boolean = instance.has(I_B_A_P_I)
        // Not from the bitmap: true when the JVM system property impactBuild is the text true
        // (Boolean.getBoolean ignores case), or when settings is set and its
        // IMPACT_BUILD_SIMULATION is true. Null settings count as false, so until settings are
        // registered only the system property can turn it on. reset leaves it unchanged.
        @JvmStatic
        fun isImpactBuild(): Boolean = java.lang.Boolean.getBoolean("impactBuild") || settings?.getBoolean("IMPACT_BUILD_SIMULATION", false) == true

        /** The app's settings (AppConfig), which hold IMPACT_BUILD_SIMULATION. */
        @JvmStatic
        @Volatile
        var settings: PreferencesWrapper? = null
        // Property form of isImpactBuild for Kotlin; the getter is renamed impactBuildValue so it
        // doesn't clash with the function.
        @get:JvmName("impactBuildValue")
        val isImpactBuild: Boolean get() = isImpactBuild()
        @JvmStatic
        fun isImpactCarbonEnabled(): Boolean = instance.has(IMPACT_CARBON)
        // Mixes the two sources: the build setting and the GLOBAL_TRADER bit. Before a bitmap
        // arrives GLOBAL_TRADER reads false, so this equals isImpactBuild until then.
        @JvmStatic
        fun isImpactNotGlobal(): Boolean = isImpactBuild() && !isGlobalTrader()
        @JvmStatic
        fun isImpactSearchEnabled(): Boolean = instance.has(IMPACT_SEARCH)
        @JvmStatic
        fun isImpactSettingMigrationEnabled(): Boolean = instance.has(IMPACT_SETTING_MIGRATION)
        @JvmStatic
        fun isInteractiveAdvisorsEnabled(): Boolean = instance.has(INTERACTIVE_ADVISORS)
        @JvmStatic
        fun isJaltaVioMode(): Boolean = instance.has(JALTA_VIO)
        @JvmStatic
        fun isLoginRestricted(): Boolean = instance.has(LOGIN_RESTRICTED)
        @JvmStatic
        fun isLoginSecurityRestricted(): Boolean = instance.has(LOGIN_SECURITY_RESTRICTED)
        @JvmStatic
        fun isMonolithWebapp(): Boolean = instance.has(MONOLITH_WEBAPP)
        @JvmStatic
        fun isNews3Enabled(): Boolean = instance.has(NEWS3)
        // Before a bitmap arrives CN_BUILD is clear, so this is then true exactly when
        // isImpactBuild is false.
        @JvmStatic
        fun isNotCnOrImpact(): Boolean = !isCnBuildFlag() && !isImpactBuild()
        // True only when neither PARTNER nor PARTNER_SESSION is set; both are clear before a
        // bitmap arrives, so this starts out true.
        @JvmStatic
        fun isNotPartnerOrProfile(): Boolean = !isPartnerMode() && !isPartnerSession()
        @JvmStatic
        fun isNotPartnerSession(): Boolean = !isPartnerSession()
        // Negations like this one are true before any bitmap arrives, the opposite of the plain
        // checks.
        @JvmStatic
        fun isNotWhiteLabel(): Boolean = !isWhiteLabelBuild()
        @JvmStatic
        fun isNotWhiteLabelOrHsbc(): Boolean = !isWhiteLabelBuild() && !isHsbcMode()
        @JvmStatic
        fun isOneCancelsAllEnabled(): Boolean = instance.has(ONE_CANCELS_ALL)
        @JvmStatic
        fun isOneCancelsAllMktDataEnabled(): Boolean = instance.has(ONE_CANCELS_ALL_MKT_DATA)
        @JvmStatic
        fun isOptionsPermissionsPromoEnabled(): Boolean = instance.has(OPTIONS_PERMISSIONS_PROMO)
        // isPartnerAllowed, isPartnerMode, isPartnerFlag, isPartnerAndStartupPref and the
        // isPartnerMode property all end at the PARTNER bit and always agree.
        @JvmStatic
        fun isPartnerAllowed(): Boolean = instance.has(PARTNER)
        @JvmStatic
        fun isPartnerAndStartupPref(): Boolean = isPartnerMode()
        @JvmStatic
        fun isPartnerBranding(): Boolean = instance.has(PARTNER_BRANDING)
        @JvmStatic
        fun isPartnerFlag(): Boolean = isPartnerMode()
        @JvmStatic
        fun isPartnerMode(): Boolean = instance.has(PARTNER)
        // Java sees this getter as partnerModeValue(), since the function isPartnerMode() holds
        // the default JVM name.
        @get:JvmName("partnerModeValue")
        val isPartnerMode: Boolean get() = isPartnerMode()
        @JvmStatic
        fun isPartnerSession(): Boolean = instance.has(PARTNER_SESSION)
        @JvmStatic
        fun isPreferredAccountEnabled(): Boolean = instance.has(PREFERRED_ACCOUNT)
        @JvmStatic
        fun isQd(): Boolean = instance.has(QD)
        @JvmStatic
        fun isReadonlyPartitionEnabled(): Boolean = instance.has(READONLY_PARTITION)
        @JvmStatic
        fun isResetPasswordHidden(): Boolean = instance.has(RESET_PASSWORD_HIDDEN)
        @JvmStatic
        fun isRestrictedBuild(): Boolean = instance.has(RESTRICTED_BUILD)
        // Same RESTRICTED bit as the instance check isRestricted.
        @JvmStatic
        fun isRestrictedMode(): Boolean = instance.has(RESTRICTED)
        @JvmStatic
        fun isSasTokenAllowed(): Boolean = instance.has(SAS_TOKEN)
        @JvmStatic
        fun isSecondaryDismissEnabled(): Boolean = instance.has(SECONDARY_DISMISS)
        @JvmStatic
        fun isSingleCashColumnMode(): Boolean = instance.has(SINGLE_CASH_COLUMN)
        @JvmStatic
        fun isStandardSession(): Boolean = instance.has(STANDARD_SESSION)
        @JvmStatic
        fun isSwapAllowed(): Boolean = instance.has(SWAP)
        @JvmStatic
        fun isThemeChangeDisabled(): Boolean = instance.has(THEME_CHANGE_DISABLED)
        @JvmStatic
        fun isThemeChoiceDisabled(): Boolean = instance.has(THEME_CHOICE_DISABLED)
        @JvmStatic
        fun isViewOnlyMode(): Boolean = instance.has(VIEW_ONLY)
        @JvmStatic
        fun isWhiteLabelBuild(): Boolean = instance.has(WHITE_LABEL_BUILD)
        @JvmStatic
        fun isZenithMode(): Boolean = instance.has(ZENITH)
        @JvmStatic
        fun ssoAllowed(): Boolean = instance.has(SSO)
        @JvmStatic
        fun suppressDialogsOnStartup(): Boolean = instance.has(SUPPRESS_DIALOGS_ON_STARTUP)
        // Both properties read WHITE_LABEL_BUILD through isWhiteLabelBuild. With @JvmStatic, Java
        // calls AllowedFeatures.isWhiteLabelApp(); no function has that name, so no rename is
        // needed.
        @JvmStatic
        val isWhiteLabelApp: Boolean get() = isWhiteLabelBuild()
        @JvmStatic
        val isWhiteLabelMode: Boolean get() = isWhiteLabelBuild()
        // The state matters only as null or not: null gives false whatever the bitmap, and for any
        // other state the DEFAULT_LORVA_VIA bit decides.
        @JvmStatic
        fun isDefaultLorvaViaEnabled(state: Any?): Boolean = state != null && instance.has(DEFAULT_LORVA_VIA)

        // Same shape: a null state gives false, and for a non-null one the LORVA_VIA_DIRECT_DEBIT
        // bit decides.
        @JvmStatic
        fun isLorvaViaDirectDebitEnabled(state: Any?, accessor: Any?): Boolean = state != null && instance.has(LORVA_VIA_DIRECT_DEBIT)
    }
}
