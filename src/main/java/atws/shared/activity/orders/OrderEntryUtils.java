/*
 * Static helpers for order entry. They format prices, quantities and amounts using a PriceRule or
 * the scales and currency of an OrderRulesResponse, and they parse price text into Doubles, with
 * sentinel values for empty or "none" input. They also check order size, cash-quantity mode and
 * editability against the rules and the Account. Cost-report requests find a URL in LinksCache,
 * either from cached links or after an asynchronous links request, then encode the request JSON
 * through StreamCodec into unpadded Base64 and report to an ICostReportCallback; every failure
 * goes through notifyCostReportFailure. A fail dialog is shown under a fixed fragment tag, and a
 * recreated activity that finds it attaches the finish-activity listener again; account resolution
 * keeps the caller's account when the rules allow it and otherwise falls back to the default trade
 * account.
 */
package atws.shared.activity.orders;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import account.Account;

import atws.shared.app.DefaultTradeAccountManager;
import atws.shared.orders.OrderStatus;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.AlertDialogFragment;
import atws.shared.ui.component.SliderColorState;
import atws.shared.util.BaseUIUtil;

import cloud.CloudStorage;

import codec.StreamCodec;

import text.StringUtils;

import control.AllowedFeatures;
import control.ConnectionController;
import control.LinksCache;
import control.PriceRule;
import control.PriceValue;
import control.Record;

import app.links.LinkItem;
import app.links.LinksCallback;

import app.jaltavio.table.OrderRow;

import app.resources2.ResourceStrings;

import app.contracts.SecType;

import orders.AlgoConfigResponse;
import orders.ExchangeCapability;
import orders.OrderRecord3;
import orders.OrderRule;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.TimeInForce;

import portfolio.PositionUtils;

import resources.StringIds;

import app.orders.BaseOrderRow;

import utils.DefaultFlags;
import utils.DefaultsHolder;
import utils.ListUtils;
import utils.Logger2;
import utils.NumberUtils;
import utils.OptionalValue;
import utils.TextCleaner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holds only static members, so it is used without creating instances.
 */
public abstract class OrderEntryUtils {
    /**
     * Within this class, only formatSignedNumber uses this shared formatter, for values that are
     * not whole numbers.
     */
    public static final DecimalFormat numberFormat = NumberUtils.createFormat();
    /**
     * Keys inside the top-level "data" object whose values the JSON log helper masks. It is public
     * and mutable, so other code can add keys, and it starts with a single key.
     */
    public static List sensitiveKeys = new ArrayList<String>(Collections.singletonList("cashBalance"));

    public static String formatAmount(Double d, PriceRule r) {
        return formatAmountWithPrefix(d, r, null);
    }

    public static String formatAmountWithPrefix(Double d, PriceRule r, String prefixText) {
        return formatAmountWithPrefixOption(d, r, prefixText, false);
    }

    /**
     * For compact rules, an exact zero prints "0", and a value whose whole part is zero drops that
     * part and keeps only a minus sign. With '.' as separator and fraction "25", -0.25 gives
     * "-.25" and 0.25 gives ".25".
     */
    public static String formatAmountWithPrefixOption(Double d, PriceRule r, String prefixText, boolean prefixWithSpace) {
        // The else branch dereferences priceValue, so d must be a value this rule converts to a
        // non-null PriceValue.
        PriceValue priceValue = r.toPriceValueOrNull(d);
        String res;
        if (r.isCompact() && d != null && d == 0) {
            res = "0";
        } else {
            StringBuilder sb = new StringBuilder();
            if (r.isCompact() && priceValue.wholePart() == 0) {
                if (d < 0.0) {
                    sb.append('-');
                }
            } else {
                sb.append(priceValue.wholeString());
            }
            sb.append(priceValue.decimalSeparator()).append(priceValue.fractionString());
            res = BaseUIUtil.toDisplayText(sb).toString();
        }
        // The prefix is joined directly or with one space, so "~" with prefixWithSpace gives "~
        // 1.25" and without it gives "~1.25".
        if (StringUtils.isNotEmpty(prefixText)) {
            StringBuilder sb = new StringBuilder();
            if (prefixWithSpace) {
                sb.append(prefixText).append(" ");
            } else {
                sb.append(prefixText);
            }
            sb.append(res);
            res = BaseUIUtil.toDisplayText(sb.toString()).toString();
        }
        return res;
    }

    /**
     * Returns "" for a no-value price when hideZero is set. With no rules, or a no-value price, it
     * shows the raw Double.toString ("" for null). Otherwise it formats with the rules when they
     * convert the price, and gives "" when they don't.
     */
    public static String formatOptionalAmount(Double price, PriceRule rules, boolean hideZero) {
        String str;
        if (hideZero && PriceRule.isNoValue(price)) {
            str = "";
        } else {
            str = rules == null || PriceRule.isNoValue(price) ? price != null ? BaseUIUtil.toDisplayText(price.toString()).toString() : "" : rules.toPriceValueOrNull(price) != null ? formatAmount(price, rules) : "";
        }
        return str;
    }

    public static String formatQuantity(OrderRulesResponse b, Double quantity, String noValueStr, boolean isCashQty, boolean showCashDecimals, Double lastPrice, boolean includeTildaSign, boolean showCurrency) {
        return formatQuantityWithRules(b, quantity, noValueStr, isCashQty, showCashDecimals, lastPrice, includeTildaSign, showCurrency, null);
    }

    /**
     * Returns noValueStr when the rules are missing or Logger2 reports the quantity or last price
     * as invalid. Otherwise it picks the decimal count, computes the value with computeQuantity
     * and formats it, plain in cash mode or with currency otherwise.
     */
    public static String formatQuantityWithRules(OrderRulesResponse b, Double quantity, String noValueStr, boolean isCashQty,
            boolean showCashDecimals, Double lastPrice, boolean includeTildaSign, boolean showCurrency, SecType secType) {
        String out;
        if (b == null || Logger2.isInvalid(quantity) || Logger2.isInvalid(lastPrice)) {
            out = noValueStr;
        } else {
            DecimalFormat format = NumberUtils.createFormat();
            Integer sizeDecimals = b.getSizeScale();
            // A null size scale falls back to 0 here, which in cash mode hides all decimals.
            sizeDecimals = Logger2.toInt(sizeDecimals, 0);
            int maxFractionDigits = 0;
            // Cash mode shows decimals only when asked and the size scale is non-zero, capped at 2
            // except for fractional security types. A size scale of 4 on a stock in cash mode
            // gives 2 digits.
            if (isCashQty) {
                if (showCashDecimals && !StringUtils.isZero(sizeDecimals)) {
                    if (SecType.isFractionalType(secType)) {
                        maxFractionDigits = sizeDecimals;
                    } else {
                        maxFractionDigits = Math.min(sizeDecimals, 2);
                    }
                }
            } else {
                // b.getPriceRules() must be non-null here.
                maxFractionDigits = b.getPriceRules().getDecimals();
                // Fractional types keep whichever is larger, the price decimals or the size scale,
                // so scale 4 with price decimals 2 gives 4.
                if (SecType.isFractionalType(secType)) {
                    maxFractionDigits = Math.max(sizeDecimals, maxFractionDigits);
                }
            }
            format.setMaximumFractionDigits(maxFractionDigits);
            String prefixText = includeTildaSign ? "~" : "";
            // computeQuantity divides lastPrice by quantity in cash mode and multiplies them
            // otherwise: lastPrice 100 with quantity 4 gives 25 in cash mode and 400 otherwise.
            double res = computeQuantity(b, quantity, isCashQty, showCashDecimals, lastPrice);
            if (isCashQty) {
                out = BaseUIUtil.toDisplayText(prefixText + NumberUtils.format(res, format)).toString();
            } else {
                out = formatAmountWithCurrency(b, showCurrency, res, format, prefixText);
            }
        }
        return out;
    }

    /**
     * Both checks must pass: PositionUtils must accept the code, and text must remain after
     * TextCleaner.clean.
     */
    public static boolean isCurrencyCodeValid(String currencyCode) {
        return PositionUtils.isCurrency(currencyCode) && Logger2.hasText(TextCleaner.clean(currencyCode));
    }

    /**
     * Every condition must hold: not in an OCA group, an order rule that uses cash quantity, rules
     * that carry a currency and a cash increment, and a tradeable security type. A null account
     * counts as supporting cash; a non-null one must say so itself.
     */
    public static boolean isCashQuantityModeAllowed(OrderRule ord, OrderRulesResponse rules, Account account, SecType secType, boolean isOrderBelongsToOcaGroup) {
        boolean out = !isOrderBelongsToOcaGroup && ord != null && ord.usesCashQuantity() && rules != null && rules.getCurrency() != null && rules.getCashIncrement() != null
                && (Account.isNull(account) || account.supportsCashQuantity()) && OrderPriceRules.isTradeable(secType);
        // Logging runs after the result is fixed and only when enabled, so it never changes the
        // returned value.
        if (Logger2.isLogEnabled()) {
            Logger2.debug(String.format("OrderParamItemQty.isCashQuantityModeAllowed=%s{belongs to OCA group=%s, orderType=%s, currency=%s, cashInc=%s, accSupport=%s, SecType=%s }", out, isOrderBelongsToOcaGroup, ord,
                    (rules != null ? rules.getCurrency() : "no rules"),
                    (rules != null ? rules.getCashIncrement() : "no rules"),
                    (Account.isNull(account) ? " no acc" : account.supportsCashQuantity()),
                    (secType != null ? secType.getCode() : "no value")
            ));
        }
        return out;
    }

    /**
     * True only for derivative security types whose character is 'F' or 'S'; a null character or a
     * non-derivative type gives false.
     */
    public static boolean isFOrSCharacter(Character character, SecType secType) {
        return character != null && SecType.isDerivative(secType)
                && (character == 'F' || character == 'S');
    }

    /**
     * Double.MAX_VALUE is the value computeQuantity returns for unusable input, so this rejects
     * that sentinel as well as null.
     */
    public static boolean isNotMaxValue(Double value) {
        return value != null && !StringUtils.areEqual(Double.MAX_VALUE, value);
    }

    public static DefaultTradeAccountManager.AccountSelection getRulesAccountInfo(OrderRulesResponse rules, DefaultTradeAccountManager manager) {
        return manager.resolveSelection(OptionalValue.from(rules));
    }

    /**
     * The order must be non-null; the token is compared through StringUtils.areEqual.
     */
    public static boolean matchesOrderType(OrderTypeToken type, OrderRule order) {
        return StringUtils.areEqual(order.getToken(), type);
    }

    /**
     * The holder's value is cast to ExchangeCapability, so holders must wrap that type or be
     * empty. The text v matches when it equals the code or the display name of the capability's
     * TimeInForce.
     */
    public static boolean holderContainsValue(String v, OrderParamValueHolder value) {
        TimeInForce t = null;
        ExchangeCapability exchangeCapability = (ExchangeCapability) value.getValue();
        if (exchangeCapability != null) {
            t = exchangeCapability.getExchange();
        }
        return t != null && (Logger2.matchesText(t.getCode(), v) || Logger2.matchesText(t.getDisplayName(), v));
    }

    /**
     * Serves as the progress callback for StreamCodec.encode in encodeAndPublishCostReport; the
     * count is discarded.
     */
    public static void noop(int p) {
        // NOP
    }

    /**
     * A non-cash order is always allowed; a cash order needs a null or default rule, or a rule
     * that uses cash quantity.
     */
    public static boolean isCashOrderAllowed(OrderRule orderRule, boolean isCashQty) {
        return !isCashQty || OrderRule.isNullOrDefault(orderRule) || orderRule.usesCashQuantity();
    }

    /**
     * Empty or null input is returned as given. Otherwise the JSON is parsed, each sensitive key
     * under "data" is replaced in a copy by CloudStorage.mask of its string value, and the copy is
     * put back under "data". {"data":{"cashBalance":"1000","n":1}} keeps "n" and every other
     * top-level key and masks only cashBalance.
     */
    public static String obfuscateJsonForLog(String json) {
        if (StringUtils.isEmpty(json)) {
            return json;
        } else {
            JSONObject root = null;
            JSONException e = null;
            Iterator<String> keys = null;
            try {
                root = new JSONObject(json);
                JSONObject data = root.optJSONObject("data");
                JSONObject dataCopy = null;
                if (data != null) {
                    dataCopy = new JSONObject(data.toString());
                }
                if (data != null) {
                    keys = data.keys();
                }
                if (keys != null) {
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (sensitiveKeys.contains(key)) {
                            String value = data.optString(key);
                            dataCopy.put(key, CloudStorage.mask(value));
                        }
                    }
                    root.put("data", dataCopy);
                }
            } catch (JSONException ex) {
                e = ex;
            }
            // A JSON error is logged, and the method still returns a string: the parsed root when
            // one exists, or the input otherwise.
            if (e != null) {
                Logger2.error("OrderUtils.obfuscateJsonFoLogIfNeeded:" + e);
            }
            return root != null ? root.toString() : json;
        }
    }

    /**
     * Empty text and text Double.parseDouble rejects both give null: "1.5" gives 1.5 and "abc"
     * gives null.
     */
    public static Double parseDoubleOrNull(String str) {
        Double d;
        if (StringUtils.isEmpty(str)) {
            d = null;
        } else {
            try {
                d = Double.parseDouble(str);
            } catch (NumberFormatException e) {
                d = null;
            }
        }
        return d;
    }

    /**
     * Empty text gives SENTINEL_MAX and "none" text gives SENTINEL_MIN. Without rules the text
     * goes to Double.parseDouble, which can throw NumberFormatException, and getLimitPriceForSide
     * catches that. With rules, text equal to SENTINEL_MAX's Double.toString stays SENTINEL_MAX,
     * and anything else goes through the price rule, with SENTINEL_MAX when there is no rule or it
     * can't parse the text.
     */
    public static Double parseRulePrice(String str, OrderRulesResponse orderRulesResponse) {
        Double d;
        if (StringUtils.isEmpty(str)) {
            d = PriceRule.SENTINEL_MAX;
        } else {
            // Normalizing runs before every check, so the later empty test catches text that
            // becomes empty only after normalizing.
            String postProcessedStr = BaseUIUtil.normalizeNumber(str);
            if (PriceRule.isNoneText(postProcessedStr)) {
                d = PriceRule.SENTINEL_MIN;
            } else if (orderRulesResponse == null) {
                d = Double.parseDouble(postProcessedStr);
            } else if (StringUtils.isEmpty(postProcessedStr) || StringUtils.sameText(Double.toString(PriceRule.SENTINEL_MAX.doubleValue()), postProcessedStr)) {
                d = PriceRule.SENTINEL_MAX;
            } else {
                PriceRule priceRule = orderRulesResponse.getPriceRules();
                PriceValue priceValue = priceRule != null ? priceRule.parse(postProcessedStr) : null;
                d = priceValue != null ? priceValue.getValue() : PriceRule.SENTINEL_MAX;
            }
        }
        return d;
    }

    public static void requestCostReport(JSONObject jsonObject, ICostReportCallback callback) {
        // On delivery the first link under this key goes to onSuccess with a null encoded body.
        // Any exception, including a missing link or one thrown inside onSuccess, is reported
        // through notifyCostReportFailure.
        LinksCache.getInstance().requestLinks("eu_costs_report_ibkr", new LinksCallback() {
            @Override
            public void onError(String message) {
                notifyCostReportFailure(callback, ResourceStrings.getString(StringIds.COST_REPORT_FAILED), message);
            }

            @Override
            public void deliver(Map linksMap) {
                try {
                    LinkItem linkItem = LinksCache.firstLink("eu_costs_report_ibkr", linksMap);
                    callback.onSuccess(jsonObject, null, linkItem.getUrl());
                } catch (Exception ex) {
                    notifyCostReportFailure(callback, ResourceStrings.getString(StringIds.COST_REPORT_FAILED), ex.getMessage());
                }
            }
        });
    }

    /**
     * The link key depends on two choices: GET or any other report type, and BAG or any other
     * security type. A BAG code with a non-GET type uses "eu_cost_report_combo_save". A cached
     * link is used at once; otherwise the services links are requested and the same key is looked
     * up in the delivered map.
     */
    public static void sendCostReportRequest(String secTypeCode, JSONObject json, ICostReportCallback.CostReportType costReportType, ICostReportCallback callback) {
        SecType secType = SecType.fromCode(secTypeCode);
        String linksServiceNameForSecType;
        if (costReportType == ICostReportCallback.CostReportType.GET) {
            if (secType == SecType.BAG) {
                linksServiceNameForSecType = "eu_cost_report_combo_get";
            } else {
                linksServiceNameForSecType = "eu_cost_report_get";
            }
        } else {
            if (secType == SecType.BAG) {
                linksServiceNameForSecType = "eu_cost_report_combo_save";
            } else {
                linksServiceNameForSecType = "eu_cost_report_save";
            }
        }
        LinkItem costReportEntry = LinksCache.getInstance().getFirstLink(linksServiceNameForSecType);
        if (costReportEntry != null) {
            encodeAndPublishCostReport(costReportEntry, json, callback);
        } else {
            LinksCache.getInstance().requestLinks("eu_costs_report_services", new LinksCallback() {
                @Override
                public void deliver(Map linksMap) {
                    // The entry can be null here, and encodeAndPublishCostReport then reports the
                    // report as unavailable.
                    LinkItem entry = LinksCache.firstLink(linksServiceNameForSecType, linksMap);
                    encodeAndPublishCostReport(entry, json, callback);
                }

                @Override
                public void onError(String message) {
                    notifyCostReportFailure(callback, ResourceStrings.getString(StringIds.COST_REPORT_FAILED), message);
                }
            });
        }
    }

    /**
     * The JSON string becomes UTF-8 bytes, StreamCodec encodes them into a Base64 stream with no
     * padding and no line wrapping, and the result collects in the byte buffer. The Base64 text,
     * the original JSON and the link URL all go to onSuccess. Any exception reports
     * COST_REPORT_FAILED, and a null entry reports COST_REPORT_UNAVAILABLE.
     */
    public static void encodeAndPublishCostReport(LinkItem costReportEntry, JSONObject json, ICostReportCallback callback) {
        if (costReportEntry != null) {
            try {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                try {
                    Base64OutputStream b64os = new Base64OutputStream(os, Base64.NO_PADDING | Base64.NO_WRAP);
                    try {
                        Charset utf8 = StandardCharsets.UTF_8;
                        ByteArrayInputStream is = new ByteArrayInputStream(json.toString().getBytes(utf8.name()));
                        try {
                            StreamCodec.getInstance().encode(is, b64os, count -> noop(count));
                            // Base64OutputStream keeps the last partial group of bytes until it is
                            // closed, so it must be closed before reading os, or the final
                            // characters would be missing.
                            b64os.close();
                            callback.onSuccess(json, os.toString(utf8.name()), costReportEntry.getUrl());
                        } finally {
                            is.close();
                        }
                    } finally {
                        b64os.close();
                    }
                } finally {
                    os.close();
                }
            } catch (Exception e) {
                notifyCostReportFailure(callback, ResourceStrings.getString(StringIds.COST_REPORT_FAILED), e.getMessage());
            }
        } else {
            notifyCostReportFailure(callback, ResourceStrings.getString(StringIds.COST_REPORT_UNAVAILABLE), "links data was not received");
        }
    }

    /**
     * The tick count is first computed with BigDecimal at the value's scale, rounding up, so
     * decimal inputs such as 0.3 with tick 0.1 give exactly 3 and the value is left unchanged. If
     * that division throws (for example with a zero tick size), the plain double quotient is used.
     * Only a fractional count triggers rounding to a whole number of ticks, down when previous is
     * set and up otherwise.
     */
    public static double roundToTickSize(double value, Double tickSize, boolean previous) {
        double ticks;
        try {
            BigDecimal bigTickSize = BigDecimal.valueOf(tickSize);
            BigDecimal bigQuantity = BigDecimal.valueOf(value);
            ticks = bigQuantity.divide(bigTickSize, RoundingMode.CEILING).doubleValue();
        } catch (Exception e) {
            ticks = value / tickSize;
        }
        if (SliderColorState.hasFraction(ticks)) {
            // Value 1.23 with tick 0.05 gives 24.6 ticks: previous gives 24 ticks (about 1.2),
            // otherwise 25 ticks (1.25).
            double roundedTicks = previous ? Math.floor(value / tickSize) : Math.ceil(value / tickSize);
            value = roundedTicks * tickSize;
        }
        return value;
    }

    /**
     * A dialog that Android recreates comes back without its listener, so it is looked up by the
     * shared tag and given a new one, which lets OK still finish the activity. The cast relies on
     * this tag only ever holding an AlertDialogFragment, as showOrderStatusRequestFailDialog
     * creates it.
     */
    public static void attachFailDialogListener(final FragmentActivity activity) {
        Fragment orderStatusRequestFailDialog = activity.getSupportFragmentManager().findFragmentByTag("ORDER_STATUS_REQUEST_FAIL");
        if (orderStatusRequestFailDialog != null) {
            AlertDialogFragment failDialog = (AlertDialogFragment) orderStatusRequestFailDialog;
            failDialog.setOnAlertDialogFragmentListener(createFailDialogListener(activity));
        }
    }

    /** The order entry's view opened: a fail dialog kept from before gets its listener again. */
    public static void onOrderEntryOpened(FragmentActivity activity) {
        attachFailDialogListener(activity);
    }

    /** The same as showOrderStatusRequestFailDialog. */
    public static void showStatusRequestFailed(FragmentActivity activity, String message) {
        showOrderStatusRequestFailDialog(activity, message);
    }

    /**
     * Shows a dialog with only an OK button, whose listener finishes the activity. The tag check
     * stops a second dialog from appearing while one is already shown.
     */
    public static void showOrderStatusRequestFailDialog(final FragmentActivity activity, String message) {
        AlertDialogFragment failDialog = new AlertDialogFragment();
        failDialog.setOnAlertDialogFragmentListener(createFailDialogListener(activity));
        int id = 219;
        Bundle args = AlertDialogFragment.createFragmentBundle(id, null, message, ResourceStrings.getString(StringIds.OK), null, false);
        failDialog.setArguments(args);
        // Back press and outside taps can't dismiss it, so OK, which finishes the activity, is the
        // only way out.
        failDialog.setCancelable(false);
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.findFragmentByTag("ORDER_STATUS_REQUEST_FAIL") == null) {
            failDialog.show(fm, "ORDER_STATUS_REQUEST_FAIL");
        }
    }

    /**
     * All three of account, rule and rules must be non-null. Size is then editable when the size
     * scale is set and the rule uses fractional quantity, and stocks also need an account that
     * supports fractional shares.
     */
    public static boolean isOrderSizeEditable(OrderRulesResponse rules, Account account, OrderRule currentOrderRule, SecType secType) {
        boolean sizeEditable = false;
        if (account != null && currentOrderRule != null && rules != null) {
            if (SecType.isStock(secType)) {
                sizeEditable = !Logger2.isUnset(rules.getSizeScale()) && currentOrderRule.usesFractionalQuantity() && account.supportsFractional();
            } else {
                sizeEditable = !Logger2.isUnset(rules.getSizeScale()) && currentOrderRule.usesFractionalQuantity();
            }
        }
        return sizeEditable;
    }

    /**
     * -1.0 maps to "-0", positive values stay as they are, and other values are raised by 1: -3
     * gives "-2", 0 gives "1", and 2.5 goes through numberFormat. Whole results are printed as
     * int, with no decimals.
     */
    public static String formatSignedNumber(double val) {
        if (StringUtils.areEqual(val, -1.0)) return "-0";
        val = val > 0 ? val : val + 1;
        return Math.floor(val) == Math.ceil(val) ? Integer.toString((int) val) : numberFormat.format(val);
    }

    /**
     * Returns the error message for the entered order size, or null if the size is acceptable.
     */
    public static String getSizeErrorMessage(Double size, String sizeText, Account account, OrderRule orderRule,
            OrderRulesResponse rules, boolean isCashQty, AlgoConfigResponse.Algo algo, SecType secType, boolean cashRestricted) {
        String error = null;
        // Without rules no checks run, so even a missing size gives no error.
        if (rules == null) {
            return null;
        }
        // Checks run in a fixed order and the first match wins: cash restriction, size limit,
        // account limit, order-type limit, size increment, account cash support, rule cash
        // support, then algo limit. A size over both the size limit and the increment rule reports
        // only the size limit.
        if (size != null && !Logger2.isMissing(size)) {
            if (isCashQty && cashRestricted) {
                error = ResourceStrings.getString(StringIds.CASH_SIZE_NOT_SUPPORTED);
            } else if (rules.exceedsSizeLimit(size)) {
                Integer sizeLimit = rules.getSizeLimit();
                error = ResourceStrings.format(StringIds.SIZE_LIMIT_EXCEEDED, size.toString(),
                        sizeLimit != null ? sizeLimit.toString() : ResourceStrings.getString(StringIds.NOT_AVAILABLE));
            } else if (rules.exceedsAccountLimit(account, size, secType)) {
                error = ResourceStrings.format(StringIds.SIZE_NOT_ALLOWED_FOR, account != null ? account.getName() : "");
            } else if (rules.exceedsOrderTypeLimit(orderRule, size)) {
                error = ResourceStrings.format(StringIds.ORDER_TYPE_SIZE_LIMIT, orderRule.getToken().getDisplayName());
            } else if (rules.violatesSizeIncrement(size)) {
                // With no increment to show, the message falls back to a general invalid-size
                // text.
                String sizeIncrement = rules.getSizeIncrement() != null ? rules.getSizeIncrement().toString() : null;
                error = StringUtils.isNotEmpty(sizeIncrement)
                        ? ResourceStrings.format(StringIds.SIZE_INCREMENT_ERROR, sizeText, sizeIncrement)
                        : ResourceStrings.format(StringIds.INVALID_SIZE, size.toString());
            } else if (isAccountRestrictedForCash(account, isCashQty)) {
                error = ResourceStrings.format(StringIds.CASH_NOT_ALLOWED_FOR, account.getName());
            } else if (!isCashOrderAllowed(orderRule, isCashQty)) {
                error = ResourceStrings.format(StringIds.CASH_NOT_ALLOWED_FOR, orderRule.getToken().getDisplayName());
            } else if (isCashQty && cashRestricted) {
                error = ResourceStrings.getString(StringIds.CASH_SIZE_NOT_SUPPORTED);
            } else if (algo != null && rules.exceedsAlgoLimit(algo.getName(), size)) {
                error = ResourceStrings.format(StringIds.SIZE_NOT_ALLOWED_FOR, algo.getName());
            }
        } else {
            // Reached when the size is null or Logger2 reports it as missing.
            error = ResourceStrings.getString(StringIds.SIZE_REQUIRED);
        }
        return error;
    }

    /**
     * A non-null maxValue is returned unchanged. For null, a default whose int value is 0 gives
     * "0", so 0.4 also gives "0"; otherwise US grouping is used, so 12345.5 gives "12,345.5".
     */
    public static String formatNumberOrDefault(String maxValue, Number defaultValue) {
        if (maxValue == null) {
            if (defaultValue == null || defaultValue.intValue() == 0) {
                maxValue = "0";
            } else {
                maxValue = NumberFormat.getNumberInstance(Locale.US).format(defaultValue);
            }
        }
        return maxValue;
    }

    /**
     * Formatting with the rules and parsing the text back snaps the value to the precision the
     * rules show. Null or no-value input is treated as 0, and null rules give 0. The rules must
     * carry non-null price rules that parse their own output.
     */
    public static double getRoundedPriceValue(Double value, OrderRulesResponse orderRulesResponse) {
        double val = 0;
        if (orderRulesResponse == null) {
            return 0;
        } else {
            if (value != null && !PriceRule.isNoValue(value)) {
                val = value;
            }
            String strPrice = orderRulesResponse.formatPrice(val);
            PriceValue pval = orderRulesResponse.getPriceRules().parse(strPrice);
            return pval.getValue();
        }
    }

    /**
     * Side 'B' prefers the bid and 'S' the ask. Otherwise, or when that price is unusable, it
     * tries the bid-ask midpoint parsed through the rules, then the last price, then the bid, then
     * the ask, and finally 0.0. With side 'B', no bid, ask 10 and last 9, the midpoint is skipped
     * and 9 is returned.
     */
    public static Double getLimitPriceForSide(Record r, char side, OrderRulesResponse orderRulesResponse) {
        if (r != null) {
            Double bidPrice = null;
            Double askPrice = null;
            String strBid = r.getBidPrice();
            String strAsk = r.getAsk();

            // Parse failures are swallowed and leave the price null, so the fallbacks further on
            // still run.
            try {
                if(StringUtils.isNotEmpty(strBid)) {
                    bidPrice = parseRulePrice(strBid, orderRulesResponse);
                }
            } catch (NumberFormatException ex) { }
            try {
                if(StringUtils.isNotEmpty(strAsk)) {
                    askPrice = parseRulePrice(strAsk, orderRulesResponse);
                }
            } catch (NumberFormatException ex) { }

            switch(side) {
                case 'B':
                    if (!Logger2.isInvalid(bidPrice)) return bidPrice;
                    break;
                case 'S':
                    if (!Logger2.isInvalid(askPrice)) return askPrice;
                    break;
            }
            if (!Logger2.isInvalid(bidPrice) && !Logger2.isInvalid(askPrice)) {
                try {
                    Double avg = (bidPrice + askPrice) / 2;
                    return parseRulePrice(avg.toString(), orderRulesResponse);
                } catch (NumberFormatException ex) { }
            }

            String strLast = TextCleaner.clean(StringUtils.nullToEmpty(r.getLast()));
            if (StringUtils.isNotEmpty(strLast)) {
                try {
                    Double lastPrice = parseRulePrice(strLast, orderRulesResponse);
                    if (!Logger2.isInvalid(lastPrice)) {
                        return lastPrice;
                    }
                } catch (NumberFormatException ex) { }
            }

            if (!Logger2.isInvalid(bidPrice)) return bidPrice;
            if (!Logger2.isInvalid(askPrice)) return askPrice;
        }
        return 0.0;
    }

    /**
     * computeQuantity returns MAX_VALUE for unusable input, and that becomes 0. The rules are read
     * only after that check, so b is non-null in the cash branch.
     */
    public static double getRoundedQuantity(OrderRulesResponse b, Double enteredQty, boolean isCashQuantity, double lastPrice) {
        double out = computeQuantity(b, enteredQty, isCashQuantity, true, lastPrice);
        if (out == Double.MAX_VALUE) {
            out = 0;
        } else {
            if (isCashQuantity) {
                // Cash results round to size-scale decimals: scale 2 turns 3.14159 into
                // round(314.159)/100 = 3.14. Other results round to the nearest whole number, so
                // 2.5 gives 3.
                int roundAccuracy = !Logger2.isUnset(b.getSizeScale()) ? Logger2.toInt(b.getSizeScale(), 0) : 0;
                double p = Math.pow(10, roundAccuracy);
                out = Math.round(out * p) / p;
            } else {
                out = Math.round(out);
            }
        }
        return out;
    }

    /**
     * MAX_VALUE is the sentinel for null rules or an invalid quantity or last price. Cash mode
     * divides, and floors unless fractions are allowed: 10 / 4 gives 2.5, or 2 when floored.
     * Otherwise the two values are multiplied.
     */
    public static double computeQuantity(OrderRulesResponse b, Double quantity, boolean isQuantityCash, boolean allowFractions, double lastPrice) {
        double out = Double.MAX_VALUE;
        if (b != null && !Logger2.isInvalid(quantity) && !Logger2.isInvalidNumber(lastPrice)) {
            if (isQuantityCash) {
                out = lastPrice / quantity;

                out = allowFractions ? out : Math.floor(out);
            } else {
                out = lastPrice * quantity;
            }
        }
        return out;
    }

    /**
     * Returns true if cash quantity is requested for an account that does not support it.
     */
    public static boolean isAccountRestrictedForCash(Account account, boolean isCash) {
        return isCash && !Account.isNull(account) && !account.supportsCashQuantity();
    }

    /**
     * The function returns user selected account or default trade account instead.
     */
    public static Account getAccountForOrder(final Account account, final OrderRulesResponse rulesResponse,
            final boolean acceptAll, final boolean acceptWebOnly, final String operationName) {
        // Passes false for acceptNonWebOnly, so all accounts from the rules are candidates.
        return resolveAccountForOrder(account, rulesResponse, false, acceptAll, acceptWebOnly, operationName);
    }

    public static Account resolveAccountForOrder(final Account account, final OrderRulesResponse rulesResponse, final boolean acceptNonWebOnly,
                                                 final boolean acceptAll, final boolean acceptWebOnly, final String operationName) {
        // trying to find any acceptable account for operation
        List<Account> accounts = acceptNonWebOnly ? OrderAccountHelper.getNonWebOnlyAccounts(rulesResponse) : OrderAccountHelper.getAccounts(rulesResponse);

        // The caller's account is kept when the rules list no accounts or include it; otherwise
        // the choice goes to OrderAccountHelper.
        if (account != null && (Logger2.isEmpty(accounts) || accounts.contains(account))) {
            return account;
        }

        // If the default trade account manager is absent, or its selection has no account, the
        // default is null.
        final Account defaultAccount = (Account) DefaultTradeAccountManager.getInstance()
                .map((Function<DefaultTradeAccountManager, DefaultTradeAccountManager.AccountSelection>) mgr -> getRulesAccountInfo(rulesResponse, mgr))
                .map((Function<DefaultTradeAccountManager.AccountSelection, Account>) DefaultTradeAccountManager.AccountSelection::getAccount)
                .orElse(null);

        return OrderAccountHelper.chooseAccount(accounts, account, defaultAccount, acceptAll, acceptWebOnly, operationName);
    }

    /**
     * Cancel is allowed for a null status, a status that OrderStatus allows, a cancel-always
     * feature, or when the defaults flags are both enabled and overridden.
     */
    public static boolean canCancelOrder(String orderStatus) {
        DefaultFlags df = DefaultsHolder.FLAGS;
        boolean debugFlagOn = df.isEnabled() && df.isOverrideOn();
        return orderStatus == null || OrderStatus.cancellationAllowed(orderStatus) || AllowedFeatures.allowsCancelAlways() || debugFlagOn;
    }

    /**
     * The callback always receives the user-facing text r; the technical error is only logged, and
     * only when it is non-empty.
     */
    public static void notifyCostReportFailure(ICostReportCallback callback, String r, String error) {
        callback.onFailure(r);
        if (StringUtils.isNotEmpty(error)) {
            String logText = "atws.shared.activity.orders.OrderUtils.prepareCostReportJsonToPublish.fail Reason:" + error;
            Logger2.error(logText);
        }
    }

    /**
     * Only a button click acts, and it finishes the activity; cancel and dismiss do nothing.
     */
    public static AlertDialogFragment.AlertDialogListener createFailDialogListener(final FragmentActivity activity) {
        return new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onCancelled(int actionCode, DialogInterface dialog) {
            }

            @Override
            public void onButtonClicked(int actionCode, DialogInterface dialog, int buttonId) {
                activity.finish();
            }

            @Override
            public void onDismissed(int actionCode, DialogInterface dialog) {
            }
        };
    }

    /**
     * Returns the first rule whose token matches, or null when none match. The list elements must
     * be non-null, because matchesOrderType dereferences them.
     */
    public static OrderRule findOrderByType(List<OrderRule> list, OrderTypeToken type) {
        List<OrderRule> filter = ListUtils.filter(list, order -> matchesOrderType(type, (OrderRule) order));
        return !Logger2.isEmpty(filter) ? (OrderRule) filter.get(0) : null;
    }

    /*
     *  Returns the first holder whose time in force matches the value, or a holder with the default capability
     */
    public static OrderParamValueHolder findParamHolderFromList(List<ExchangeCapability> options, String v) {
        // Each capability is wrapped in a holder; null or empty options give an empty list, which
        // ends in the default holder.
        ArrayList<OrderParamValueHolder> orderParamValueHolders = new ArrayList<>();
        if (Logger2.hasItems(options)) {
            Iterator<ExchangeCapability> iterator = options.iterator();
            while (iterator.hasNext()) {
                orderParamValueHolders.add(new OrderParamValueHolder(iterator.next()));
            }
        }
        return findFirstParamHolder(orderParamValueHolders, v);
    }

    /*
     *  Returns the first holder whose time in force matches the value, or a holder with the default capability
     */
    public static OrderParamValueHolder findFirstParamHolder(List<OrderParamValueHolder> data, String v) {
        List<OrderParamValueHolder> filtered = null;
        if (Logger2.hasItems(data)) {
            // Each holder must wrap an ExchangeCapability, because holderContainsValue casts it.
            // With no match a new default holder is returned, never null.
            filtered = BaseUIUtil.filter(data, found -> holderContainsValue(v, (OrderParamValueHolder) found));
        }
        return Logger2.hasItems(filtered) ? (OrderParamValueHolder) filtered.get(0) : new OrderParamValueHolder(ExchangeCapability.createDefault());
    }

    /**
     * Empty text gives noValueStr, parsable text is reformatted by NumberUtils.formatValue, and
     * text that does not parse is returned unchanged.
     */
    public static String formatQuantityOrDefault(String quantity, String noValueStr) {
        if (StringUtils.isEmpty(quantity)) {
            quantity = noValueStr;
        } else {
            Double qty = parseDoubleOrNull(quantity);
            if (qty != null) {
                quantity = NumberUtils.formatValue(qty);
            }
        }
        return quantity;
    }

    /**
     * USD puts "$" after the sign, so sign "-" and price "5" give "-$5". Other currencies are
     * appended after a space, as in "-5 EUR". An empty currency or showCurrency off gives just the
     * sign and the price.
     */
    public static String formatPriceWithCurrency(String currency, boolean showCurrency, CharSequence priceStr, String signText) {
        String out;
        if (!StringUtils.isEmpty(currency) && showCurrency) {
            if (StringUtils.sameText("USD", currency)) {
                out = BaseUIUtil.toDisplayText(signText + "$" + priceStr).toString();
            } else {
                out = BaseUIUtil.toDisplayText(signText + priceStr) + " " + currency;
            }
        } else {
            out = BaseUIUtil.toDisplayText(signText + priceStr).toString();
        }
        return out;
    }

    /** The amount in the rules' currency: formatAmountWithCurrency. */
    public static String formatAmount(OrderRulesResponse b, boolean showCurrency, double amount, DecimalFormat format, String signText) {
        return formatAmountWithCurrency(b, showCurrency, amount, format, signText);
    }

    /**
     * Follows the same currency rules as formatPriceWithCurrency, but reads the currency from b,
     * which must be non-null, and formats the number with the given format.
     */
    public static String formatAmountWithCurrency(OrderRulesResponse b, boolean showCurrency, double amount, DecimalFormat format, String signText) {
        String out;
        String currency = b.getCurrency();
        if (!StringUtils.isEmpty(currency) && showCurrency) {
            if (StringUtils.sameText("USD", currency)) {
                out = BaseUIUtil.toDisplayText(signText + "$" + NumberUtils.format(amount, format)).toString();
            } else {
                out = BaseUIUtil.toDisplayText(signText + NumberUtils.format(amount, format)) + " " + currency;
            }
        } else {
            out = BaseUIUtil.toDisplayText(signText + NumberUtils.format(amount, format)).toString();
        }
        return out;
    }

    /**
     * Account names from the rules are used when present. Otherwise names are built from the
     * accounts, using the display name and falling back to the id when it is empty. Null rules
     * give an immutable empty list.
     */
    public static List<String> getAccountDisplayNames(OrderRulesResponse orderRulesResponse) {
        if (orderRulesResponse == null) {
            return Collections.emptyList();
        }
        List<String> accountNames = orderRulesResponse.getAccountNames();
        if (Logger2.isEmpty(accountNames)) {
            accountNames = new ArrayList<>();
            List<Account> acounts = OrderAccountHelper.getAccounts(orderRulesResponse);
            for (Account account : acounts) {
                String key = account.displayName;
                if (StringUtils.isEmpty(key)) {
                    key = account.getId();
                }
                accountNames.add(key);
            }
        }
        return accountNames;
    }

    /**
     * Returns the name to show for the order row, or null for fractional security types
     */
    public static String getOrderDisplayName(BaseOrderRow row) {
        String contractName = row.getSymbol();
        OrderRecord3 orderRecord3 = row.getOrderRecord();
        String secType = orderRecord3 != null ? orderRecord3.getSecType() : null;
        // The description is used only when the symbol is empty and the security type needs one.
        // The alternative name is tried next, only when company names are enabled and the row is
        // an OrderRow.
        if (StringUtils.isEmpty(contractName) && SecType.needsDescription(secType)) {
            contractName = orderRecord3 != null ? orderRecord3.getDescription() : null;
        }

        if (StringUtils.isEmpty(contractName) && AppConfig.instance.isShowCompanyName() && row instanceof OrderRow) {
            OrderRow orderRow = (OrderRow) row;
            contractName = orderRow.getAlternativeName();
        }

        // Fractional security types always end with null, even when a name was found earlier.
        if (secType != null && SecType.isFractionalType(SecType.fromCode(secType))) {
            contractName = null;
        }

        return contractName;
    }

    /*
     * The method returns currency symbol for the given currency code
     */
    public static String getCurrencySymbol(String currencyCode) {
        // Only USD maps to a symbol; every other code, null included, gives null.
        String currencySymbol = null;
        if (StringUtils.sameText("USD", currencyCode)) {
            currencySymbol = "$";
        }
        return currencySymbol;
    }
}
