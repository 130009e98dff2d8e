/*
 * A list row over a quote item, whose order entry record arrives later through setRecord.
 * getCachedContract builds a ContractInfo from the record's stream info and the source's security
 * type, then keeps it. getDisplayName and getDescription pick their text by exchange and security
 * type, and isRowEnabled reads the record's default flag. The record should be set before the
 * first contract lookup: a contract built while the record is null carries null stream info, and
 * setRecord does not rebuild it.
 */
package model2;

import text.StringUtils;

import contracts.QuotePersistentItem;

import control.AllowedFeatures;
import control.ConnectionController;
import control.OrderEntryBase;

import info.ContractInfo;

import app.contracts.ConidExchange;
import app.contracts.SecType;

/**
 * A list row backed by a QuotePersistentItem, bound to the record set through
 * setRecord.
 */
public abstract class ModelItemBase extends ScannerRowBase implements RecordRow, amc.table.BaseQuotesTableRow {
    public final QuotePersistentItem source;

    public OrderEntryBase record;
    public ContractInfo cachedContract;
    public String cachedDescription;

    public ModelItemBase(QuotePersistentItem source) {
        this.source = source;
    }

    @Override
    public ContractInfo getCachedContract() {
        // Once built, the contract is returned as is; a source without a security type leaves it
        // null, so the build is tried again on the next call.
        if (cachedContract != null) {
            return cachedContract;
        }

        QuotePersistentItem source = getSource();
        if (source != null && source.hasSecType()) {
            OrderEntryBase record = record();
            cachedContract = new ContractInfo(record != null ? record.getStreamInfo() : null, source.getSecType());
        }

        return cachedContract;
    }

    /**
     * Stock, forex, index and crypto always count as special; futures count only while the
     * subscription manager is disabled.
     */
    public static boolean isSpecialSymbol(String secType){
        return SecType.STOCK.codeEquals(secType) || ((SecType.FUTURES.codeEquals(secType) && !ConnectionController.getInstance().getSubscriptionManager().isEnabled())) || SecType.FOREX.codeEquals(secType) || SecType.INDEX.codeEquals(secType)
                 || SecType.CRYPTO.codeEquals(secType);
    }

    public boolean isRefreshable() {
        return false;
    }
    
    public String getDisplayName() {
        String secType = source.getSecType();

        // The order of checks matters: special exchanges win over special symbols, which get no
        // name, before the cached or description-based text.
        if(isSpecialExchange()) {
            return source.getDescription3();
        }
        if(isSpecialSymbol(secType)) {
            return null;
        }
        if (!StringUtils.isEmpty(cachedDescription)) {
            return cachedDescription;
        }

        // The second description is preferred, with the first as fallback.
        String result = source.getDescription2();
        if (StringUtils.isEmpty(result)) {
            result = source.getDescription1();
        }

        // Nothing could be changed if description is empty
        if (StringUtils.isEmpty(result)) {
            return result;
        }

        // With subscriptions enabled the title suffix is appended after "@" unless already
        // present, and only then is the result cached; for example "Apple" with suffix "NASDAQ"
        // becomes "Apple@NASDAQ".
        String suffix = source.buildTitle(false);
        if (!StringUtils.isEmpty(suffix) && ConnectionController.getInstance().getSubscriptionManager().isEnabled()) {
            if (!result.endsWith(suffix)) {
                result += "@" + suffix;
            }
            cachedDescription = result;
        }

        return result;
    }

    public String getTitle() {
        return source.getDisplayLabel();
    }

    public String getFormattedName(boolean showExchange) {
        return source.buildLabel(showExchange);
    }

    public QuotePersistentItem getQuoteItem() {
        return source;
    }

    public boolean isHighlighted() {
        return false;
    }

    public QuotePersistentItem getSource() {
        return source;
    }

    public void setRecord(OrderEntryBase record) {
        this.record = record;
    }

    public String getDescription() {
        String secType = source.getSecType();

        if(isSpecialExchange()) {
            return source.getDescription3();
        }
        // Unlike getDisplayName, which gives null here, special symbols are described by their
        // exchange.
        if (isSpecialSymbol(secType)) {
            return source.getExchange();
        }

        String result = source.getDescription2();
        if (!StringUtils.isNotEmpty(result)) {
            result = source.getDescription1();
        }
        return result;
    }


    public boolean hasSource() {
        return getSource() != null;
    }

    @Override
    public OrderEntryBase record() {
        return record;
    }

    @Override
    public boolean isSpecialExchange() {
        // A missing source or conid exchange counts as not special.
        ConidExchange conidExchange = source != null ? source.getConIdEx() : null;
        return conidExchange != null && conidExchange.isSpecial();
    }

    @Override
    public OrderEntryBase getOrderEntry() {
        return record;
    }

    @Override
    public boolean isRowEnabled() {
        // Rows are disabled in impact builds and when there is no record. A null default
        // flag defers to the superclass; otherwise the flag is inverted.
        if (!AllowedFeatures.isImpactBuild() && record !=null) {
            Boolean f = record.getDefaultFlag();
            if(f == null) {
               // The base rule also disables rows on a special exchange.
               return super.isRowEnabled();
            }
            return  !f;
        }
        return false;
    }

}
