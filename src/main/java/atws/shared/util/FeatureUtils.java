/*
 * Static checks and text builders that decide feature availability and order eligibility, and that
 * format titles, amounts and the app name. Availability depends on the build type from
 * ConnectionController. Eligibility also reads the live session's subscription manager, so those
 * calls need the controller instance. The title and symbol decorators both go through
 * buildSizedText.
 */
package atws.shared.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import control.AllowedFeatures;
import control.ConnectionController;
import control.Record;

import app.contracts.SecType;

import resources.StringIds;

import text.StringUtils;

import utils.CommonUtils;
import utils.FeaturesHelper;

import app.resources2.ResourceStrings;

import placeholders.AppStrings;

/**
 * Simple place holder for static featuring methods.
 */
public abstract class FeatureUtils {

    /**
     * Outside a debug build the feature is always available; in a debug build it also needs the
     * helper's flag on and the server events instance inactive.
     */
    public static boolean isFeatureAvailable() {
        return !ConnectionController.isDebugBuild() || (FeaturesHelper.instance().isFeatureEnabled()
                && !ConnectionController.getInstance().getServerEventsInstance().isActive());
    }

    /**
     * Both restriction checks give the same answer: true exactly when the build is not a debug
     * build.
     */
    public static boolean isNotRestricted() {
        return !ConnectionController.isDebugBuild();
    }

    public static boolean isNotRestrictedAlt() {
        return !ConnectionController.isDebugBuild();
    }

    /**
     * A null record is not eligible; otherwise the record's fields go to meetsEligibility in that
     * method's parameter order, so the sec type lands in the parameter named expiry.
     */
    public static boolean isOrderEligible(Record record) {
        return record != null && meetsEligibility(record.getSmartOnly(), record.getCurrentExchange(), record.getSecType(),
                record.getCurrency(), record.getGcd(), record.getPreferredExchange(), record.getContractInfo().isHouseBond());
    }

    /**
     * Checks run in order and the first match decides. An empty current exchange, a forex or index
     * sec type, the exchange "SMART", a house bond or a non-empty gcd give false. After that, true
     * comes from the subscription flag or a preferred exchange, from smartOnly resolving to false
     * (true is the default passed), or from a non-null non-USD currency. Example: exchange "NYSE",
     * a stock, no gcd or preferred exchange, smartOnly true, flag off and currency "EUR" returns
     * true; with "USD" it falls through to false.
     */
    public static boolean meetsEligibility(Boolean smartOnly, String currentExchange,
            String expiry, String currency, String gcd,
            String preferredExchange, boolean isHouseBond) {
        boolean isSmartOnly = StringUtils.isNotEmpty(currentExchange);
        // Is forex?
        if (SecType.FOREX.getCode().equals(expiry)) {
            isSmartOnly = false;
        }
        // Is index?
        if (SecType.INDEX.getCode().equals(expiry)) {
            isSmartOnly = false;
        }

        if (!isSmartOnly) {
            return false;
        } else if ("SMART".equals(currentExchange)) {
            return false;
        } else if (isHouseBond) {
            return false;
        } else if (!StringUtils.isEmpty(gcd)) {
            return false;
        } else if (ConnectionController.getInstance().getSubscriptionManager().isEligibilityAllowed() || StringUtils.isNotEmpty(preferredExchange)) {
            return true;
        } else if (!CommonUtils.toBoolean(smartOnly, true)) {
            return true;
        } else if (currency != null && !"USD".equals(currency)) {
            // shown In non USD ccy
            return true;
        }
        return false;
    }

    /** A title gets the exchange badge where the record is order-eligible (isOrderEligible). */
    public static boolean hasTitleBadge(Record record) {
        return isOrderEligible(record);
    }

    /** The title followed by its decoration in the smaller size of buildSizedText. */
    public static CharSequence decorateTitle(Context context, CharSequence title, CharSequence decoration) {
        return buildSizedText(context, title, decoration);
    }

    /** The symbol with the exchange after it in the smaller size of buildSizedText. */
    public static CharSequence symbolExchangeSpannableForImpact(Context context, String symbol, CharSequence exchange) {
        return buildSizedText(context, symbol, exchange);
    }

    /**
     * The space and the whole value get a RelativeSizeSpan of 0.7 in alternate mode, else 0.5,
     * while the key keeps normal size. Example: key "AAPL" and value "NASDAQ" give "AAPL NASDAQ"
     * with the span over indices 4 to 11.
     */
    public static CharSequence buildSizedText(Context context, CharSequence keyText, CharSequence valueText) {
        SpannableStringBuilder res = new SpannableStringBuilder(CommonUtils.toNotNull(keyText));
        res.append(" ").append(CommonUtils.toNotNull(valueText));
        float size = AllowedFeatures.isAlternateMode() ? 0.7f : 0.5f;
        RelativeSizeSpan biggerThanNormal = new RelativeSizeSpan(size);
        res.setSpan(biggerThanNormal, CommonUtils.toNotNull(keyText).length(), res.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return res;
    }

    /**
     * Dollars go in front after any leading sign, and other currencies go after a space: ("-12.5",
     * "USD") gives "-$12.5" and ("100", "EUR") gives "100 EUR". An empty value or currency leaves
     * the value unformatted, and the result passes through StringUtils.notNull.
     */
    public static String formatAmount(String value, final String currency) {
        if (StringUtils.isNotEmpty(value) && StringUtils.isNotEmpty(currency)) {
            if ("USD".equals(currency) || "$".equals(currency)) {
                char first = value.charAt(0);
                if (first == '+' || first == '-') {
                    value = first + "$" + value.substring(1);
                } else {
                    value = "$" + value;
                }
            } else {
                value = value + " " + currency;
            }
        }

        return StringUtils.notNull(value);
    }

    /**
     * Debug builds resolve the bare placeholder; other builds format the app name resource with
     * both placeholders.
     */
    public static String getAppName() {
        return ConnectionController.isDebugBuild() ? AppStrings.resolve("${mobileTws}") : ResourceStrings.getFormatted(StringIds.app_name_format, "${mobileTws}", "${companyName}");
    }
}
