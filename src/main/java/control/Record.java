package control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.contracts.ConidExchange;
import app.contracts.ContractDetails;
import app.study.ChartSettings;
import app.study.ChartType;
import app.study.SeriesKey;
import app.tagging.FieldTags;
import messages.BaseRequest;
import mktdata.MarketRequest;

/**
 * The market data of one contract, as the backend streams it. Market data messages carry the
 * record's server id (SERVER_ID); their fields are merged into the current request message
 * (OrderEntryBase), the contract fields into the Record2 delegate, and the listeners hear of each
 * change.
 */
public class Record extends OrderEntryBase implements DataProvider, QuoteData {
    /** Shows the business name of every contract as the one exchange. */
    public static boolean PAXOS_ONLY = false;
    /** Positions show the one crypto exchange as their source (see PAXOS_ONLY). */
    public static boolean isPaxos = false;
    /** Orders show the one crypto exchange (see PAXOS_ONLY). */
    public static boolean PAXOS_MODE = false;
    public static boolean CRYPTO_MODE = false;
    public static int nextServerId = 1;
    /** The record of no contract: an order field that no order screen feeds reads this one. */
    public static final Record EMPTY = new Record(null, "");

    public final String recordId;
    public final String serverId;
    public final AtomicBoolean registrationFlag = new AtomicBoolean(false);
    /** The record's SNAPSHOT_TIME belongs to a cancelled subscription: set by the cancel, cleared by the next snapshot time. */
    private final AtomicBoolean snapshotTimeOutdated = new AtomicBoolean(false);
    public final List listeners = new CopyOnWriteArrayList();
    public boolean streaming;
    public boolean delayed;
    public String requestSuffix;
    public ConidExchange alternative;
    public MarketRequest marketRequest;
    public String requestSpec;
    public String requestOptions;
    public MarketDataRegistry registry;
    public Record invisible;

    public Record(ConidExchange ce) {
        this(ce, "R" + nextServerId++);
    }

    /**
     * The id is the server id by which market data messages find the record.
     */
    public Record(ConidExchange ce, String id) {
        super(ce, id);
        this.recordId = id;
        this.serverId = id;
    }

    /**
     * One BondSecurity per contract, shared by its records, so bond fields reach every record.
     */
    @Override
    public Record2 createDelegate(ConidExchange conid) {
        return BondSecurity.getInstance(conid);
    }

    /**
     * A value in the bond data JSON, one key per nesting level; null when missing.
     */
    public String getNestedString(String... keys) {
        return ((BondSecurity) delegate).getNestedString(keys);
    }

    @Override
    public String getTypeName() {
        return "Record";
    }

    /**
     * A second record of the same contract, for listeners that don't show its data; made on first
     * use.
     */
    public synchronized Record invisibleRecord() {
        if (invisible == null) {
            invisible = new Record(getContractSpec(), serverId + "i");
        }
        return invisible;
    }

    public String getRecordId() {
        return recordId;
    }

    public String recordId() {
        return recordId;
    }

    public String getServerId() {
        return serverId;
    }

    /**
     * The key under which registries keep the record: the contract key and the request suffix.
     */
    public String getRecordKey() {
        String key = getContractSpec().getKey();
        return requestSuffix == null || requestSuffix.isEmpty() ? key : key + ":" + requestSuffix;
    }

    public String recordKey() {
        return getRecordKey();
    }

    public AtomicBoolean snapshotTimeOutdated() {
        return snapshotTimeOutdated;
    }

    /** A snapshot of the record's market data was asked (ConnectionController.requestSnapshot) and its time has not come yet. */
    private final AtomicBoolean snapshotInProgress = new AtomicBoolean(false);

    public AtomicBoolean snapshotInProgress() {
        return snapshotInProgress;
    }

    public AtomicBoolean getRegistrationFlag() {
        return registrationFlag;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public void setRequestSuffix(String suffix) {
        this.requestSuffix = suffix;
    }

    public void setAlternative(ConidExchange alternative) {
        this.alternative = alternative;
    }

    public MarketRequest getMarketRequest() {
        return marketRequest;
    }

    public String getRequestSpec() {
        return requestSpec;
    }

    public String getRequestOptions() {
        return requestOptions;
    }

    public boolean isDelayed() {
        return delayed;
    }

    // ---------- the contract

    public ConidExchange conidExch() {
        return getContractSpec();
    }

    public ConidExchange conidExchange() {
        return getContractSpec();
    }

    public ConidExchange getConidEx() {
        return getContractSpec();
    }

    public ConidExchange getConidExchange() {
        return getContractSpec();
    }

    public ConidExchange getContract() {
        return getContractSpec();
    }

    public int getConid() {
        return getContractSpec().getConid();
    }

    public String getChartKey() {
        return getContractSpec().getKey();
    }

    public String getSecType() {
        return delegate.getSecurityType() == null ? null : delegate.getSecurityType().getCode();
    }

    public String secType() {
        return getSecType();
    }

    public String getSecTypeCode() {
        return getSecType();
    }

    public String secTypeCode() {
        return getSecType();
    }

    public ContractDetails getContractDetails() {
        return delegate.getDetails();
    }

    public ContractDetails contractDetails() {
        return delegate.getDetails();
    }

    /** The contract details, which tell whether the contract is a combo made of legs. */
    public ContractDetails getLegs() {
        return delegate.getDetails();
    }

    /** The underlying's conid as the contract details give it; null without details. */
    public String underlyingConidEx() {
        ContractDetails details = contractDetails();
        return details != null ? details.getUnderlyingConid() : null;
    }

    /** The exchanges the contract's futures trade on, ';' separated (FUTURES_EXCHANGES); null when not given. */
    public String getFuturesExchanges() {
        return marketData(app.marketdata.MarketDataField.FUTURES_EXCHANGES);
    }

    /** The contract whose option chain opens for this one (OPTION_CHAIN), else its underlying; null when none. */
    public ConidExchange optionChainConidEx() {
        String chain = marketData(app.marketdata.MarketDataField.OPTION_CHAIN);
        String conidEx = chain != null && !chain.isEmpty() ? chain : underlyingConidEx();
        return conidEx != null && !conidEx.isEmpty() ? new ConidExchange(conidEx) : null;
    }

    public void setContractDetails(ContractDetails details) {
        delegate.setDetails(details);
    }

    /** A record built from a search result takes its symbol as if it had arrived as data (SYMBOL). */
    public void setSymbol(String symbol) {
        current.set(new messages.FixField(FieldTags.SYMBOL.getTag(), symbol));
    }

    public void setIndustry(String industry) {
        current.set(new messages.FixField(FieldTags.INDUSTRY.getTag(), industry));
    }

    public void setCompanyName(String companyName) {
        current.set(new messages.FixField(FieldTags.COMPANY_NAME.getTag(), companyName));
    }

    public void symbol(String symbol) {
        setSymbol(symbol);
    }

    public void companyName(String companyName) {
        setCompanyName(companyName);
    }

    /** A record built from a search result takes its description as if it had arrived as data (DESCRIPTION). */
    public void setDescription(String description) {
        current.set(new messages.FixField(FieldTags.DESCRIPTION.getTag(), description));
    }

    public String description() {
        return getDescription();
    }

    /** The order warning of the contract (WARNING_TEXT), shown like its note; null for none. */
    public String getWarning() {
        return FieldTags.WARNING_TEXT.getString(current);
    }

    /** The contract's order disclaimer: its text, quote and tag (DISCLAIMER_TEXT, DISCLAIMER_QUOTE, DISCLAIMER_TAG); null for none. */
    public String getDisclaimerText() {
        return FieldTags.DISCLAIMER_TEXT.getString(current);
    }

    public String getDisclaimerQuote() {
        return FieldTags.DISCLAIMER_QUOTE.getString(current);
    }

    public String getDisclaimerTag() {
        return FieldTags.DISCLAIMER_TAG.getString(current);
    }

    /** The encoded conid@exchange of the record, null when it has no contract. */
    public String conidExchOrNull() {
        ConidExchange contract = getContractSpec();
        return contract == null ? null : contract.encode();
    }

    /** The contract is a combination of legs. */
    public boolean isCombo() {
        ConidExchange contract = getContractSpec();
        return contract != null && contract.isCombo();
    }

    /** The symbol shown for a combination. */
    public String getComboSymbol() {
        return symbol();
    }

    /** The underlying of a futures option, as the contract details give any underlying. */
    public String getFopUnderlyingConid() {
        return underlyingConidEx();
    }

    /** The conid a contract clarification is asked for. */
    public String clarificationConid() {
        return conid();
    }

    /** The description of the contract beside its symbol in the extended title. */
    public String extendedDescription() {
        return contractDescription();
    }

    /** What the exit strategy panel shows a position's profit or loss in, as an order's in its currency: the currency. */
    public String getSummaryText() {
        return currency();
    }

    /** The text of the market data's availability (its first live type), for the exchange's info dialog. */
    public String marketDataInfo() {
        return MktDataAvailability.find(MktDataAvailability.LIVE_TYPES, marketDataAvailability()).description;
    }

    /** The holder of an external position (EXT_POS_HOLDER). */
    public String positionHolder() {
        return extPosHolder();
    }

    public String strategy() {
        return FieldTags.STRATEGY.getString(current);
    }

    /** The company's ICB code (ICB_CODE); null for contracts without one. */
    public String icbCode() {
        return FieldTags.ICB_CODE.getString(current);
    }

    /** The bid-ask spread (ask less bid, as exact as the prices); null while either is missing or no number. */
    public String spread() {
        try {
            String ask = askPrice();
            String bid = bidPrice();
            return ask == null || bid == null ? null : new java.math.BigDecimal(ask.trim()).subtract(new java.math.BigDecimal(bid.trim())).toPlainString();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The external position's header text: its holder (EXT_POS_HOLDER). */
    public String extPosText() {
        return extPosHolder();
    }

    /** The record holds the company's info (companyName()). */
    public Record companyInfo() {
        return this;
    }

    /** The record holds a fund's info too (fundName()). */
    public Record fundInfo() {
        return this;
    }

    /** A fund's name: the company name its contract carries. */
    public String fundName() {
        return companyName();
    }

    /** The status shown in place of a price (STATUS); null for none. */
    public String priceStatus() {
        return status();
    }

    /** When the snapshot was taken (SNAPSHOT_TIME); null for streaming data. */
    public String snapshotInfo() {
        return snapshotTime();
    }

    public String netExpenseRatio() {
        return FieldTags.NET_EXPENSE_RATIO.getString(current);
    }

    public String fundDescription() {
        return FieldTags.FUND_DESCRIPTION.getString(current);
    }

    public String positionText() {
        return formattedPosition();
    }

    /** The name of the exchange that describes a directed route. */
    public String exchangeDescription() {
        return exchangeDisplayName();
    }

    /** The analysts' rating that a search result gives (no market data field carries it). */
    public void setAnalystRating(String analystRating) {
        this.analystRating = analystRating;
    }

    private volatile String analystRating;

    /** The contract details; empty ones are made first when none arrived (a record built from a search result fills them in). */
    public ContractDetails getOrCreateContractDetails() {
        ContractDetails details = getContractDetails();
        if (details == null) {
            details = new ContractDetails();
            setContractDetails(details);
        }
        return details;
    }

    public ChartSettings getChartSettings() {
        return delegate.getLinkage();
    }

    /** The chart toolbar's tabs for the chart of that key: the resolved bar sizes without a timeframe, else the bar sizes of its bars or of its line. */
    public List<String> getChartOrders(SeriesKey key) {
        ChartSettings settings = getChartSettings();
        String kind = getChartKey();
        if (key.getTimeframe() == null) {
            return settings.getResolvedBarSizes(kind);
        }
        return key.getChartType() != ChartType.LINE ? settings.getBarSizes(kind) : settings.getLineBarSizes(kind);
    }

    // ---------- market data, as the last message gave it

    // ---------- market data fields, each the text of its field in the merged data (null until it came)

    public String getDescription() {
        return FieldTags.DESCRIPTION.getString(current);
    }

    public String getDescription1() {
        return FieldTags.DESCRIPTION1.getString(current);
    }

    public String getDescription2() {
        return FieldTags.DESCRIPTION2.getString(current);
    }

    public String description1() {
        return FieldTags.DESCRIPTION1.getString(current);
    }

    public String description2() {
        return FieldTags.DESCRIPTION2.getString(current);
    }

    public String description4() {
        return FieldTags.DESCRIPTION4.getString(current);
    }

    public String contractDescription() {
        return FieldTags.CONTRACT_DESCRIPTION.getString(current);
    }

    public String getIndustry() {
        return FieldTags.INDUSTRY.getString(current);
    }

    public String getCategory() {
        return FieldTags.CATEGORY.getString(current);
    }

    public String extra() {
        return FieldTags.EXTRA.getString(current);
    }

    public String avgPrice() {
        return FieldTags.AVG_PRICE.getString(current);
    }

    public String realizedPnl() {
        return FieldTags.REALIZED_PNL.getString(current);
    }

    public String unrealizedPnl() {
        return FieldTags.UNREALIZED_PNL.getString(current);
    }

    public String unrealizedPnlPercent() {
        return FieldTags.UNREALIZED_PNL_PERCENT.getString(current);
    }

    public String delta() {
        return FieldTags.DELTA.getString(current);
    }

    public String getDailyPnl() {
        return FieldTags.DAILY_PNL.getString(current);
    }

    public String status() {
        return FieldTags.STATUS.getString(current);
    }

    public String askNbbo() {
        return FieldTags.ASK_NBBO.getString(current);
    }

    public String bidNbbo() {
        return FieldTags.BID_NBBO.getString(current);
    }

    public String lastNbbo() {
        return FieldTags.LAST_NBBO.getString(current);
    }

    public String avgVolume() {
        return FieldTags.AVG_VOLUME.getString(current);
    }

    public String openPrice() {
        return FieldTags.OPEN_PRICE.getString(current);
    }

    public String close() {
        return FieldTags.CLOSE_PRICE.getString(current);
    }

    public String lastSize() {
        return FieldTags.LAST_SIZE.getString(current);
    }

    public String displayChange() {
        return FieldTags.DISPLAY_CHANGE.getString(current);
    }

    /** The last price's change since the prior close (CHANGE), as text; null when not known. */
    public String priceChange() {
        return FieldTags.CHANGE.getString(current);
    }

    public String calendarDaysToLtd() {
        return FieldTags.CALENDAR_DAYS_TO_LTD.getString(current);
    }

    public String dividendAmount() {
        return FieldTags.DIVIDEND_AMOUNT.getString(current);
    }

    public String dividendDate() {
        return FieldTags.DIVIDEND_DATE.getString(current);
    }

    public String getDividendYield() {
        return FieldTags.DIVIDEND_YIELD.getString(current);
    }

    public String inTheMoney() {
        return FieldTags.IN_THE_MONEY.getString(current);
    }

    public String timeValuePercent() {
        return FieldTags.TIME_VALUE_PERCENT.getString(current);
    }

    public String bboExchanges() {
        return FieldTags.BBO_EXCHANGES.getString(current);
    }

    public String theta() {
        return FieldTags.THETA.getString(current);
    }

    public String gamma() {
        return FieldTags.GAMMA.getString(current);
    }

    public String vega() {
        return FieldTags.VEGA.getString(current);
    }

    public String referencePrice() {
        return FieldTags.REFERENCE_PRICE.getString(current);
    }

    public String description3() {
        return FieldTags.DESCRIPTION3.getString(current);
    }

    public String getQuoteEnabled() {
        return FieldTags.QUOTE_ENABLED.getString(current);
    }

    /** The contract trades on the event trader (EVENT_TRADER). */
    public boolean isEventTrader() {
        return FieldTags.EVENT_TRADER.isTrue(current);
    }

    /** The security type of the contract, as the market data gave it. */
    public app.contracts.SecType secTypeObj() {
        return delegate.getSecurityType();
    }

    /** Whether the contract's market is open, as MARKET_STATUS says. */
    public enum MktOpenStatus {
        OPEN, CLOSED, OVERNIGHT, UNKNOWN;

        /** "O" open, "C" closed, "N" overnight (or the names); anything else unknown. */
        public static MktOpenStatus of(String text) {
            if (text == null || text.isEmpty()) {
                return UNKNOWN;
            }
            switch (Character.toUpperCase(text.charAt(0))) {
                case 'O':
                    return OPEN;
                case 'C':
                    return CLOSED;
                case 'N':
                    return OVERNIGHT;
                default:
                    return UNKNOWN;
            }
        }

        /** The text of the market state label. */
        public String displayName() {
            return app.resources2.ResourceStrings.getString(this == OPEN ? atws.app.R.string.OPEN : this == CLOSED ? atws.app.R.string.CLOSED
                    : this == OVERNIGHT ? atws.app.R.string.overnight_trading : atws.app.R.string.UNKNOWN);
        }
    }

    /** The record's market data (MARKET_DATA) as received so far; null before the first update. */
    public String marketDataValue() {
        return FieldTags.MARKET_DATA.getString(current);
    }

    public MktOpenStatus mktOpenStatus() {
        return MktOpenStatus.of(FieldTags.MARKET_STATUS.getString(current));
    }

    /** When the market of the contract next closes, epoch ms (MARKET_CLOSE_TIME); null when unknown. */
    public Long closeTime() {
        return FieldTags.MARKET_CLOSE_TIME.readLong(current);
    }

    /** When the market of the contract next opens, epoch ms (MARKET_OPEN_TIME); null when unknown. */
    public Long openTime() {
        return FieldTags.MARKET_OPEN_TIME.readLong(current);
    }

    /** The yields of a bond at its last, bid and ask prices, as shown; null without one. */
    public String lastYield() {
        return FieldTags.LAST_YIELD.getString(current);
    }

    public String bidYield() {
        return FieldTags.BID_YIELD.getString(current);
    }

    public String askYield() {
        return marketData(app.marketdata.MarketDataField.YIELD_ASK);
    }

    /** The trading permission of the contract (PERMISSIONS: 1 allowed, 0 not, -1 unknown). */
    public String tradePermission() {
        return getPermission();
    }

    /** The contract multiplier (MULTIPLIER), as text; null when the record has none. */
    public String multiplier() {
        return FieldTags.MULTIPLIER.getString(current);
    }

    public String tradingPermission() {
        return getPermission();
    }

    /** The lines of the trading permission text (PERMISSIONS); null without one. */
    public String[] tradingPermissions() {
        String permission = getPermission();
        return permission == null ? null : permission.split("\n");
    }

    public String localSymbol() {
        return FieldTags.LOCAL_SYMBOL.getString(current);
    }

    public String tradingClass() {
        return FieldTags.TRADING_CLASS.getString(current);
    }

    public String open() {
        return openPrice();
    }

    /** The key registries keep the record under (see getRecordKey). */
    public String getKey() {
        return getRecordKey();
    }

    /** The key of the contract ("conid@exchange"). */
    public String getContractKey() {
        return getContractSpec().getKey();
    }

    public String contractKey() {
        return getContractKey();
    }

    /** The name of the icon of the contract's impact effect (EFFECT). */
    public String getEffect() {
        return FieldTags.EFFECT.getString(current);
    }

    /** The name of the impact effect icon (market data field 448). */
    public String impactEffect() {
        return marketData(app.marketdata.MarketDataField.FIELD_448);
    }

    /** The name of the impact flag icon (market data field 450). */
    public String impactFlag() {
        return marketData(app.marketdata.MarketDataField.FIELD_450);
    }

    /** The impact text of the contract, and the text shown when it has none. */
    public String getImpactText() {
        return FieldTags.IMPACT_TEXT.getString(current);
    }

    public String getFallbackText() {
        return FieldTags.FALLBACK_TEXT.getString(current);
    }

    /** The app can't show or trade this kind of contract (UNSUPPORTED). */
    public boolean isUnsupported() {
        return FieldTags.UNSUPPORTED.isTrue(current);
    }

    /** The contract may be traded in the impact build (IMPACT_ELIGIBLE); null until that came. */
    public Boolean getImpactEligible() {
        return FieldTags.IMPACT_ELIGIBLE.readBoolean(current);
    }

    /** Alerts may be set on the contract (ALERT_ELIGIBLE). */
    public boolean allowsAlerts() {
        return FieldTags.ALERT_ELIGIBLE.isTrue(current);
    }

    /** What the record knows of its contract: its security type and whether it is a house bond (HOUSE_BOND). */
    public info.ContractInfo getContractInfo() {
        return new info.ContractInfo(null, getSecType(), FieldTags.HOUSE_BOND.isTrue(current));
    }

    /** The contract may be bought by a recurring investment (RECURRING_ELIGIBLE). */
    public boolean isRecurringEligible() {
        return FieldTags.RECURRING_ELIGIBLE.isTrue(current);
    }

    /** Trading the contract is restricted for this user (RESTRICTED). */
    public boolean isRestricted() {
        return FieldTags.RESTRICTED.isTrue(current);
    }

    /** The trading restriction of the contract: null when none, else the restricted side (RESTRICTED_SIDE "B"/"S"; "" both sides). */
    public String restrictions() {
        if (!isRestricted()) {
            return null;
        }
        String side = FieldTags.RESTRICTED_SIDE.getString(current);
        return side != null ? side.trim() : "";
    }

    /** Marks the market data as asked for (the registration flag), so a wipe asks for it again. */
    public void setSubscriptionRequested(boolean requested) {
        registrationFlag.set(requested);
    }

    /** The exchanges the contract is listed on, as a position names them. */
    private volatile List listingExchanges;

    public void setListingExchanges(List exchanges) {
        listingExchanges = exchanges;
    }

    /** The exchanges the contract trades on (EXCHANGES, a comma separated list). */
    public String[] exchanges() {
        return (String[]) parseListingExchanges(FieldTags.EXCHANGES.getString(current)).toArray(new String[0]);
    }

    /** The exchanges of a comma separated list, trimmed, empty ones left out. */
    public static List parseListingExchanges(String text) {
        List result = new java.util.ArrayList();
        if (text != null) {
            for (String exchange : text.split(",")) {
                if (!exchange.trim().isEmpty()) {
                    result.add(exchange.trim());
                }
            }
        }
        return result;
    }

    /** The exchanges and the first of them (the primary one; null when there is none). */
    public static utils.MarginConfig toExchangeResult(List exchanges) {
        return new utils.MarginConfig(exchanges, exchanges.isEmpty() ? null : exchanges.get(0));
    }

    /** The parts of FeatureUtils.meetsEligibility: whether the exchange is shown beside the symbol. */
    public Boolean getSmartOnly() {
        return FieldTags.SMART_ONLY.readBoolean(current);
    }

    public String getCurrentExchange() {
        return exchange();
    }

    public String getGcd() {
        return FieldTags.GCD.getString(current);
    }

    public String getPreferredExchange() {
        return FieldTags.PREFERRED_EXCHANGE.getString(current);
    }

    /** The symbol of the contract at the impact backend (IMPACT_SYMBOL), or null. */
    public String impactBackendSymbol() {
        return FieldTags.IMPACT_SYMBOL.getString(current);
    }

    /** The exchange that the contract's orders go to directly (DIRECTED_EXCHANGE); null when smart-routed. */
    public String directedExchange() {
        return FieldTags.DIRECTED_EXCHANGE.getString(current);
    }

    /** The label shown after the directed exchange (DIRECTED_EXCHANGE_TAG), or null. */
    public String directedExchangeTag() {
        return FieldTags.DIRECTED_EXCHANGE_TAG.getString(current);
    }

    /** The contract's symbol in full (FULL_SYMBOL), e.g. with a derivative's expiry and strike; null when not sent. */
    public String fullSymbol() {
        return FieldTags.FULL_SYMBOL.getString(current);
    }

    /** The contract is routed directly to its exchange (ROUTING). */
    public boolean hasRoutingFlag() {
        return app.tagging.ContractParser.parseBoolean(FieldTags.ROUTING.getString(current));
    }

    /** The kind of event the record shows (EVENT_TYPE). */
    public String eventType() {
        return FieldTags.EVENT_TYPE.getString(current);
    }

    /** The label of the external holder of the position (EXT_POS_HOLDER). */
    public String extPosHolder() {
        return FieldTags.EXT_POS_HOLDER.getString(current);
    }

    public String getCustomName() {
        return FieldTags.CUSTOM_NAME.getString(current);
    }

    /** The right of an option (OPTION_TYPE: C or P); null for other contracts. */
    public String right() {
        return FieldTags.OPTION_TYPE.getString(current);
    }

    /** The expiry of a derivative as the contract names it (EXPIRY, e.g. JUN24). */
    public String expiry() {
        return FieldTags.EXPIRY.getString(current);
    }

    /** The expiry date in the compact form (EXPIRY_DATE, yyyyMMdd). */
    public String date() {
        return FieldTags.EXPIRY_DATE.getString(current);
    }

    /** The contract's rank among its peers (RANK, an integer 0 and up), shown as a badge; null when not sent. */
    public String rank() {
        return FieldTags.RANK.getString(current);
    }

    public boolean hasRank() {
        return rank() != null;
    }

    public String getSubtitle() {
        return FieldTags.SUBTITLE.getString(current);
    }

    /** Where the bond's report (its terms and ratings page) is read; null for other contracts (BOND_REPORT_URL). */
    public String bondReportUrl() {
        return FieldTags.BOND_REPORT_URL.getString(current);
    }

    /** The text shown after the contract's title in the position header (TITLE_SUFFIX). */
    public String getTitleSuffix() {
        return FieldTags.TITLE_SUFFIX.getString(current);
    }

    /** The order entry's quantity hint for the contract (DEFAULT_QUANTITY_HINT). */
    public String getDefaultQuantityHint() {
        return FieldTags.DEFAULT_QUANTITY_HINT.getString(current);
    }

    /** The user starred the contract (STARRED). */
    public boolean isStarred() {
        return FieldTags.STARRED.isTrue(current);
    }

    public String getTag() {
        return FieldTags.TAG.getString(current);
    }

    /** The contract's position is closed (CLOSED). */
    public boolean isClosed() {
        return FieldTags.CLOSED.isTrue(current);
    }

    /** The same flag as isClosed, under the name quote items use. */
    public boolean isFlagged() {
        return isClosed();
    }

    public boolean flagged() {
        return isClosed();
    }

    /** The name shown when the descriptions are missing: the company name. */
    public String getFallbackName() {
        return FieldTags.COMPANY_NAME.getString(current);
    }

    /** The other name of the contract: its display name. */
    public String getAltName() {
        return delegate.getDisplayName();
    }

    /** The performance details the contract has (PERFORMANCE_TAGS; 0 or null: none). */
    public Integer getPerformanceData() {
        return FieldTags.PERFORMANCE_TAGS.readInteger(current);
    }

    /** The contract details section that the single web app shows instead of the others (CD_ACTIVE_SECTION), or null. */
    public String getActiveSection() {
        return FieldTags.CD_ACTIVE_SECTION.getString(current);
    }

    /** The code names of the contract details sections that have content for the contract (CD_SECTIONS), or null. */
    public java.util.List<String> getSectionNames() {
        return splitNames(FieldTags.CD_SECTIONS.getString(current));
    }

    /** The code names of the contract details sections with content, ',' separated (CD_SECTIONS); null: no restriction. */
    public String allowedSections() {
        java.util.List<String> names = getSectionNames();
        return names == null ? null : String.join(",", names);
    }

    /** The section tags (',' separated) that each contract details web app section has for the contract, by section id (CD_WEB_SECTIONS); null until that came. */
    public java.util.Map<String, String> webSectionsMap() {
        String text = FieldTags.CD_WEB_SECTIONS.getString(current);
        if (text == null) {
            return null;
        }
        java.util.Map<String, String> sections = new java.util.HashMap<>();
        for (String entry : text.split(";")) {
            int eq = entry.indexOf('=');
            if (eq > 0) {
                sections.put(entry.substring(0, eq), entry.substring(eq + 1));
            }
        }
        return sections;
    }

    /** The tags of the bottom sheet sections to show (CD_VISIBLE_SECTIONS), or null. */
    public java.util.List<String> visibleSectionTags() {
        return splitNames(FieldTags.CD_VISIBLE_SECTIONS.getString(current));
    }

    /** The web app sections that have content for the contract (CD_SECTIONS, by section id); unknown ids are left out. */
    public java.util.List<atws.shared.persistent.AppSettings> getGwtAppIds() {
        java.util.List<atws.shared.persistent.AppSettings> ids = new java.util.ArrayList<>();
        java.util.List<String> names = getSectionNames();
        for (int i = 0; names != null && i < names.size(); i++) {
            atws.shared.persistent.AppSettings id = atws.shared.persistent.AppSettings.fromId(names.get(i));
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The positions of the contract in each account (partition) of the portfolio. */
    public portfolio.PortfolioStore getPartitionAllocationData() {
        return portfolio.PortfolioStore.of(this);
    }

    /** The contract has expired (EXPIRED). */
    public boolean isExpired() {
        return FieldTags.EXPIRED.isTrue(current);
    }

    /** The backend gives an estimated price range for the contract (ESTIMATED_PRICE_RANGE); null until that field arrives. */
    public Boolean estimatedPriceRangeAvailable() {
        return FieldTags.ESTIMATED_PRICE_RANGE.readBoolean(current);
    }

    /** The contract has options listed on it (HAS_OPTIONS). */
    public boolean hasOptions() {
        return Boolean.TRUE.equals(FieldTags.HAS_OPTIONS.readBoolean(current));
    }

    /** The contract may be traded (TRADING_ALLOWED is a true flag). */
    public boolean isTradingAllowed() {
        return text.StringUtils.isTrueFlag(FieldTags.TRADING_ALLOWED.getString(current));
    }

    /** The background colour that the backend gives the contract's market data (BG_COLOR); the default colour without one. */
    public int backgroundColor() {
        return colors.ColorUtils2.toColor(FieldTags.BG_COLOR.getString(current));
    }

    /** The contract's chart may not be shown (RESTRICT_CHART); null until that field arrives. */
    public Boolean getRestrictChart() {
        return FieldTags.RESTRICT_CHART.readBoolean(current);
    }

    /** The options performance graph can be shown for the contract (OPT_PERF_AVAILABLE); null until that field arrives. */
    public Boolean optPerfAvailable() {
        return FieldTags.OPT_PERF_AVAILABLE.readBoolean(current);
    }

    /** The page about the source of the contract's prices (PRICE_SOURCE_URL), or null. */
    public String getPriceSourceUrl() {
        return FieldTags.PRICE_SOURCE_URL.getString(current);
    }

    /** The user's access to the contract's research ratings, as bits (RATING_ENABLE_LEVEL; 0 without). */
    public int getRatingEnableLevel() {
        Integer level = FieldTags.RATING_ENABLE_LEVEL.readInteger(current);
        return level == null ? 0 : level;
    }

    /** The contract's ASX data (a JSON object) when it came and reads as JSON; else null. */
    public org.json.JSONObject getExtraJson() {
        String data = getAsxData();
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            return new org.json.JSONObject(data);
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    /** The widgets of the contract's single web app section (CD_WIDGETS), or null. */
    public String widgets() {
        return FieldTags.CD_WIDGETS.getString(current);
    }

    private static java.util.List<String> splitNames(String names) {
        if (names == null) {
            return null;
        }
        java.util.List<String> list = new java.util.ArrayList<>();
        for (String name : names.split(";")) {
            if (!name.trim().isEmpty()) {
                list.add(name.trim());
            }
        }
        return list;
    }

    /** The kind of expiry (EXPIRY_TYPE), or null. */
    public Integer getExpiryType() {
        return FieldTags.EXPIRY_TYPE.readInteger(current);
    }

    public String getExtra() {
        return extra();
    }

    public String dividendYield() {
        return getDividendYield();
    }

    public String getUnderlying() {
        return underlying();
    }

    /** The code of the security type. */
    public String getType() {
        return getSecType();
    }

    public String getDescription3() {
        return description3();
    }

    public String getDescription4() {
        return description4();
    }

    public boolean hasUnrealizedPnl() {
        return unrealizedPnl() != null;
    }

    /** Whether the exit strategy tool serves the contract (EXIT_STRATEGY_TOOL_AVAILABILITY); null until known. */
    public Boolean isExitStrategyAvailable() {
        return FieldTags.EXIT_STRATEGY_TOOL_AVAILABILITY.getBoolean(current);
    }

    /** Whether the user may trade the contract, as the market data says (PERMISSIONS); null until it came. */
    public String getPermission() {
        return FieldTags.PERMISSIONS.getString(current);
    }

    public String lastPrice() {
        return FieldTags.LAST_PRICE.getString(current);
    }

    public String getLastPrice() {
        return lastPrice();
    }

    @Override
    public String getLast() {
        return lastPrice();
    }

    @Override
    public String getAsk() {
        return askPrice();
    }

    /** The previous close: the close field (market data field 44) is the prior session's close. */
    @Override
    public String getPrevClose() {
        return close();
    }

    public String costBasis() {
        return FieldTags.COST_BASIS.getString(current);
    }

    public String getMarketValue() {
        return FieldTags.MARKET_VALUE.getString(current);
    }

    /** The account the record's data is for (ACCOUNT_ID), or null. */
    public String getAccountId() {
        return FieldTags.ACCOUNT_ID.getString(current);
    }

    /** The account type id of the record's contract (ACCOUNT_TYPE); empty when none. */
    public String accountTypeId() {
        String id = FieldTags.ACCOUNT_TYPE.getString(current);
        return id != null ? id : "";
    }

    /** A market data field of the record by its number (app.marketdata.MarketDataField); null without data. */
    public String marketDataValue(int field) {
        return marketData(field);
    }

    /** A market data field of the record by its number (app.marketdata.MarketDataField); null without data. */
    private String marketData(int field) {
        BaseRequest data = current;
        return data == null ? null : data.getFieldValue(field);
    }

    /** The chart's price scale, minimal move and its fraction (PRICE_SCALE, MIN_MOVE, MIN_MOVE2); null before they came. */
    public String getPriceScale() {
        return marketData(app.marketdata.MarketDataField.PRICE_SCALE);
    }

    public String getMinMove() {
        return marketData(app.marketdata.MarketDataField.MIN_MOVE);
    }

    public String getMinMove2() {
        return marketData(app.marketdata.MarketDataField.MIN_MOVE2);
    }

    /** The contract is an EVI one (EVI_AVAILABLE); false while unknown. */
    public boolean isEviAvailable() {
        return Boolean.parseBoolean(marketData(app.marketdata.MarketDataField.EVI_AVAILABLE));
    }

    /** The key the contract trades under (TRADE_KEY); null before it came. */
    public String getTradeKey() {
        return marketData(app.marketdata.MarketDataField.TRADE_KEY);
    }

    /** The exchanges of the best ask, bid and last trade (the price panel's BBO lines); null before they came. */
    public String askExchange() {
        return marketData(app.marketdata.MarketDataField.ASK_EXCHANGE);
    }

    public String bidExchange() {
        return marketData(app.marketdata.MarketDataField.FIELD_BID_EXCH);
    }

    public String lastExchange() {
        return marketData(app.marketdata.MarketDataField.FIELD_LAST_EXCHANGE);
    }

    /** Milliseconds since the record's snapshot (timeSinceSnapshot). */
    public long snapshotAge() {
        return timeSinceSnapshot();
    }

    /** When the backend took the record's snapshot (snapshotTime). */
    public String snapshotTimestamp() {
        return snapshotTime();
    }

    /** The highest price of the last 52 weeks (WEEK_52_HIGH); null before it came. */
    public String high52Week() {
        return marketData(app.marketdata.MarketDataField.WEEK_52_HIGH);
    }

    /** The lowest price of the last 52 weeks (WEEK_52_LOW); null before it came. */
    public String low52Week() {
        return marketData(app.marketdata.MarketDataField.WEEK_52_LOW);
    }

    /** The previous close price (CLOSE_PRICE); null before it came. */
    public String closePrice() {
        return marketData(app.marketdata.MarketDataField.CLOSE_PRICE);
    }

    /** The FinLens alignment of the contract (market data field 479, e.g. "finlens_high"). */
    public String finLensAlignment() {
        return marketData(app.marketdata.MarketDataField.FIELD_479);
    }

    /** The FinLens flags, comma separated (market data field 480). */
    public String finLensFlags() {
        return marketData(app.marketdata.MarketDataField.FIELD_480);
    }

    /** The impact values alignment (market data field 448, e.g. "impact_helping"). */
    public String impactAlignment() {
        return marketData(app.marketdata.MarketDataField.FIELD_448);
    }

    public String marketCap() {
        return marketData(app.marketdata.MarketDataField.MARKET_CAP);
    }

    public String histVolatility() {
        return marketData(app.marketdata.MarketDataField.HISTORICAL_VOLATILITY);
    }

    public String week52Open() {
        return marketData(app.marketdata.MarketDataField.WEEK52_OPEN);
    }

    public String week52High() {
        return marketData(app.marketdata.MarketDataField.WEEK52_HIGH);
    }

    public String week52Low() {
        return marketData(app.marketdata.MarketDataField.WEEK52_LOW);
    }

    public String eps() {
        return marketData(app.marketdata.MarketDataField.EPS);
    }

    public String peRatio() {
        return marketData(app.marketdata.MarketDataField.PE_RATIO);
    }

    public String ivPercentile() {
        return marketData(app.marketdata.MarketDataField.IV_PERCENTILE);
    }

    public String impliedVolatility() {
        return marketData(app.marketdata.MarketDataField.IMPLIED_VOLATILITY);
    }

    public String impliedVolatilityChange() {
        return marketData(app.marketdata.MarketDataField.IV_CHANGE);
    }

    public String openInterest() {
        return marketData(app.marketdata.MarketDataField.OPEN_INTEREST);
    }

    /** The market data availability codes of the record (MARKET_DATA_AVAILABILITY). */
    public String marketDataAvailability() {
        return FieldTags.MARKET_DATA_AVAILABILITY.getString(current);
    }

    public String conid() {
        return FieldTags.CONID.getString(current);
    }

    public String primaryExchange() {
        return FieldTags.PRIMARY_EXCHANGE.getString(current);
    }

    public String orderDescription() {
        return FieldTags.ORDER_DESCRIPTION.getString(current);
    }

    /** A sub-position's mark: the paper flag of its record. */
    public String getPositionMark() {
        return FieldTags.PAPER_ACCOUNT.getString(current);
    }

    /** The total benefits market data field (app.marketdata.MarketDataField.TOTAL_BENEFITS). */
    public String getTotalBenefits() {
        return marketData(app.marketdata.MarketDataField.TOTAL_BENEFITS);
    }

    public String bidPrice() {
        return FieldTags.BID_PRICE.getString(current);
    }

    public String getBidPrice() {
        return bidPrice();
    }

    public String askPrice() {
        return FieldTags.ASK_PRICE.getString(current);
    }

    /** The mid price between bid and ask as the backend sends it (FIELD_MID_PRICE); null before it came. */
    public String getMidPrice() {
        return marketData(app.marketdata.MarketDataField.FIELD_MID_PRICE);
    }

    public String getAskPrice() {
        return askPrice();
    }

    public String bidSize() {
        return FieldTags.BID_SIZE.getString(current);
    }

    public String askSize() {
        return FieldTags.ASK_SIZE.getString(current);
    }

    public String change() {
        return FieldTags.CHANGE.getString(current);
    }

    public String getChange() {
        return change();
    }

    public String changePercent() {
        return FieldTags.CHANGE_PERCENT.getString(current);
    }

    /** The time zone of the contract's exchange (TIME_ZONE), or null. */
    public String getTimeZone() {
        return FieldTags.TIME_ZONE.getString(current);
    }

    /** The backend excludes the contract from order changes (EXCLUDED). */
    public boolean isExcluded() {
        return FieldTags.EXCLUDED.isTrue(current);
    }

    /** The security type of the underlying of a derivative (UNDERLYING_SEC_TYPE); null when not given. */
    public app.contracts.SecType getUnderlyingSecType() {
        String code = FieldTags.UNDERLYING_SEC_TYPE.getString(current);
        return code != null && !code.isEmpty() ? app.contracts.SecType.fromCode(code) : null;
    }

    /** The record is flagged hidden (HIDDEN). */
    public boolean isHidden() {
        return Boolean.TRUE.equals(FieldTags.HIDDEN.readBoolean(current));
    }

    public String high() {
        return FieldTags.HIGH.getString(current);
    }

    public String low() {
        return FieldTags.LOW.getString(current);
    }

    public String volume() {
        return FieldTags.VOLUME.getString(current);
    }

    public String vwap() {
        return FieldTags.VWAP.getString(current);
    }

    public String position() {
        return FieldTags.POSITION.getString(current);
    }

    /** The position as shown (left-to-right), null without one. */
    public String formattedPosition() {
        String position = position();
        return position != null ? atws.shared.util.BaseUIUtil.formatPosition(position).toString() : null;
    }

    /** The user's position in this contract on its own (INDEPENDENT_POSITION, a quantity). */
    public String independentPosition() {
        return FieldTags.INDEPENDENT_POSITION.getString(current);
    }

    public String formattedIndependentPosition() {
        String position = independentPosition();
        return position != null ? atws.shared.util.BaseUIUtil.formatPosition(position).toString() : null;
    }

    /** The exchange, else the listing exchange where the record names no exchange. */
    public String exchangeOrListingExchange() {
        String exchange = exchange();
        return exchange != null && !exchange.isEmpty() ? exchange : listingExchange();
    }

    /** The exchange's name (EXCHANGE_NAME). */
    public String exchangeName() {
        return FieldTags.EXCHANGE_NAME.getString(current);
    }

    /** The exchange as shown: its name, else its code. */
    public String exchangeDisplayName() {
        String name = exchangeName();
        return name != null && !name.isEmpty() ? name : exchangeOrListingExchange();
    }

    /** The exchange label's text: the exchange's name, as the exchange label of a combo leg shows it. */
    public String exchangeLabel() {
        return exchangeName();
    }

    public String markPrice() {
        return FieldTags.MARK_PRICE.getString(current);
    }

    public String getMarkPrice() {
        return markPrice();
    }

    /** When the backend took the record's snapshot (epoch ms, SNAPSHOT_TIME); null without one. */
    public String snapshotTime() {
        return FieldTags.SNAPSHOT_TIME.getString(current);
    }

    /** Milliseconds since the record's snapshot; Long.MAX_VALUE when it has none (or an unreadable time). */
    public long timeSinceSnapshot() {
        String time = snapshotTime();
        try {
            return time == null ? Long.MAX_VALUE : System.currentTimeMillis() - Long.parseLong(time.trim());
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    public String companyName() {
        return FieldTags.COMPANY_NAME.getString(current);
    }

    public String underlying() {
        return FieldTags.UNDERLYING.getString(current);
    }

    public String listingExchange() {
        return FieldTags.LISTING_EXCHANGE.getString(current);
    }

    public String exchange() {
        return delegate.getExchange();
    }

    public String getExchange() {
        return delegate.getExchange();
    }

    public String currency() {
        return delegate.getCurrency();
    }

    public String getCurrency() {
        return delegate.getCurrency();
    }

    public String symbol() {
        return delegate.getSymbol();
    }

    /** The ticker of the contract: its conid and exchange, which an order names it by (ExitStrategySubscription). */
    public String getTicker() {
        return conidEx();
    }

    /**
     * The market data type the backend gives (MKT_DATA_TYPE), e.g. delayed or frozen codes.
     */
    public String getDataType() {
        return FieldTags.MKT_DATA_TYPE.getString(current);
    }

    /**
     * The availability codes the backend reports for the data (MktDataAvailability letters, e.g. "RB"), null before
     * any arrived; its callers test them with MktDataAvailability's static checks.
     */
    public String mktDataAvailability() {
        return FieldTags.MARKET_DATA_AVAILABILITY.getString(current);
    }

    public String getMktDataAvailability() {
        return mktDataAvailability();
    }

    // ---------- what quote rows and painters show of the record

    /** The contract's price rule (a PriceRule, or the count of its decimals), once a market rule reply gave it; null before. */
    public Object priceRule;
    /** False from a reset of the page's subscriptions until the next update arrives. */
    public boolean valid = true;
    /** The backend removed the contract from the page. */
    public boolean deleted;

    public Object getPriceRule() {
        return priceRule;
    }

    /** The format prices of the record take: its price rule. */
    public Object priceFormat() {
        return priceRule;
    }

    /**
     * What ColumnDecorations takes off a price before its pips: the decimals and the dot; unset
     * without a count of decimals, so that no pips show.
     */
    public int pipDigits() {
        return priceRule instanceof Number ? ((Number) priceRule).intValue() + 1 : Integer.MAX_VALUE;
    }

    /** The decimals after which a price's pips start (as getDisplayHint). */
    public int priceDigits() {
        return getDisplayHint();
    }

    /** The count of decimals that prices show before their small pips suffix; -1 (no suffix) without a price rule. */
    public int getDisplayHint() {
        return priceRule instanceof Number ? ((Number) priceRule).intValue() : -1;
    }

    /** The market data codes that BaseUIUtil reads into a price state. */
    public String getTypeCode() {
        return marketDataAvailability();
    }

    public String getState() {
        return marketDataAvailability();
    }

    /** Whether the contract may be traded (TRADING_ALLOWED); empty or "false" hide the trade button. */
    public String getPutCallFlag() {
        return FieldTags.TRADING_ALLOWED.getString(current);
    }

    /** The record's own not-tradable flag (TRADING_ALLOWED empty or "false"); null until that field arrives. */
    public Boolean getNotTradable() {
        String allowed = FieldTags.TRADING_ALLOWED.getString(current);
        return allowed == null ? null : allowed.isEmpty() || "false".equalsIgnoreCase(allowed);
    }

    /** Frozen data shows in italics. */
    public boolean isItalic() {
        return FieldTags.FROZEN.isTrue(current);
    }

    public String getTextStyle() {
        return isItalic() ? "I" : null;
    }

    /** The text of the price painters' change views (RecordTextPainter.getTextViews): the change. */
    public String getMainText() {
        return change();
    }

    public String getValueText() {
        return change();
    }

    public String getStatusText() {
        return status();
    }

    public String primaryPrice() {
        return lastPrice();
    }

    public String secondaryPrice() {
        return change();
    }

    /** A future's detail: its last trading day. */
    public String futuresDetail() {
        return FieldTags.LAST_TRADING_DAY.getString(current);
    }

    /** The second description line, which carries the terms of warrants and bonds. */
    public String warrantDetail() {
        return description2();
    }

    public String bondDetail() {
        return description2();
    }

    /** Other contracts show the day's high and low. */
    public String firstDetail() {
        return high();
    }

    public String secondDetail() {
        return low();
    }

    /** The short text of an option exercise (OPTION_EXERCISE_SHORT_DESCRIPTION) on a position. */
    public String exerciseIndicatorText() {
        return marketData(app.marketdata.MarketDataField.OPTION_EXERCISE_SHORT_DESCRIPTION);
    }

    public boolean hasExerciseIndicator() {
        String text = exerciseIndicatorText();
        return text != null && !text.isEmpty();
    }

    /** Only closing orders are allowed (CLOSE_ONLY). */
    public boolean isCloseRestricted() {
        return FieldTags.CLOSE_ONLY.isTrue(current);
    }

    public String getContractDescription() {
        return contractDescription();
    }

    /** The scanner the contract row stands for (SCANNER_CODE); null for a plain contract. */
    public String getScannerId() {
        return FieldTags.SCANNER_CODE.getString(current);
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /** The daily PnL came with the data since the last reset. */
    public boolean isDailyPnlValid() {
        return valid && getDailyPnl() != null;
    }

    /** The dividend panel of an option: amount, date and yield. */
    public String dividendTitle() {
        return dividendAmount();
    }

    public String dividendSubtitle() {
        return dividendDate();
    }

    public String dividendFooter() {
        return getDividendYield();
    }

    // ---------- updates and listeners

    /**
     * Adds the listener; with notify it hears the record at once. False when it was there.
     */
    public boolean addListener(RecordListener listener, boolean notify) {
        boolean added = !listeners.contains(listener) && listeners.add(listener);
        if (notify) {
            listener.onRecord(this);
        }
        return added;
    }

    public boolean removeListener(RecordListener listener, boolean notify) {
        return listeners.remove(listener);
    }

    /**
     * The call side of an option chain hears the record (hasPut: a put side comes too); the first
     * listener sends the record's subscription, the last one leaving ends it.
     */
    public void attachCallSupplier(ListenableSource supplier, boolean hasPut) {
        attachSupplier(supplier);
    }

    public void attachPutSupplier(ListenableSource supplier) {
        attachSupplier(supplier);
    }

    public void detachCallSupplier(ListenableSource supplier, boolean hasPut) {
        detachSupplier(supplier);
    }

    public void detachPutSupplier(ListenableSource supplier) {
        detachSupplier(supplier);
    }

    private void attachSupplier(ListenableSource supplier) {
        if (subscribe(supplier, true)) {
            ConnectionController.getInstance().updateRecordSubscription(this);
        }
    }

    private void detachSupplier(ListenableSource supplier) {
        if (unsubscribe(supplier, false)) {
            ConnectionController.getInstance().updateRecordSubscription(this);
        }
    }

    /** The listeners for portfolio table columns (they hear the record too). */
    public final List columnsListeners = new CopyOnWriteArrayList();

    /** Adds the columns listener; false when it was there. With notify it hears the record at once. */
    public boolean addColumnsListener(ColumnsSubscriber listener, boolean notify) {
        boolean added = !columnsListeners.contains(listener) && columnsListeners.add(listener);
        addListener(listener, notify);
        return added;
    }

    /** Removes the columns listener; false when it was not there. */
    public boolean removeColumnsListener(ColumnsSubscriber listener, boolean notify) {
        removeListener(listener, notify);
        return columnsListeners.remove(listener);
    }

    /** The fields that the record's portfolio listeners ask for, together. */
    public app.marketdata.IntFlags getPortfolioColumns() {
        app.marketdata.IntFlags fields = new app.marketdata.IntFlags();
        for (Object l : listeners) {
            if (l instanceof RecordListener2) {
                fields.addFlags(((RecordListener2) l).columns());
            } else if (l instanceof RecordListener && ((RecordListener) l).recordFields() != null) {
                fields.addFlags(((RecordListener) l).recordFields());
            }
        }
        return fields;
    }

    /**
     * Adds the source as a listener; true when it is the first one, so the caller must send the
     * record's subscription (ConnectionController.sendRecordList).
     */
    public boolean subscribe(ListenableSource source, boolean notify) {
        boolean first = listeners.isEmpty();
        return addListener(source, notify) && first;
    }

    /**
     * Removes the source; true when it was the last one, so the caller must cancel the
     * subscription.
     */
    public boolean unsubscribe(ListenableSource source, boolean notify) {
        return removeListener(source, notify) && listeners.isEmpty();
    }

    /** subscribe(source, notify): true when the source is the record's first listener, so its subscription goes out. */
    public boolean matchesActive(ListenableSource source, boolean notify) {
        return subscribe(source, notify);
    }

    /** unsubscribe(source, notify): true when the source was the record's last listener. */
    public boolean matchesInactive(ListenableSource source, boolean notify) {
        return unsubscribe(source, notify);
    }

    /** Adds the source and, when it is the first, asks the backend for the record's data. */
    public void subscribe(ListenableSource source) {
        if (subscribe(source, true)) {
            subscribe();
        }
    }

    /** Removes the source; after the last one the backend stops sending the record's data. */
    public void unsubscribe(ListenableSource source) {
        unsubscribe(source, false, true);
    }

    /**
     * Removes the source; after the last one, or when completely is set, the backend stops sending the record's data.
     */
    public void unsubscribe(ListenableSource source, boolean completely, boolean notify) {
        if (unsubscribe(source, notify) || completely) {
            unsubscribe();
        }
    }

    /**
     * Adds the listener; the first one asks the backend for the data.
     */
    public void addListener(RecordListener listener) {
        if (addListener(listener, false) && listeners.size() == 1) {
            subscribe();
        }
    }

    /** The record's current values by tag, in message order; its key set tells which fields it holds. */
    public java.util.Map<Integer, String> getValuesMap() {
        java.util.Map<Integer, String> values = new java.util.LinkedHashMap<>();
        for (Object field : current.getFields()) {
            values.put(messages.FixField.tagOf(field), messages.FixField.textOf(field));
        }
        return values;
    }

    /**
     * Removes the listener; after the last one the backend stops sending.
     */
    public void removeListener(RecordListener listener) {
        if (removeListener(listener, false) && listeners.isEmpty()) {
            unsubscribe();
        }
    }

    /**
     * Merges a market data message and tells the listeners what changed.
     */
    public void processUpdate(BaseRequest update, MktDataChangesSet changes) {
        valid = true;
        if (FieldTags.SNAPSHOT_TIME.getString(update) != null) {
            snapshotTimeOutdated.set(false);
            snapshotInProgress.set(false);
        }
        delegate.applyUpdate(update, changes);
        if (FieldTags.HOUSE_BOND.getString(update) != null && getContractSpec() != null) {
            getContractSpec().setFlag(FieldTags.HOUSE_BOND.isTrue(update));
        }
        applyChanges(update, changes);
        for (Object l : listeners) {
            ((RecordListener) l).onRecordUpdated(this, changes);
        }
    }

    /**
     * Drops the market data; with request set the subscription is asked for again.
     */
    public void wipeMarketData(boolean request) {
        reset(true);
        for (Object l : listeners) {
            ((RecordListener) l).onRecord(this);
        }
        if (request && registrationFlag.get()) {
            subscribe();
        }
    }

    public void resetState(boolean full) {
        reset(full);
    }

    /**
     * Asks the backend for the record's market data.
     */
    public void subscribe() {
        ConnectionController.getInstance().sendRecordUpdate(this);
    }

    public void unsubscribe() {
        ConnectionController.getInstance().sendRecordCancel(this);
    }

    /**
     * Joins the registry, which routes the record's market data to it; with send the data is asked
     * for at once.
     */
    public void subscribeTo(MarketDataRegistry registry, boolean send) {
        this.registry = registry;
        registry.recordsByServerId.put(serverId, this);
        if (send) {
            subscribe();
        }
    }

    public void unsubscribeFrom(MarketDataRegistry registry, boolean send) {
        registrationFlag.set(false);
        registry.recordsByServerId.remove(serverId);
        if (send) {
            unsubscribe();
        }
    }

    // ---------- what the contract details screens show of the record

    /** The chart periods that the contract offers, once known (null before). */
    public volatile String availableChartPeriods;

    public void setAvailableChartPeriods(String periods) {
        availableChartPeriods = periods;
    }

    public boolean chartPeriodsLoaded() {
        return availableChartPeriods != null;
    }

    /** Why the contract can't be traded (REJECT_REASON, one reason a line); empty when nothing stops it. */
    public String[] tradingIneligibilityReasons() {
        String reasons = FieldTags.REJECT_REASON.getString(current);
        return reasons == null || reasons.isEmpty() ? new String[0] : reasons.split("\n");
    }

    /** Currency pairs are exchanged rather than bought or sold: their buttons take the other labels. */
    public boolean usesAltButtonLabels() {
        return app.contracts.SecType.isForex(secTypeObj());
    }

    /** The market data codes that give the state of the price (BaseUIUtil.getOrderTypeFromRecord). */
    public String priceSource() {
        return marketDataAvailability();
    }

    /** Trading in the contract is halted: its market data codes carry 'H'. */
    public boolean isHalted() {
        String codes = marketDataAvailability();
        return codes != null && codes.indexOf('H') >= 0;
    }

    /** A bond's position as shown (the display form of the position), else the position. */
    public String bondPosition() {
        String shown = marketData(app.marketdata.MarketDataField.FIELD_POSITION_DISPLAY);
        return shown != null ? shown : position();
    }

    /** The option exercise state of the position (OPTION_EXERCISE_ZIGZAG); empty or null: none. */
    public String optionExerciseKey() {
        return marketData(app.marketdata.MarketDataField.OPTION_EXERCISE_ZIGZAG);
    }

    /** The hint shown by the option exercise icon. */
    public String getZigzagHint() {
        return marketData(app.marketdata.MarketDataField.OPTION_EXERCISE_SHORT_DESCRIPTION);
    }

    public boolean hasPosition() {
        String position = position();
        if (position == null || position.trim().isEmpty()) {
            return false;
        }
        try {
            return Double.parseDouble(position.replace(",", "").trim()) != 0.0;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /** A held position is shown emphasized. */
    public boolean isPositionEmphasized() {
        return hasPosition();
    }

    /** The P&L shown beside the position: the daily P&L. */
    public String pnl() {
        return getDailyPnl();
    }

    public boolean isPnlHighlighted() {
        String pnl = pnl();
        return pnl != null && !pnl.isEmpty();
    }

    /** Delayed data makes the P&L stale. */
    public boolean isPnlStale() {
        return isDelayed();
    }

    /** Values of a contract priced in at most two decimals show two. */
    public boolean showsTwoDecimals() {
        Integer decimals = FieldTags.DECIMALS.readInteger(current);
        return decimals != null && decimals <= 2;
    }

    public String positionClarification() {
        return marketData(app.marketdata.MarketDataField.CONTRACT_CLARIFICATION);
    }

    public String getAsxData() {
        return marketData(app.marketdata.MarketDataField.ASX_DATA);
    }

    /** The margin requirements of the contract, a JSON object; null without them. */
    public org.json.JSONObject margins() {
        String json = marketData(app.marketdata.MarketDataField.MARKET_DATA_EXCHANGE_FOR_OBTAIN_MARGIN_DISCRIPTION);
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return new org.json.JSONObject(json);
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    /** The legs of a combo as JSON (CLSC/CLSP: the legs that close its calls or puts). */
    public String getConidExJson() {
        return marketData(app.marketdata.MarketDataField.COMBO_LEGS_DETAILS);
    }

    public String getLegsDescription() {
        return marketData(app.marketdata.MarketDataField.COMBO_LEGS_DESCRIPTION);
    }

    /** The legs of a combination as text (COMBO_LEGS_DESCRIPTION); empty for a single contract. */
    public String legs() {
        String legs = getLegsDescription();
        return legs == null ? "" : legs;
    }

    public String getConidText() {
        String conid = conid();
        return conid != null ? conid : Integer.toString(getConid());
    }

    /** The conid@exchange key of the contract. */
    public String conidEx() {
        return getConidEx() != null ? getConidEx().getKey() : null;
    }

    /** The conid@exchange of the contract's primary listing. */
    public String getPrimaryConidEx() {
        return marketData(app.marketdata.MarketDataField.DETAILS_PRIMARY);
    }

    /** The related positions of the contract (RELATED_INFO). */
    public String getMelroVia() {
        return FieldTags.RELATED_INFO.getString(current);
    }

    public boolean isPhysicalDelivery() {
        app.contracts.SecType type = secTypeObj();
        return type == app.contracts.SecType.PHYSICAL_STANDARD || type == app.contracts.SecType.PHYSICAL_INSTANCE;
    }

    /** Nobody listens to the record any more. */
    public boolean isDisposed() {
        return listeners.isEmpty();
    }

    public String daysToExpiry() {
        return calendarDaysToLtd();
    }

    public String getDisplayTitle() {
        return getDisplayNameOrDefault();
    }

    public void applyContractDetails(ContractDetails details) {
        setContractDetails(details);
    }

    /**
     * Hands the contract details of the record to the listener: those it holds, else (a record made for a chosen
     * search result) those that the contract fields of its market data give once they arrive.
     */
    public void requestContractDetails(final app.contracts.GroupListener listener, app.marketdata.MarketDataFlags flags) {
        ContractDetails details = getContractDetails();
        if (details != null) {
            listener.onGroup(details);
            return;
        }
        addListener(new RecordListener() {
            @Override
            public void onRecord(Record record) {
                if (getContractDetails() == null && getSecType() != null) {
                    setContractDetails(new ContractDetails(underlying(), symbol(), companyName(), getExchange(), getSecType(), getDescription()));
                }
                // details that came another way end the wait too, so the listener never outlives the answer
                if (getContractDetails() != null) {
                    removeListener(this);
                    listener.onGroup(getContractDetails());
                }
            }
        });
    }

    @Override
    public app.contracts.SecType getContext() {
        return secTypeObj();
    }

    @Override
    public ConidExchange getDescriptor() {
        return getConidEx();
    }

    /** The quote information and permission rows that apply to the contract (ENTITLEMENTS, comma separated); null without. */
    public java.util.List<String> quoteInfoPermissions() {
        String names = FieldTags.ENTITLEMENTS.getString(current);
        if (names == null || names.trim().isEmpty()) {
            return null;
        }
        java.util.List<String> list = new java.util.ArrayList<>();
        for (String name : names.split(",")) {
            if (!name.trim().isEmpty()) {
                list.add(name.trim());
            }
        }
        return list;
    }

    /** The position held in the contract, as text ("" without one): the context that the quote information opens in. */
    public String positionContext() {
        String position = position();
        return position == null ? "" : position;
    }

    /** The contract of the record, with its legs when it is a combination. */
    public ConidExchange legsInfo() {
        return getConidEx();
    }

    /** The legs of a combination, as getLegsList gives them (empty for a single contract). */
    public List<Record> comboLegs() {
        return getLegsList();
    }

    /** The contract's CUSIP (CUSIP), or null. */
    public String cusip() {
        return FieldTags.CUSIP.getString(current);
    }

    /** The contract as a symbol search describes it, from the record's own fields. */
    public app.contracts.SymbolInfo symbolInfo() {
        return new app.contracts.SymbolInfo(symbol(), FieldTags.INDUSTRY.getString(current), FieldTags.CATEGORY.getString(current),
            exchange(), currency(), secType(), FieldTags.SECTOR.getString(current), null, null, conidExchange(), null, false, symbol() != null);
    }

    /** The records of the legs of a combination (none for a single contract). */
    public List<Record> getLegsList() {
        List<Record> legs = new java.util.ArrayList<>();
        List<ConidExchange.Leg> contractLegs = getConidEx() != null ? getConidEx().getLegs() : null;
        if (contractLegs != null) {
            for (ConidExchange.Leg leg : contractLegs) {
                legs.add(ConnectionController.getInstance().createRecord(leg.contract()));
            }
        }
        return legs;
    }

    /** The strike of an option. */
    public String strike() {
        return marketData(app.marketdata.MarketDataField.STRIKE);
    }

    /** Where an option bought at the ask breaks even: the strike plus the ask for a call, less it for a put; empty without them. */
    public String askBreakEven() {
        return breakEven(askPrice());
    }

    public String bidBreakEven() {
        return breakEven(bidPrice());
    }

    /** The premium that the break-even at the ask rests on. */
    public String askBreakEvenDetail() {
        return askPrice() == null ? "" : askPrice();
    }

    public String bidBreakEvenDetail() {
        return bidPrice() == null ? "" : bidPrice();
    }

    private String breakEven(String premium) {
        try {
            double strike = Double.parseDouble(strike().replace(",", "").trim());
            double price = Double.parseDouble(premium.replace(",", "").trim());
            String right = FieldTags.OPTION_TYPE.getString(current);
            boolean put = right != null && right.toUpperCase(java.util.Locale.US).startsWith("P");
            return java.math.BigDecimal.valueOf(put ? strike - price : strike + price).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException | NullPointerException e) {
            return "";
        }
    }

    @Override
    public String toString() {
        return "Record[" + serverId + " " + getContractSpec() + "]";
    }

    /** The conid of the combo's flipped contract (FLIP_CONID); null when it has none. */
    public String flipConid() {
        return FieldTags.FLIP_CONID.getString(current);
    }

    /** The market data codes that tell the last price's kind (as priceSource()). */
    public String lastDirection() {
        return marketDataAvailability();
    }

    /** The record holds its general info section's figures too (title()). */
    public Record generalInfo() {
        return this;
    }

    /** The general info section's title (GENERAL_INFO_TITLE); null keeps the screen's own. */
    public String title() {
        return FieldTags.GENERAL_INFO_TITLE.getString(current);
    }

    /** Hands the contract details of the record to the listener (requestContractDetails with no extra flags). */
    public void subscribeContractDetails(app.contracts.GroupListener listener) {
        requestContractDetails(listener, null);
    }

    /** What the portfolio holds of the record's contract: its account positions. */
    public PositionInfo positionInfo() {
        return new PositionInfo(portfolio.PortfolioStore.of(this));
    }

    /** The symbol that the record shows (symbol()). */
    public SymbolText displaySymbol() {
        return new SymbolText(symbol());
    }

    /** The record's details as a quote item shows them (displaySymbol()). */
    public SymbolText details() {
        return displaySymbol();
    }

    /** The account positions of a record's contract, as the portfolio store holds them. */
    public static final class PositionInfo {
        private final portfolio.PortfolioStore m_store;

        PositionInfo(portfolio.PortfolioStore store) {
            m_store = store;
        }

        /** The position of the current account; null without a current account or its position. */
        public portfolio.AccountPortfolio accountPortfolio() {
            account.Account current = ConnectionController.getInstance().getCurrentAccount();
            String accountId = current != null ? current.getAccountId() : null;
            if (accountId == null) {
                return null;
            }
            for (Object item : m_store.items) {
                portfolio.AccountPortfolio p = (portfolio.AccountPortfolio) item;
                if (accountId.equals(p.getAccountId())) {
                    return p;
                }
            }
            return null;
        }
    }

    /** A record's shown symbol. */
    public static final class SymbolText {
        private final String m_text;

        SymbolText(String text) {
            m_text = text;
        }

        public String text() {
            return m_text;
        }

        public String displayText() {
            return m_text;
        }
    }
}
