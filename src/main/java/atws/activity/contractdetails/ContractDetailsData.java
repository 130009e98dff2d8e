/*
 * Holds the state of one contract-details screen built from an Intent or Bundle: the parcelled
 * selection, its symbol info, a market-data Record and the security type. The three-argument
 * constructor picks the record source, fills in minimal contract details when the record has none,
 * and applies chart periods passed in the bundle. The other methods derive display text and
 * permission checks from that record and global settings, and hand back the chart data holder
 * shared with a subscription. saveRecord copies the record back into the cached quote item.
 */
package atws.activity.contractdetails;

import android.content.Intent;
import android.os.Bundle;

import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.contractdetails2.ContractDetailsSubscription2;
import atws.shared.util.BaseUIUtil;

import app.bridge.ConnectionClient;

import app.contracts.ContractDetails;
import app.contracts.ContractDetailsOpener;
import app.contracts.SecType;
import app.contracts.SymbolInfo;

import control.ConnectionController;
import control.Record;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;

import records.RecordUpdatable;
import records.OrderTypeSupplier;

import app.contract.select.ContractSelectedParcelable;

import text.StringUtils;

public class ContractDetailsData {

    /**
     * Market-data fields listed for this screen: quotes, sizes and exchanges, times, daily range
     * and change, volume and market cap, trading hours, volatilities, option risk and open
     * interest.
     */
    public static final IntFlags columnSpec = new IntFlags(MarketDataField.FIELD_LAST, MarketDataField.FIELD_BID,
            MarketDataField.FIELD_ASK, MarketDataField.FIELD_BID_SIZE, MarketDataField.FIELD_ASK_SIZE,
            MarketDataField.FIELD_BID_EXCH, MarketDataField.FIELD_ASK_EXCH, MarketDataField.FIELD_LAST_SIZE,
            MarketDataField.FIELD_LAST_EXCH, MarketDataField.FIELD_LAST_TIME, MarketDataField.FIELD_SIZE_INCREMENT,
            MarketDataField.FIELD_TICK_AGE, MarketDataField.FIELD_CONID, MarketDataField.FIELD_LAST_TIMESTAMP,
            MarketDataField.FIELD_BID_TIME, MarketDataField.FIELD_HIGH, MarketDataField.FIELD_LOW,
            MarketDataField.FIELD_COPYRIGHT, MarketDataField.FIELD_PREV_LAST, MarketDataField.FIELD_DAY_CHANGE,
            MarketDataField.FIELD_DAY_CHANGE_PRICE, MarketDataField.FIELD_CLOSE, MarketDataField.FIELD_OPEN,
            MarketDataField.FIELD_VOLUME, MarketDataField.FIELD_AVG_VOLUME, MarketDataField.FIELD_MCAP,
            MarketDataField.FIELD_HALTED, MarketDataField.FIELD_TRADING_HOURS, MarketDataField.FIELD_LIQUID_HOURS,
            MarketDataField.FIELD_HISTORICAL_VOLATILITY, MarketDataField.FIELD_IMPLIED_VOLATILITY,
            MarketDataField.FIELD_OPTION_BID_RISK, MarketDataField.FIELD_OPTION_ASK_RISK,
            MarketDataField.FIELD_OPTION_LAST_RISK, MarketDataField.FIELD_OPEN_INTEREST);

    public final ContractSelectedParcelable dataCache;
    public final SymbolInfo dataSource;
    public final Record record;
    /**
     * Initialized from the record's security type code but replaceable through setSecType;
     * isBagType and canShowChart read this field, not the record.
     */
    public SecType secType;
    public boolean availableChartPeriodsLoaded;
    /**
     * Created lazily by ensureChartData and null until that call.
     */
    public OrderTypeSupplier chartDataHolder;

    public ContractDetailsData(Intent intent) {
        this(intent.getExtras());
    }

    public ContractDetailsData(Bundle args) {
        // Whether the record comes from the parcel is decided by
        // ContractDetailsOpener.isSupported().
        this(args, ContractDetailsOpener.isSupported());
    }

    public ContractDetailsData(Bundle args, boolean prime) {
        dataCache = ContractSelectedParcelable.fromBundle(args);
        dataSource = dataCache.getDetails();
        // With prime the record is built from the parcel; otherwise the connection controller
        // creates a new record for the parcel's contract.
        record = prime ? dataCache.toRecord() : ConnectionController.getInstance().createRecord(dataCache.getContract());
        // Guarantees contractDetails() is non-null afterwards, so getSymbolLabel has details to
        // read; the minimal details carry only symbol, exchange and security type from the symbol
        // info.
        if (record.contractDetails() == null) {
            record.setContractDetails(new ContractDetails(null, dataSource.getSymbol(), null, dataSource.getExchange(), dataSource.getSecType(), null));
        }
        secType = SecType.fromCode(record.secType());

        // Chart periods given in the bundle override the record's; an empty or missing string
        // leaves them alone. The loaded flag is read afterwards so it reflects these periods.
        String periods = args.getString("atws.contractdetails.availableChartPeriods");
        if (StringUtils.isNotEmpty(periods)) {
            record.setAvailableChartPeriods(periods);
        }
        availableChartPeriodsLoaded = record.chartPeriodsLoaded();
    }

    public static ConnectionClient getAppSettings() {
        return ConnectionClient.getInstance2();
    }

    public static boolean isBondTradingEnabledFor(String secType) {
        // True only when bond trading is enabled and the code is the bond code; a non-bond code
        // gives false even with bond trading on.
        return ContractDetailsActivity2.control().getSubscriptionManager().isBondTradingEnabled() && SecType.BOND.codeEquals(secType);
    }

    /** Futures and futures options carry daily price limits (upper, lower and their status). */
    public static boolean hasPriceLimits(String secType) {
        return SecType.isFuturesLike(SecType.fromCode(secType));
    }

    public static boolean isReadOnlyMode() {
        return getAppSettings().isReadOnly();
    }

    /** Orders may be placed: not in read-only mode, and the contract is tradable. */
    public boolean canTrade() {
        return !isReadOnlyMode() && atws.shared.chart.ChartStudyUtil.isTradable(getRecord());
    }

    public boolean canShowChart() {
        // Read-only mode always hides the chart; otherwise the current secType decides for this
        // record.
        return !isReadOnlyMode() && getSecType().isAvailableFor(getRecord());
    }

    public SymbolInfo getDataSource() {
        return dataSource;
    }

    public ContractSelectedParcelable getDataCache() {
        return dataCache;
    }

    public String getSymbolLabel() {
        ContractDetails cntrDetails = record.contractDetails();
        String tmp = cntrDetails != null ? cntrDetails.getLabel() : null;
        // Falls back to the symbol from the parcel when the details have no label.
        return tmp == null ? dataCache.getDetails().getSymbol() : tmp;
    }

    public CharSequence getTitle() {
        String secType = record.secType();
        String formatted = BaseUIUtil.formatSymbolIfNeeded(record.symbol(), secType);
        // If formatting yields nothing, the symbol is built from the parcel's symbol info, or left
        // empty when there is none.
        if (StringUtils.isEmpty(formatted)) {
            SymbolInfo symbolInfo = dataCache != null ? dataCache.getDetails() : null;
            formatted = symbolInfo != null ? BaseUIUtil.getSymbolForRecord(symbolInfo) : "";
        }
        String symbolLabel = getSymbolLabel();
        String cdtroLabel = record.getDescription();
        return SymbolInfo.buildDisplayText(record.getConidEx(), secType, symbolLabel, formatted, cdtroLabel,
                record.localSymbol(), record.tradingClass(), record.chartPeriodsLoaded());
    }

    /**
     * Reuses the subscription's holder when present, keeping whatever listener it has; a new
     * holder gets this listener and is registered with the subscription. Once set, later calls do
     * nothing, even for another subscription.
     */
    public void ensureChartData(ContractDetailsSubscription2 subscription, RecordUpdatable listener) {
        if (chartDataHolder == null) {
            chartDataHolder = subscription.getHolder();
            if (chartDataHolder == null) {
                (chartDataHolder = new OrderTypeSupplier()).setListener(listener);
                subscription.setHolder(chartDataHolder);
            }
        }
    }

    public boolean isBagType() {
        return getSecType().isBagType();
    }

    /** The contract is a combination whose legs' details have come with its record. */
    public boolean isComboLoaded() {
        return dataSource != null && dataSource.isTradable() && record != null && record.getConidExJson() != null;
    }

    public boolean isAvailableChartPeriodsLoaded() {
        return availableChartPeriodsLoaded;
    }

    public Record record() {
        return record;
    }

    public Record getRecord() {
        return record;
    }

    public SecType getSecType() {
        return secType;
    }

    public void setSecType(SecType secType) {
        this.secType = secType;
    }

    public void saveRecord() {
        // Copies the record's current values into the parcel's quote item.
        dataCache.getQuoteItem().updateFrom(record);
    }

}
