package control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.contracts.ConidExchange;
import app.contracts.ContractDetails;
import app.study.ChartSettings;
import app.tagging.FieldTags;
import messages.BaseRequest;
import mktdata.MarketRequest;

/**
 * The market data of one contract, as the backend streams it. Market data messages carry the
 * record's server id (SERVER_ID); their fields are merged into the current request message
 * (OrderEntryBase), the contract fields into the Record2 delegate, and the listeners hear of each
 * change.
 */
public class Record extends OrderEntryBase {
    /** Shows the business name of every contract as the one exchange. */
    public static boolean PAXOS_ONLY = false;
    /** Positions show the one crypto exchange as their source (see PAXOS_ONLY). */
    public static boolean isPaxos = false;
    /** Orders show the one crypto exchange (see PAXOS_ONLY). */
    public static boolean PAXOS_MODE = false;
    public static boolean CRYPTO_MODE = false;
    public static int nextServerId = 1;

    public final String recordId;
    public final String serverId;
    public final AtomicBoolean registrationFlag = new AtomicBoolean(false);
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

    public void setContractDetails(ContractDetails details) {
        delegate.setDetails(details);
    }

    public ChartSettings getChartSettings() {
        return delegate.getLinkage();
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
    }

    public MktOpenStatus mktOpenStatus() {
        return MktOpenStatus.of(FieldTags.MARKET_STATUS.getString(current));
    }

    /** The trading permission of the contract (PERMISSIONS: 1 allowed, 0 not, -1 unknown). */
    public String tradePermission() {
        return getPermission();
    }

    public String tradingPermission() {
        return getPermission();
    }

    public String tradingPermissions() {
        return getPermission();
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

    public String getCustomName() {
        return FieldTags.CUSTOM_NAME.getString(current);
    }

    public String getSubtitle() {
        return FieldTags.SUBTITLE.getString(current);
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

    public String costBasis() {
        return FieldTags.COST_BASIS.getString(current);
    }

    public String getMarketValue() {
        return FieldTags.MARKET_VALUE.getString(current);
    }

    /** A market data field of the record by its number (app.marketdata.MarketDataField); null without data. */
    private String marketData(int field) {
        BaseRequest data = current;
        return data == null ? null : data.getFieldValue(field);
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

    public String high() {
        return FieldTags.HIGH.getString(current);
    }

    public String low() {
        return FieldTags.LOW.getString(current);
    }

    public String volume() {
        return FieldTags.VOLUME.getString(current);
    }

    public String position() {
        return FieldTags.POSITION.getString(current);
    }

    public String markPrice() {
        return FieldTags.MARK_PRICE.getString(current);
    }

    public String getMarkPrice() {
        return markPrice();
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

    /**
     * The market data type the backend gives (MKT_DATA_TYPE), e.g. delayed or frozen codes.
     */
    public String getDataType() {
        return FieldTags.MKT_DATA_TYPE.getString(current);
    }

    /**
     * The availability the backend reports for the data, EMPTY before any arrived.
     */
    public MktDataAvailability mktDataAvailability() {
        return MktDataAvailability.find(MktDataAvailability.LIVE_TYPES, FieldTags.MARKET_DATA_AVAILABILITY.getString(current));
    }

    public MktDataAvailability getMktDataAvailability() {
        return mktDataAvailability();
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

    /**
     * Adds the listener; the first one asks the backend for the data.
     */
    public void addListener(RecordListener listener) {
        if (addListener(listener, false) && listeners.size() == 1) {
            subscribe();
        }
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
        delegate.applyUpdate(update, changes);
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
        if (send) {
            unsubscribe();
        }
    }

    @Override
    public String toString() {
        return "Record[" + serverId + " " + getContractSpec() + "]";
    }
}
