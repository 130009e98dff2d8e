/*
 * Holds a contract's descriptive fields and builds the text shown for it. The constructor derives
 * description from the symbol and category fields through the display-text builders. Static
 * helpers join non-empty parts with spaces, and formatDescription draws everything after the
 * prefix smaller. Local symbol, expiry, strike and similar values are not stored but fetched from
 * a session record on each call. The type checks parse the stored type code with SecType.fromCode.
 */
package app.contracts;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import atws.shared.util.BaseUIUtil;

import control.ConnectionController;
import control.Record;
import control.Record2;

import text.StringUtils;

import utils.Logger2;

/**
 * Basic contract description.
 */
public class SymbolInfo {
    public final ConidExchange conidEx;
    /**
     * description is derived in the constructor; the other values are stored as given.
     */
    public final String symbol, exchange, description, industry, category, sector, currency, subCategory, secType, availComboTypes, displayText;
    public final boolean eventTrader;
    public final boolean valid;

    public SymbolInfo(String symbol, String industry, String category, String exchange, String currency, String secType, String sector, String subCategory, String availComboTypes, ConidExchange conidEx, String displayText, boolean p_eventTrader, boolean p_valid) {
        this.secType = secType;
        // conidEx is assigned before the description is built, because buildDescription reads it
        // when choosing the combination branch.
        this.conidEx = conidEx;
        this.description = buildDescription(symbol, industry, category, secType, subCategory, p_eventTrader);
        this.exchange = exchange;
        this.currency = currency;
        this.valid = p_valid;
        this.availComboTypes = availComboTypes;
        this.sector = sector;
        this.symbol = symbol;
        this.industry = industry;
        this.category = category;
        this.subCategory = subCategory;
        this.displayText = displayText;
        eventTrader = p_eventTrader;
    }

    /**
     * Appends the optional description parts after the prefix and shows them in a smaller font.
     * @param prefix main part of the text. Will be represented with the main font.
     * @param p_description optional part of the description. Should be smaller font.
     * @param p_subCategory second part of the description. Should be smaller font.
     */
    public static CharSequence formatDescription (String prefix, String p_description, String p_subCategory) {
        // Without either optional part, the prefix alone comes back as plain text with no span.
        // Otherwise the non-empty parts follow with spaces and are drawn at 0.8 size from the end
        // of the prefix on. Example: ("AB", "XY", null) gives "AB XY" with characters 2 to 5
        // reduced. A null prefix passes through safeString first.
        if (p_description != null || p_subCategory != null) {
            StringBuilder result = new StringBuilder();
            String prefixStr = StringUtils.safeString(prefix);
            result.append(prefixStr);

            if (StringUtils.isNotEmpty(p_description)) {
                result.append(" ").append(p_description);
            }

            if (StringUtils.isNotEmpty(p_subCategory)) {
                result.append(" ").append(p_subCategory);
            }

            SpannableString spannable = new SpannableString(result);
            spannable.setSpan(new RelativeSizeSpan(0.8F), prefixStr.length(), spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannable;
        } else {
            return StringUtils.safeString(prefix);
        }
    }

    /**
     * @param p_secTypeStr pure string SEC_TYPE value.
     */
    public static CharSequence buildDisplayText(ConidExchange p_conidEx, String p_secTypeStr, String p_symbol, String p_exchange, String p_industry, String p_category, String p_displayText, boolean prepareSbl) {
        SecType secType = SecType.fromCode(p_secTypeStr);
        CharSequence description;

        // With prepareSbl the type is ignored: a non-empty display text wins; otherwise the result
        // is the symbol with industry and category in the smaller font.
        if (prepareSbl) {
            return Logger2.sanitize(StringUtils.isNotEmpty(p_displayText)
                    ? p_displayText
                    : formatDescription(p_symbol, p_industry, p_category));
        }


        // A bag type code or a combo conidEx takes the combination branch before the type
        // branches, even when the code names another type.
        if (secType == SecType.BAG || (p_conidEx != null && p_conidEx.isCombo())) {
            // Combinations show the exchange and the category only.
            description = formatDescription(p_exchange, null, p_category);
        } else if (secType == SecType.STOCK || secType == SecType.SBL || secType == SecType.INDEX || secType == SecType.CRYPTO) {
            // An empty exchange falls back to the symbol, as plain text with no reduced part.
            description = StringUtils.isNotEmpty(p_exchange) ? p_exchange : p_symbol;

        } else if (secType == SecType.FUTURES) {
            // Futures show base symbol, exchange and category only when the subscription enables
            // futures details; otherwise they show just the exchange.
            if (ConnectionController.getInstance().getSubscriptionManager().showFuturesDetails()) {
                String baseSymbol = StringUtils.isNotEmpty(p_industry) ? p_industry : p_symbol;
                description = formatDescription(baseSymbol, p_exchange, p_category);
            } else {
                description = p_exchange;
            }
        } else if (secType == SecType.OPTIONS || secType == SecType.FUTURES_OPTIONS || secType == SecType.WARRANT || secType == SecType.FOREX) {
            // Options, futures options, warrants and forex get the same exchange, industry and
            // category layout as every other type.
            description = formatDescription(p_exchange, p_industry, p_category);
        } else {
            description = formatDescription(p_exchange, p_industry, p_category);
        }
        return Logger2.sanitize(description);
    }

    public static CharSequence buildDisplayTextWithoutSuffix(ConidExchange p_conidEx, String p_secTypeStr, String p_symbol, String p_companyName, String p_industry, String p_category, boolean p_prepareSbl) {
        return buildDisplayText(p_conidEx, p_secTypeStr, p_symbol, p_companyName, p_industry, p_category, null, p_prepareSbl);
    }

    /** A derivative's display text: its local symbol (else its symbol), expiry, strike and right, space separated. */
    public static CharSequence buildDisplayTextWithoutSuffix(ConidExchange conidEx, String secType, String localSymbol, String symbol,
                                                             String expiry, String strike, String right) {
        // An empty local symbol falls back to symbol, and the exchange slot is left null.
        return buildDescription(null, secType, StringUtils.isNotEmpty(localSymbol) ? localSymbol : symbol, expiry, strike, right, null);
    }

    /**
     * A contract's title from its record's fields: the underlying (else the trading class), expiry, strike and right,
     * space separated; the multiplier is not part of the title.
     */
    public static CharSequence buildDisplayTextWithoutSuffix(String underlying, String secType, String expiry, String strike,
                                                             String right, String multiplier, String tradingClass) {
        return buildDescription(underlying, secType, tradingClass, expiry, strike, right, null);
    }

    /** The contract's record (the session's market data of the contract); null without a conid. */
    private Record record() {
        // Each call goes back to the connection controller, and nothing is kept in this object, so
        // each accessor below repeats the lookup.
        return conidEx == null ? null : ConnectionController.getInstance().createRecordWithSession(conidEx, SecType.fromCode(secType), "0");
    }

    public String localSymbol() {
        Record r = record();
        return r == null ? null : r.localSymbol();
    }

    public String expiry() {
        Record r = record();
        return r == null ? null : r.expiry();
    }

    public String strike() {
        Record r = record();
        return r == null ? null : r.strike();
    }

    public String right() {
        Record r = record();
        return r == null ? null : r.right();
    }

    public String extPosHolder() {
        Record r = record();
        return r == null ? null : r.extPosHolder();
    }

    /** A derivative's title: its underlying (else its local symbol), expiry, strike and right, then its exchange, space separated. */
    public static CharSequence buildDescription(String underlying, String secType, String localSymbol, String expiry,
                                                String strike, String right, String exchange) {
        StringBuilder text = new StringBuilder();
        // The first slot takes the underlying when it is non-empty, else the local symbol. Null or
        // empty parts are skipped with no extra spaces, so (null, _, "XYZ", null, "100", "C",
        // null) gives "XYZ 100 C".
        for (String part : new String[]{underlying != null && !underlying.isEmpty() ? underlying : localSymbol, expiry, strike, right, exchange}) {
            if (part != null && !part.isEmpty()) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(part);
            }
        }
        return text;
    }

    /** A contract's description for messages: its symbol, then its description lines and details, space separated. */
    public static String getDescription(ConidExchange conidEx, String secType, String symbol, String description1,
                                        String description2, String description3, String details) {
        // A null symbol starts the text empty, so the first non-empty part gets no leading space.
        StringBuilder text = new StringBuilder(symbol == null ? "" : symbol);
        for (String part : new String[]{description1, description2, description3, details}) {
            if (part != null && !part.isEmpty()) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(part);
            }
        }
        return text.toString();
    }

    public static String describeRecord(Record lookupRec) {
        String symbol;
        // The contract details' symbol is preferred when present; the record's own symbol is still
        // passed as the fourth argument.
        ContractDetails cd = lookupRec.getContractDetails();
        String recordSymbol = lookupRec.getSymbol();
        if (cd != null) {
            symbol = cd.getSymbol();
        } else {
            symbol = recordSymbol;
        }

        // The record's symbol fills the exchange position of buildDisplayText, and the
        // event-trader flag is passed as prepareSbl, so event-trader records get symbol, industry
        // and category instead. The result is bidi-wrapped before conversion to a string.
        final CharSequence desc = SymbolInfo.buildDisplayTextWithoutSuffix(lookupRec.getConidEx(), lookupRec.getSecType(), symbol, recordSymbol, lookupRec.getIndustry(), lookupRec.getCategory(), lookupRec.isEventTrader());
        return BaseUIUtil.wrapBidi(desc).toString();
    }

    public String getDisplayText() {
        return displayText;
    }

    public ConidExchange getConidEx() {
        return conidEx;
    }

    public String getDescription() {
        return description;
    }

    public String getIndustry() {
        return industry;
    }

    public String getCategory() {
        return category;
    }

    public String getSector() {
        return sector;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public String getCurrency() {
        return currency;
    }

    public final String buildDescription(String p_symbol, String p_industry, String p_category, String p_secType, String p_subCategory, boolean p_eventTrader) {
        // Delegates to the seven-argument builder, which passes its fourth to sixth arguments on
        // as exchange, industry and category; here those are industry, category and sub-category.
        // The event-trader flag selects the prepareSbl path.
        CharSequence description = buildDisplayTextWithoutSuffix(conidEx, p_secType, p_symbol, p_industry, p_category, p_subCategory, p_eventTrader);
        return description.toString();
    }

    /**
     * Record2.chooseValue picks between the conid's exchange (null without a conid) and the stored
     * exchange.
     */
    public String getDisplayKey() {
        String field = null;
        if (conidEx != null) {
            field = conidEx.getExchange();
        }
        return Record2.chooseValue(field, exchange);
    }

    /**
     * True only for bond or bill type codes.
     */
    public boolean isAvailableType() {
        return SecType.isBondOrBill(SecType.fromCode(secType));
    }


    public boolean isWarrant() {
        return SecType.WARRANT.equals(SecType.fromCode(secType));
    }

    /**
     * True for a bag type code, or for any other code when conidEx is a combo; a null conidEx with
     * another code gives false.
     */
    public boolean isTradable() {
        if (!SecType.BAG.equals(SecType.fromCode(secType))) {
            if (conidEx == null || !conidEx.isCombo()) {
                return false;
            }
        }
        return true;
    }

    public boolean isCfd() {
        return SecType.CFD.equals(SecType.fromCode(secType));
    }

    /** The contract's data carries no commission-free flag, so no symbol is shown as commission free. */
    public boolean isCommissionFree() {
        return false;
    }

    public boolean isEventTrader() {
        return eventTrader;
    }

    /** An options contract on futures. */
    public boolean isFutureOption() {
        return SecType.FUTURES_OPTIONS.equals(SecType.fromCode(secType));
    }

    /** An inter-contract combination ("Int Comb"), traded as one spread. */
    public boolean isSpreadType() {
        return SecType.INT_BAG.equals(SecType.fromCode(secType));
    }

    /** A contract built of legs (its conidEx carries them), whatever its own type code. */
    public boolean isSyntheticType() {
        return conidEx != null && conidEx.isCombo();
    }

    /** A combination of contracts (its legs are ordered together). */
    public boolean isCombo() {
        return SecType.BAG.equals(SecType.fromCode(secType));
    }

    /** The title of a screen about the contract: its description. */
    public String headerTitle() {
        return description;
    }

    public boolean isFund() {
        return SecType.FUND.equals(SecType.fromCode(secType));
    }

    public boolean isStockType() {
        return SecType.STOCK.equals(SecType.fromCode(secType));
    }

    public String getExchange() {
        return exchange;
    }

    public String getSecType() {
        return secType;
    }

    public String getSymbol() {
        return symbol;
    }

    public String symbol() {
        return getSymbol();
    }

    public boolean isValid() {
        return valid;
    }

    @Override public String toString() {
        return "Symbol: " + symbol + " ConidEx: " + conidEx + " Exchange: " + exchange + " SecType: " + secType +
                " Description: " + description + ", " + industry + ", " + category + ", " + sector + ", " + subCategory +
                " Avail combo types: " + availComboTypes + " EventTrader: " + eventTrader;
    }
}
