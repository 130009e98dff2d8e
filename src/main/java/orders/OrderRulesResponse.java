package orders;

import app.tagging.FieldTags;

import account.Account;
import account.AllocationDataHolder;

import atws.shared.activity.orders.OrderPriceUtil;
import atws.shared.ui.component.SliderColorState;
import atws.shared.util.BaseUIUtil;

import control.ConnectionController;
import control.PriceRule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import app.contracts.SecType;
import text.DelimitedTokenizer;
import text.StringUtils;
import utils.DelimitedVector;
import utils.Logger2;
import utils.NumberUtils;
import utils.OptionalValue;
import utils.StringList;

import messages.FieldData;
import messages.FieldDataFactory;
import messages.FixMessage;

public class OrderRulesResponse {
    /**
     * Fallback price format when the reply has no price scale; formatValue also uses it when no
     * precise format is passed.
     */
    public static final DecimalFormat THREE_DECIMAL_FORMAT = NumberUtils.createFormat("0.000");

    /**
     * A single shared instance: formatPlain and getIncrementString set its maximum fraction digits
     * on every call, because the previous caller's setting stays on it.
     */
    public static final DecimalFormat UNGROUPED_FORMAT = NumberUtils.createDefaultFormat();

    static {
        UNGROUPED_FORMAT.setGroupingUsed(false);
    }

    public Double limitPrice;
    public Double stopPrice;
    public Integer priceDisplayRule;
    public String priceDisplayValue;
    public Integer sizeIncrement;
    public Double orderSize;
    public String orderTypes;
    public String optAccounts;
    public Integer requiredMultiple;
    public String sourceName;
    public String sizeDisplay;
    public String exchange;
    public String priceDisplay;
    public OrderSizeRules sizeRules;
    public Double minSize;

    public Integer multiplier;
    public boolean allowsBrackets;

    public List exchanges = new ArrayList();

    public OrderList cachedOrderRules;
    public final StringList displayStrings = new StringList();
    public Integer priceScale;
    public Integer sizeScale;
    public boolean advancedEnabled;
    public OrderRulesType orderRulesType;
    public List tifs;
    /**
     * Stays -1 until parse or fromMessage sets it.
     */
    public long receivedTime = -1L;
    public PriceRule priceRules;
    public double[] increments;
    public OrderPresets priceIncrementRules;
    public String priceIncrementSpec;
    public DecimalFormat decimalFormat;
    public boolean allowsFractions;
    public boolean isStrict;
    public String availableConditions;
    public boolean supportsOvernight;
    public String currency;
    public Integer cashIncrement;
    public boolean additionalOrderType;
    public Integer sizeLimit;
    public String algoSizeLimits;
    public String orderAccounts;
    public boolean negativePriceAllowed;
    public boolean zeroPriceAllowed;
    public String orderAccountNames;
    public String accountDataKey;

    /**
     * True only for a valid, positive quantity with a multiple set that is below the multiple or
     * not a whole multiple of it. With multiple 100, 150 leaves 50 and is invalid, 50 is below and
     * is invalid, 200 is valid, and 0 is never flagged. A multiple of 0 gives NaN from %, so every
     * positive quantity is flagged.
     */
    public static boolean isInvalidMultiple(double quantity, Integer multiple) {
        return SliderColorState.isValid(quantity) && multiple != null && quantity > 0 &&
                (
                        (quantity < multiple) ||
                                (quantity % multiple != 0)
                );
    }

    /**
     * parse stamps the current time, and this replaces it with the creation time of the message.
     */
    public static OrderRulesResponse fromMessage(LabelTimestamp msg) {
        OrderRulesResponse rulesResponse = parse(new FixMessage(msg.getLabel()));
        rulesResponse.setReceivedTime(msg.getCreationTime());
        return rulesResponse;
    }

    public static OrderRulesResponse parse(FixMessage fixMessage) {
        OrderRulesResponse response = new OrderRulesResponse();

        FieldData data = fixMessage.getHeader();
        response.setReceivedTime(System.currentTimeMillis());
        response.setSourceName(fixMessage.getSource());
        response.messageText = fixMessage.getFixString();
        response.setLimitPrice(FieldTags.LIMIT_PRICE.get(data));
        String isValueCopy1 = FieldTags.STOP_PRICE.get(data);
        // The stop price arrives as text; a missing one stays null instead of being parsed.
        response.setStopPrice(isValueCopy1 != null ? NumberUtils.parseDouble(isValueCopy1) : null);
        response.setPriceDisplayRule(FieldTags.PRICE_DISPLAY_RULE.get(data));
        response.setPriceDisplayValue(FieldTags.PRICE_DISPLAY_VALUE.get(data));
        response.setSizeIncrement(FieldTags.SIZE_INCREMENT.get(data));
        Number value = FieldTags.ORDER_SIZE.get(data);
        response.setOrderSize(value != null ? value.doubleValue() : null);
        response.setMinSize(Logger2.toDouble(FieldTags.MIN_SIZE.get(data)));
        response.setRequiredMultiple(FieldTags.REQUIRED_MULTIPLE.get(data));
        response.setOptAccounts(FieldTags.OPT_ACCOUNTS.get(data));
        response.sizeLimit = FieldTags.SIZE_LIMIT.get(data);
        response.algoSizeLimits = FieldTags.ALGO_SIZE_LIMITS.get(data);
        response.orderAccounts = FieldTags.ORDER_ACCOUNTS.get(data);
        response.negativePriceAllowed = FieldTags.NEGATIVE_PRICE_ALLOWED.isTrue(data);
        response.zeroPriceAllowed = FieldTags.ZERO_PRICE_ALLOWED.isTrue(data);
        response.orderAccountNames = FieldTags.ORDER_ACCOUNT_NAMES.get(data);
        response.accountDataKey = FieldTags.ACCOUNT_DATA_KEY.get(data);
        response.setOrderTypes(FieldTags.ORDER_TYPES.get(data));
        response.setTifs(FieldTags.TIFS.get(data));
        response.setSizeDisplay(FieldTags.SIZE_DISPLAY.get(data));
        response.setPriceDisplay(FieldTags.PRICE_DISPLAY.get(data));
        Integer priceScale = FieldTags.PRICE_SCALE.get(data);
        response.setPriceScale(priceScale);

        // The format uses the scale as received, even when setPriceScale has stored 16 instead.
        // With scale 2, 1.5 formats as "1.50".
        if (priceScale != null) {
            DecimalFormat decimalFormat = NumberUtils.createDefaultFormat();
            decimalFormat.setMinimumFractionDigits(priceScale);
            decimalFormat.setMaximumFractionDigits(priceScale);
            response.setDecimalFormat(decimalFormat);
        } else {
            response.setDecimalFormat(THREE_DECIMAL_FORMAT);
        }

        response.setSizeScale(FieldTags.SIZE_SCALE.get(data));
        response.setExchange(FieldTags.EXCHANGE.getText(data));
        response.setMultiplier(FieldTags.MULTIPLIER.get(data));
        boolean allowsFractions = Logger2.toBoolean(FieldTags.FRACTIONS_ALLOWED.get(data), false);
        response.setAllowsFractions(allowsFractions);

        String exchangeStr = FieldTags.EXCHANGES.getText(data);
        if (!StringUtils.isEmpty(exchangeStr)) {
            // In allocation mode the exchange list uses the allocation separator instead of
            // commas.
            String exchangeSep = ConnectionController.getInstance().getSubscriptionManager().isAllocationMode()
                    ? AllocationDataHolder.SEPARATOR
                    : ",";
            response.exchanges.addAll(Arrays.asList(exchangeStr.split(exchangeSep)));
        }

        // The increment values and labels are paired by index, so the label list must be at least
        // as long as the value list.
        FieldData ruleData = FieldDataFactory.parse(fixMessage.getBody());
        List incrementVals = ruleData.getList(FieldTags.INCREMENT_VALUES.id());
        List incrementLabels = ruleData.getList(FieldTags.INCREMENT_LABELS.id());
        int numIntervals = incrementVals.size();
        response.increments = new double[numIntervals];

        // getPriceRules builds the rules from the display rule and value set above, so those
        // setters have to run before this line.
        PriceRule rule = response.getPriceRules();
        for (int i = 0; i < numIntervals; i++) {
            // Each increment text is parsed by the price rules; addIncrement stores the value at
            // index i and appends its label.
            double increment = rule.parseAny((String) incrementVals.get(i)).getValue();
            response.addIncrement(increment, (String) incrementLabels.get(i), i);
        }

        // Set before OrderPresets.create so that the increment rules are built with the fractional
        // setting.
        rule.setFractional(allowsFractions);
        String priceIncrementSpec = FieldTags.PRICE_INCREMENT_RULES.getAt(ruleData, 0);
        response.setPriceIncrementRules(OrderPresets.create(priceIncrementSpec, rule));
        response.priceIncrementSpec = priceIncrementSpec;
        // An empty table is only logged: increments stays a zero-length array and no labels are
        // added.
        if (numIntervals == 0) {
            Logger2.err("Empty price increment rules received:" + fixMessage);
        }

        String sizeRulesJson = FieldTags.SIZE_RULES.get(ruleData);
        if (sizeRulesJson != null) {
            response.setSizeRules(OrderSizeRules.fromJson(sizeRulesJson));
        }

        response.setAllowsFractions(allowsFractions);
        rule.setFractional(allowsFractions);

        response.isStrict = FieldTags.STRICT.get(data);
        response.availableConditions = FieldTags.AVAILABLE_CONDITIONS.getString(data);
        response.supportsOvernight = FieldTags.OVERNIGHT_TRADING.isTrue(data);
        response.currency = FieldTags.CURRENCY.getString(data);
        response.cashIncrement = FieldTags.CASH_INCREMENT.get(data);
        response.additionalOrderType = FieldTags.ADDITIONAL_ORDER_TYPE.isTrue(data);
        response.setAdvancedEnabled(Logger2.toBoolean(FieldTags.ADVANCED_ENABLED.get(data), false));
        response.setAllowsBrackets(Logger2.toBoolean(FieldTags.ALLOWS_BRACKETS.get(data), false));
        return response;
    }

    /**
     * Entries are separated by ";". Unsupported ones are logged and skipped, and the index counts
     * only supported ones, so for "A;B;C" with B unsupported, A gets 0 and C gets 1.
     */
    public static List parseTifs(String tifString) {
        List result = new ArrayList();

        if (StringUtils.isNotEmpty(tifString)) {
            DelimitedTokenizer tokenizer = new DelimitedTokenizer(tifString, ";");
            int index = 0;
            while (tokenizer.hasMoreTokens()) {
                String tif = tokenizer.nextToken();
                if (ExchangeCapability.isSupportedExchange(tif)) {
                    result.add(new ExchangeCapability(tif, index));
                    index++;
                } else {
                    Logger2.err(String.format("OrderRulesResponse.parseTifs: unknown tif \"%s\"", new Object[]{tif}));
                }
            }
        }
        return result;
    }

    /**
     * Converts a size into base units by dividing by a multiplier above 1: size 300 with
     * multiplier 100 gives 3.0. A null size, or rules without such a multiplier, return the size
     * unchanged.
     */
    public static Double toBaseUnits(Double size, OrderRulesResponse responseWithMultiplier) {
        if (Logger2.isNullDouble(size)) {
            return size;
        }

        if (responseWithMultiplier != null && responseWithMultiplier.hasMultiplier()) {
            return Double.valueOf(size / Logger2.toInt(responseWithMultiplier.getMultiplier(), 1));
        }

        return size;
    }

    public static OrderRulesResponse createDefault() {
        return createSingle("1");
    }

    /**
     * The rules hold one increment of 1.0, labelled with the given text, and no other fields.
     */
    public static OrderRulesResponse createSingle(String increment) {
        OrderRulesResponse rules = new OrderRulesResponse();
        rules.increments = new double[1];
        rules.addIncrement(1d, increment, 0);
        return rules;
    }

    /**
     * F or S price characters use the precise format, or three decimals without one; every other
     * case goes through formatPlain, so 2.5 becomes "2.5".
     */
    public static String formatValue(double value, SecType secType, char priceCode, DecimalFormat preciseFormat) {
        return OrderPriceUtil.isFOrSCharacter(priceCode, secType)
                ? (preciseFormat != null ? preciseFormat.format(value) : THREE_DECIMAL_FORMAT.format(value))
                : formatPlain(value);
    }

    /**
     * A whole value prints with no decimals (3.0 gives "3"). Otherwise the fraction digits are the
     * scale of BigDecimal.valueOf, so 0.125 has scale 3 and prints "0.125", with no grouping.
     */
    public static String formatPlain(double value) {
        long longValue = (long) value;
        if (value == longValue) {
            return Long.toString(longValue);
        }

        DecimalFormat ungroupedFormat = UNGROUPED_FORMAT;
        ungroupedFormat.setMaximumFractionDigits(BigDecimal.valueOf(value).scale());

        return ungroupedFormat.format(value);
    }

    public static String formatQuantity(Double aValue,
                                        boolean aWithoutUnit,
                                        SecType aSecType,
                                        char aPriceCode,
                                        OrderRulesResponse.QuantityDisplayMode aDisplayMode,
                                        String aSmartComboRoutingSymbol,
                                        String aBaseCurrencySymbol) {
        // aValue is unboxed for formatValue, so it must be non-null.
        String valueStr = formatValue(aValue, aSecType, aPriceCode, null);
        if (aWithoutUnit) {
            return valueStr;
        }

        // A null aDisplayMode throws here. QUANTITY puts the symbol before or after the value,
        // depending on isUnitFirst. AMOUNT gives "$12" for USD and "12 EUR" for EUR.
        switch (aDisplayMode) {
            case QUANTITY:
                if (BaseUIUtil.isUnitFirst()) {
                    valueStr = aSmartComboRoutingSymbol + ' ' + valueStr;
                } else {
                    valueStr = valueStr + ' ' + aSmartComboRoutingSymbol;
                }
                break;
            case AMOUNT:
                if ("USD".equals(aBaseCurrencySymbol)) {
                    valueStr = '$' + valueStr;
                } else {
                    valueStr = valueStr + ' ' + aBaseCurrencySymbol;
                }
                break;
        }
        return valueStr;
    }

    /**
     * The quantity of an order as one line of text. The number follows formatValue, with the quantity rule as its precise
     * format. Unless aWithoutUnit is set, a cash quantity is an amount in aQuantityUnit (its symbol first when
     * aUseCurrencySymbol is set and the unit is a currency), and any other quantity carries aQuantityUnit where the QUANTITY
     * mode puts it. An empty unit adds nothing. The size increment does not change the text.
     */
    public static String formatQuantity(Double aValue,
                                        boolean aWithoutUnit,
                                        Integer aSizeIncrement,
                                        SecType aSecType,
                                        String aQuantityUnit,
                                        boolean aIsCashQuantity,
                                        char aPriceCode,
                                        boolean aUseCurrencySymbol,
                                        DecimalFormat aQuantityRule) {
        String valueStr = formatValue(aValue, aSecType, aPriceCode, aQuantityRule);
        if (aWithoutUnit || StringUtils.isEmpty(aQuantityUnit)) {
            return valueStr;
        }
        if (aIsCashQuantity) {
            // The symbol is looked up only when asked for; without one, the text falls back to the
            // value followed by the unit code.
            String currencySymbol = aUseCurrencySymbol ? OrderPriceUtil.getCurrencySymbol(aQuantityUnit) : null;
            return BaseUIUtil.toDisplayText(StringUtils.isNotEmpty(currencySymbol)
                    ? currencySymbol + valueStr : valueStr + ' ' + aQuantityUnit).toString();
        }
        return BaseUIUtil.isUnitFirst() ? aQuantityUnit + ' ' + valueStr : valueStr + ' ' + aQuantityUnit;
    }

    /**
     * The order of precedence: without a unit, the plain formatted value is returned. A non-empty
     * format string wins next, so "%s USD" with "12.5" gives "12.5 USD". Otherwise a unit is added
     * only when aAmountTypeCalculationNA is set and a base currency is given; in every other case
     * the value comes back without a unit.
     */
    public static String formatAmount(Double aValue,
                                      boolean aWithoutUnit,
                                      String aCurrencyFormatString,
                                      SecType aSecType,
                                      String aBaseCurrencyStr,
                                      boolean aAmountTypeCalculationNA,
                                      char aPriceCode,
                                      boolean aUseCurrencySymbol,
                                      DecimalFormat precisePriceFormat) {
        String result = formatValue(aValue, aSecType, aPriceCode, precisePriceFormat);
        if (aWithoutUnit) {
            return result;
        }

        if (StringUtils.isNotEmpty(aCurrencyFormatString)) {
            result = String.format(aCurrencyFormatString, result);
        } else if (aAmountTypeCalculationNA && StringUtils.isNotEmpty(aBaseCurrencyStr)) {
            String currencySymbol = null;

            if (aUseCurrencySymbol) {
                currencySymbol = OrderPriceUtil.getCurrencySymbol(aBaseCurrencyStr);
            }

            if (StringUtils.isNotEmpty(currencySymbol)) {
                // This branch rebuilds the text with formatPlain, so precisePriceFormat does not
                // apply to it.
                result = BaseUIUtil.toDisplayText(currencySymbol + formatPlain(aValue)).toString();
            } else {
                result = BaseUIUtil.toDisplayText(formatPlain(aValue) + " " + aBaseCurrencyStr).toString();
            }
        }
        return result;
    }

    public static boolean hasAdvancedEnabled(OrderRulesResponse response) {
        if (response == null) {
            return false;
        }
        return response.isAdvancedEnabled();
    }

    public String getPriceIncrementSpec() {
        return priceIncrementSpec;
    }

    public boolean hasValidTextAndPrice(String operation, Double limitPrice) {
        return SliderColorState.isValid(limitPrice) && StringUtils.isNotEmpty(operation);
    }

    public boolean hasValidRuleAndPrice(OrderRule rule, Double limitPrice) {
        return SliderColorState.isValid(limitPrice) && rule != null && !rule.isDisabled();
    }

    public Double getLimitPrice() {
        return limitPrice;
    }

    /** The value reaches the rules' limit (LIMIT_PRICE); false without a value or a limit. */
    public boolean exceedsLimit(Double value) {
        return value != null && limitPrice != null && value >= limitPrice;
    }

    public void setLimitPrice(Double limitPrice) {
        this.limitPrice = limitPrice;
    }

    public boolean isInvalidForMultiple(double quantity) {
        return isInvalidMultiple(quantity, requiredMultiple);
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public OrderSizeRules getSizeRules() {
        return sizeRules;
    }

    public void setSizeRules(OrderSizeRules sizeRules) {
        this.sizeRules = sizeRules;
    }

    public void setAllowsFractions(boolean allowsFractions) {
        this.allowsFractions = allowsFractions;
    }

    public void setOptAccounts(String optAccounts) {
        this.optAccounts = optAccounts;
    }

    public OrderPresets getPriceIncrementRules() {
        return priceIncrementRules;
    }

    public void setPriceIncrementRules(OrderPresets priceIncrementRules) {
        this.priceIncrementRules = priceIncrementRules;
    }

    public OptionalValue wrapIncrements() {
        return OptionalValue.ofNullable(priceIncrementRules);
    }

    public Double getOrderSize() {
        return orderSize;
    }

    public void setOrderSize(Double orderSize) {
        this.orderSize = orderSize;
    }

    /**
     * With scale 2, the increment is 1 / 10^2 = 0.01 and prints "0.01"; scale 0 prints "1".
     * Without a scale the result is null.
     */
    public String getIncrementString() {
        if (Logger2.isNullInteger(priceScale)) {
            return null;
        }
        double increment = 1.0D / Math.pow(10.0D, priceScale);
        DecimalFormat formatter = UNGROUPED_FORMAT;
        formatter.setMaximumFractionDigits(priceScale);
        return formatter.format(increment);
    }

    public String getOrderTypes() {
        return orderTypes;
    }

    /** The rules support order entry when they name at least one order type. */
    public boolean isSupported() {
        return orderTypes != null && !orderTypes.isEmpty();
    }

    /**
     * The cache is cleared only when the text actually changes, so getOrderRules re-parses the
     * list on its next call.
     */
    public void setOrderTypes(String orderTypes) {
        if (!Logger2.areEqual(this.orderTypes, orderTypes)) {
            this.orderTypes = orderTypes;
            if (!Logger2.isEmpty(cachedOrderRules)) {
                cachedOrderRules.clear();
            }
        }
    }

    public void setAllowsBrackets(boolean allowsBrackets) {
        this.allowsBrackets = allowsBrackets;
    }

    public boolean isAllowsBrackets() {
        return allowsBrackets;
    }

    public void setPriceDisplayRule(Integer priceDisplayRule) {
        this.priceDisplayRule = priceDisplayRule;
    }

    public void setPriceDisplayValue(String priceDisplayValue) {
        this.priceDisplayValue = priceDisplayValue;
    }

    public String getDisplayValue(int index) {
        return displayStrings.stringAt(index);
    }

    /**
     * Assumes ascending thresholds and picks the last one that is not above val, stopping at the
     * first larger one. With increments [0, 1, 10], 5 picks index 1 and -1 falls back to index 0.
     */
    public String getDisplayValueFor(double val) {
        int aInt = 0;
        for (int i = 0; i < increments.length && val >= increments[i]; ++i) {
            aInt = i;
        }

        return displayStrings.stringAt(aInt);
    }

    /**
     * The increments array must already be sized for order. Labels are appended rather than
     * indexed, so the calls must run in order 0, 1, 2 for the labels to line up with the
     * thresholds.
     */
    public void addIncrement(double minTick, String displayValue, int order) {
        increments[order] = minTick;
        displayStrings.add(displayValue);
    }

    public String getDisplayValueForPrice(String price) {
        // The price text is parsed by the price rules before the threshold lookup.
        double parsedValue = getPriceRules().parse(price).getValue();
        return getDisplayValueFor(parsedValue);
    }

    public boolean isStrict() {
        return isStrict;
    }

    public Integer getMultiplier() {
        return multiplier;
    }

    public List getExchanges() {
        return exchanges;
    }

    public void setMultiplier(Integer multiplier) {
        this.multiplier = multiplier;
    }

    public void setStopPrice(Double stopPrice) {
        this.stopPrice = stopPrice;
    }

    public void setPriceScale(Integer scale) {
        // When SecType.isFeatureReady() holds, the argument is ignored and 16 is stored, which
        // then drives roundToScale, hasExcessPrecision and getIncrementString.
        this.priceScale = SecType.isFeatureReady() ? Integer.valueOf(16) : scale;
    }

    public boolean hasCustomIncrements() {
        // True only when increment rules exist and isNoChild holds for them.
        return wrapIncrements().filter((Predicate<OrderPresets>) OrderPresets::isNoChild).isPresent();
    }

    public Integer getPriceScale() {
        return priceScale;
    }

    public Integer getSizeScale() {
        return sizeScale;
    }

    public Integer getRequiredMultiple() {
        return requiredMultiple;
    }

    public void setSizeScale(Integer sizeScale) {
        this.sizeScale = sizeScale;
    }

    public void setRequiredMultiple(Integer requiredMultiple) {
        this.requiredMultiple = requiredMultiple;
    }

    public String getSizeDisplay() {
        return sizeDisplay;
    }

    public void setSizeDisplay(String SizeDisplay) {
        this.sizeDisplay = SizeDisplay;
    }

    public Double getMinSize() {
        return minSize;
    }

    public String getPriceDisplay() {
        return priceDisplay;
    }

    public void setMinSize(Double d) {
        minSize = d;
    }

    public void setPriceDisplay(String priceDisplay) {
        this.priceDisplay = priceDisplay;
    }

    public void setAdvancedEnabled(boolean advancedEnabled) {
        this.advancedEnabled = advancedEnabled;
    }

    public Integer getSizeIncrement() {
        return sizeIncrement;
    }

    public boolean isAdvancedEnabled() {
        return advancedEnabled;
    }

    public void setSizeIncrement(Integer sizeIncrement) {
        this.sizeIncrement = sizeIncrement;
    }

    public Double getStopPrice() {
        return stopPrice;
    }

    public DecimalFormat getDecimalFormat() {
        return decimalFormat;
    }

    /** The format of order sizes: the size scale's fraction digits (SIZE scale of the reply); null when the reply gives none. */
    public DecimalFormat getQuantityRule() {
        // A new format is built on each call, with pattern "0" and up to sizeScale fraction
        // digits: with scale 2, 1.5 prints "1.5" and 1.234 prints "1.23".
        if (Logger2.isNullInteger(sizeScale)) {
            return null;
        }
        DecimalFormat format = NumberUtils.createFormat("0");
        format.setMaximumFractionDigits(sizeScale);
        return format;
    }

    /** The format that order sizes show in, as getQuantityRule. */
    public DecimalFormat getDisplayRule() {
        return getQuantityRule();
    }

    /** The fraction digits of order sizes (the size scale); null when the reply gives none. */
    public Integer getSizeDecimals() {
        return sizeScale;
    }

    public Integer getSizeFractionDigits() {
        return getSizeDecimals();
    }

    public boolean hasFractionalRules() {
        // True only when increment rules exist and isScn holds for them.
        return wrapIncrements().filter((Predicate<OrderPresets>) OrderPresets::isScn).isPresent();
    }

    public void setDecimalFormat(DecimalFormat decimalFormat) {
        this.decimalFormat = decimalFormat;
    }

    public List getTifs() {
        return tifs;
    }

    public void setTifs(String tifs) {
        // The text is parsed straight into ExchangeCapability entries; see parseTifs.
        this.tifs = parseTifs(tifs);
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    /** The wire text the rules were parsed from: fromMessage rebuilds them from it (with timestamp()). */
    public String messageText;

    public String label() {
        return messageText;
    }

    public long timestamp() {
        return getReceivedTime();
    }

    /** The ids of the accounts the order may be placed for (ORDER_ACCOUNTS); empty: any account of the login. */
    public List<String> accounts() {
        return splitList(orderAccounts);
    }

    /** The key of the account data that goes with these rules (ACCOUNT_DATA_KEY); null when the reply gives none. */
    public String accountDataKey() {
        return accountDataKey;
    }

    /** The names to show for accounts() (ORDER_ACCOUNT_NAMES); empty when the rules give none. */
    public List<String> getAccountNames() {
        return splitList(orderAccountNames);
    }

    /**
     * Splits on ";", trims each item and drops blank ones, so " A; ;B " gives [A, B]; null or
     * empty text gives an empty list.
     */
    private static List<String> splitList(String text) {
        List<String> list = new ArrayList<String>();
        if (StringUtils.isNotEmpty(text)) {
            for (String item : text.split(";")) {
                if (!item.trim().isEmpty()) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }

    /** Prices below zero are valid (NEGATIVE_PRICE_ALLOWED). */
    public boolean allowsNegativePrice() {
        return negativePriceAllowed;
    }

    /** A price of zero is valid (ZERO_PRICE_ALLOWED). */
    public boolean allowsZeroPrice() {
        return zeroPriceAllowed;
    }

    /** The largest order size the rules allow (SIZE_LIMIT); null for no limit. */
    public Integer getSizeLimit() {
        return sizeLimit;
    }

    public boolean exceedsSizeLimit(Double size) {
        // The comparison is strict, so a size equal to the limit passes.
        return size != null && sizeLimit != null && size > sizeLimit;
    }

    private static boolean isFraction(Double size) {
        // 2.5 counts as a fraction and 3.0 does not; null is never a fraction.
        return size != null && size != Math.floor(size);
    }

    /** A fraction of a unit (of a type not traded in fractions anyway) goes only to an account that trades fractions. */
    public boolean exceedsAccountLimit(Account account, Double size, SecType secType) {
        return isFraction(size) && !SecType.isFractionalType(secType) && account != null && !account.supportsFractional();
    }

    /** A fraction of a unit needs an order type that takes fractional quantities. */
    public boolean exceedsOrderTypeLimit(OrderRule rule, Double size) {
        return isFraction(size) && rule != null && !rule.usesFractionalQuantity();
    }

    /** Without fractions, the size is to be a whole multiple of the size increment. */
    public boolean violatesSizeIncrement(Double size) {
        // With increment 100, 250 leaves 50 and violates it while 300 does not; allowing
        // fractions, or having no positive increment, never violates.
        return size != null && !allowsFractions && sizeIncrement != null && sizeIncrement > 0 && size % sizeIncrement != 0;
    }

    /** The size is above the largest one the algo takes (ALGO_SIZE_LIMITS); false for an algo without a limit. */
    public boolean exceedsAlgoLimit(String algoName, Double size) {
        // Entries look like "name=limit" separated by ";". The first entry whose trimmed name
        // matches decides the result, and the name ends at the last "=". With "A=1000;B=500", a
        // size of 600 for B exceeds the limit, and an algo with no entry gives false.
        if (size == null || algoName == null || StringUtils.isEmpty(algoSizeLimits)) {
            return false;
        }
        for (String item : algoSizeLimits.split(";")) {
            int eq = item.lastIndexOf('=');
            if (eq > 0 && algoName.equals(item.substring(0, eq).trim())) {
                Double limit = NumberUtils.parseDouble(item.substring(eq + 1).trim());
                return limit != null && size > limit;
            }
        }
        return false;
    }

    /**
     * One Character per character of optAccounts, in order; empty or null text gives an empty
     * vector.
     */
    public DelimitedVector toCharList() {
        DelimitedVector result = new DelimitedVector();
        if (StringUtils.isNotEmpty(optAccounts)) {
            int length = optAccounts.length();
            for (int index = 0; index < length; ++index) {
                result.add(new Character(optAccounts.charAt(index)));
            }
        }
        return result;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("OrderRulesResponse[limitPrice=");
        sb.append(limitPrice);
        sb.append(", stopPrice=");
        sb.append(stopPrice);
        sb.append(", orderSize=");
        sb.append(orderSize);
        sb.append(", sizeIncrement=");
        sb.append(sizeIncrement);
        sb.append(", orderTypes=");
        sb.append(orderTypes);
        sb.append(", optAccounts=");
        sb.append(optAccounts);
        sb.append(", priceDisplayRule=");
        sb.append(priceDisplayRule);
        sb.append(", priceDisplayValue=");
        sb.append(priceDisplayValue);
        if (requiredMultiple != null) {
            sb.append(", requiredMultiple=");
            sb.append(requiredMultiple);
        }
        sb.append(", priceIncrement=");
        // Only the first increment label is shown.
        sb.append(hasDisplayStrings()
                ? getDisplayValue(0)
                : "NOT AVAILABLE");
        sb.append("]");
        return sb.toString();
    }

    /**
     * The first call that parses decides the cached content: with isMavThread true, tokens that
     * are not visible are skipped. Later calls return the cache whatever their flag is, until
     * setOrderTypes clears it.
     */
    public OrderList getOrderRules(boolean isMavThread) {
        if (Logger2.isEmpty(cachedOrderRules)) {
            OrderList result = new OrderList();
            if (StringUtils.isNotEmpty(orderTypes)) {
                DelimitedTokenizer tokenizer = new DelimitedTokenizer(orderTypes, ";");

                while (tokenizer.hasMoreTokens()) {
                    String ruleLabel = tokenizer.nextToken();
                    OrderRule rule = new OrderRule(ruleLabel);
                    if (isMavThread && !rule.getToken().isVisible()) {
                        continue;
                    }
                    result.add(rule);
                }
                cachedOrderRules = result;
            }
        }

        if (!Logger2.isEmpty(cachedOrderRules)) {
            return cachedOrderRules;
        }
        // A fresh empty list is returned when nothing was parsed, so changes a caller makes to it
        // never reach the cache.
        return new OrderList();
    }

    public String getExchange() {
        return exchange;
    }

    /** The contract's orders may trade in the overnight session (OVERNIGHT_TRADING of the reply). */
    public boolean supportsOvernight() {
        return supportsOvernight;
    }

    /** The condition types the contract's orders may take (JSON of an AvailableConditionList), or null. */
    public String availableConditions() {
        return availableConditions;
    }

    /** The price as the price rules write it (their decimals or fraction), without group separators. */
    public String formatPrice(double value) {
        return getPriceRules().toPriceValue(value).formatPlain();
    }

    /** The currency of the contract's prices and of an order's cash amount, or null. */
    public String getCurrency() {
        return currency;
    }

    /** The step of an order's cash amount; null where orders take no cash amount. */
    public Integer getCashIncrement() {
        return cashIncrement;
    }

    /** The cash amount the cash alert names: the step of an order's cash amount, in the rules' currency. */
    public String cashAlertAmount() {
        if (cashIncrement == null) {
            return "";
        }
        // Increment 100 with currency USD gives "100 USD", without a currency "100", and without
        // an increment "".
        return currency == null ? cashIncrement.toString() : cashIncrement + " " + currency;
    }

    /** The price limits of the rules: whether prices may take all decimals, as for a combo. */
    public final PriceLimits priceLimits = new PriceLimits();

    public PriceLimits limits() {
        return priceLimits;
    }

    public static class PriceLimits {
        public boolean allDecimals;

        public boolean allDecimals() {
            return allDecimals;
        }

        public void allDecimals(boolean allDecimals) {
            this.allDecimals = allDecimals;
        }
    }

    public boolean hasAdditionalOrderType() {
        return additionalOrderType;
    }

    /** The order rules of getOrderRules, typed. */
    public List<OrderRule> getOrderTypes(boolean isMavThread) {
        List<OrderRule> result = new ArrayList<OrderRule>();
        // Goes through getOrderRules, so its caching and the visibility filter of the first call
        // apply here too.
        for (Object rule : getOrderRules(isMavThread)) {
            result.add((OrderRule) rule);
        }
        return result;
    }

    public PriceRule getPriceRules() {
        // Built once from the display rule and value; a later change to either does not rebuild
        // it.
        if (priceRules == null) {
            priceRules = PriceRule.create(priceDisplayRule, priceDisplayValue);
        }
        return priceRules;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public double roundToScale(double aValue) {
        // HALF_DOWN rounds a tie toward zero: with scale 2, 1.235 gives 1.23 and 1.236 gives 1.24.
        // An invalid value, or rules without a scale, return the value unchanged.
        if (SliderColorState.isValid(aValue) && !Logger2.isNullInteger(priceScale)) {
            return BigDecimal.valueOf(aValue)
                    .setScale(priceScale, RoundingMode.HALF_DOWN)
                    .doubleValue();
        }
        return aValue;
    }

    public OrderRulesType rulesType() {
        return getOrderRulesType();
    }

    public OrderRulesType getOrderRulesType() {
        return orderRulesType;
    }

    public boolean hasMultiplier() {
        // A multiplier of 1 counts as none, so toBaseUnits leaves such sizes alone.
        return !Logger2.isNullInteger(multiplier) && multiplier > 1;
    }

    public void setOrderRulesType(OrderRulesType orderRulesType) {
        this.orderRulesType = orderRulesType;
    }

    public boolean hasExcessPrecision(double value) {
        // A valid value counts as excess when there is no price scale at all. With scale 2, 1.234
        // rounds to 1.23 and is excess, while 1.23 is not.
        return SliderColorState.isValid(value) && (Logger2.isNullInteger(priceScale)
                || BigDecimal.valueOf(value)
                .setScale(priceScale, RoundingMode.HALF_DOWN)
                .doubleValue() != value);
    }

    public boolean hasDisplayStrings() {
        return displayStrings.size() > 0;
    }

    public boolean isValidForAccount(Account account, Double size, SecType secType) {
        // Anything but a stock is rejected outright; a stock needs a valid size and an account
        // that is present and not restricted.
        if (!SecType.isStock(secType)) {
            return false;
        }
        return SliderColorState.isValid(size) && account != null && !account.isRestricted();
    }

    public enum QuantityDisplayMode {
        QUANTITY,
        AMOUNT
    }
}
