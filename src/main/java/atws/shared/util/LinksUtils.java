/*
 * Builds the app's sign-up, promo, help, FAQ and disclaimer URLs from stored misc URLs or fixed
 * fallbacks, and opens them through BaseClient.startLoginWithName. orFallback is the shared rule:
 * an empty stored URL is replaced by the fallback, and a warning is logged. buildUrl then appends
 * query parameters to whichever URL was chosen. getSignupUrl and openSignupUrl fill those
 * parameters with fillSignupParams according to the signup type. requestRestApiLinks fetches named
 * REST links and stores the first resolved URL of each as an AppConfig base URL, which
 * FaqUtils.getFaqTagUrl reads back by name.
 */
package atws.shared.util;

import atws.shared.app.AppFlags;
import atws.shared.app.BaseClient;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.MiscUrlStorage;

import app.links.LinkItem;
import app.links.LinksCallback;

import control.AllowedFeatures;
import control.ConnectionController;
import control.LinksCache;

import cqe.ConfigItem;
import cqe.CqeManager;

import text.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import utils.Logger2;
import utils.MacAddressProvider;
import utils.ResultCallback;
import utils.UrlParams;

import melneno.RestWebAppType;

public abstract class LinksUtils {

    /**
     * The fallback is chosen before parameters are appended, so the stored URL and the fallback
     * receive the same query parameters.
     */
    public static String buildUrl(String sUrl, String sDefaultUrl, Map paramsMap) {
        StringBuilder sb = new StringBuilder(orFallback(sUrl, sDefaultUrl));
        UrlParams.appendTo(sb, paramsMap);
        return sb.toString();
    }

    /**
     * Fills or removes the placeholder segment: "a/{prodOrNightly}/b" becomes "a/nightly/b" on
     * nightly builds and "a/b" otherwise.
     */
    public static String replaceProdOrNightly(String url) {
        return url.replace("{prodOrNightly}/", AppFlags.isNightly() ? "nightly/" : "");
    }

    public static String getHelpUrl() { return ConnectionController.isDebugBuild() ? "" : "https://www.broker.example/en/index.php?f=36735"; }
    public static String getGlobalTraderUrl() { return orFallback(MiscUrlStorage.getSignUpUrl(), "https://www.broker.example/Universal/Application?globalTrader=T&ft=T"); }
    /**
     * The ft=T parameter is joined with an ampersand after the fallback choice, so it is added to
     * a stored URL as well as to the fallback, which already has a query.
     */
    public static String getImpactUrl() { return orFallback(MiscUrlStorage.getSignUpUrl(), "https://www.broker.example/Universal/Application?impact=T") + "&ft=T"; }

    /**
     * There are three fallbacks by build: impact with global trader, impact alone, and all other
     * builds. A stored promo URL wins in every case, and each fallback passes through
     * replaceProdOrNightly first.
     */
    public static String getPromoUrl() {
        if (AllowedFeatures.isImpactBuild()) {
            if (AllowedFeatures.isGlobalTrader()) {
                return orFallback(MiscUrlStorage.getPromoUrl(), replaceProdOrNightly("https://api.brokerapi.example/intimpact/{prodOrNightly}/globaltrader1/globaltrader.html#/promo/"));
            }
            return orFallback(MiscUrlStorage.getPromoUrl(), replaceProdOrNightly("https://api.brokerapi.example/intimpact/{prodOrNightly}/impact1/impact.html#/promo/"));
        }
        return orFallback(MiscUrlStorage.getPromoUrl(), replaceProdOrNightly("https://api.brokerapi.example/intimpact/{prodOrNightly}/android1/android.html#/promo/"));
    }

    public static String getHsbcDisclaimerUrl() {
        // The config value is used only when the item exists and its value is non-empty; otherwise
        // the fixed disclaimer address is returned.
        final ConfigItem hsbcDisclaimerUrlConfigItem = CqeManager.getInstance().getResponse("hsbc_disclaimer");
        return hsbcDisclaimerUrlConfigItem != null && StringUtils.isNotEmpty(hsbcDisclaimerUrlConfigItem.getValue()) ? hsbcDisclaimerUrlConfigItem.getValue()
                :  "https://www.partnerbank.example/terms/world-trader-disclaimer/";
    }

    /**
     * Selects both the base URL in getSignupUrl and the query parameters in fillSignupParams.
     */
    public enum TwsSignupType {
        Individual, NonIndividual, ContinueApplication, Unknown, Universal
    }

    public static String getSignupUrl(TwsSignupType eType) {
        final Map<String, String> paramsMap = new HashMap<>();
        fillSignupParams(paramsMap, eType);

        String sUrl = null;
        // ContinueApplication reads its own stored URL and has its own login fallback, so
        // buildUrl's application fallback only applies to the other types.
        if (eType == TwsSignupType.ContinueApplication) {
            sUrl = MiscUrlStorage.getContinueApplicationUrl();
            if (StringUtils.isEmpty(sUrl)) {
                sUrl = "https://ndcdyn.broker.example/sso/Login";
            }
        } else {
            sUrl = MiscUrlStorage.getSignUpUrl();
        }

        return buildUrl(sUrl, "https://gdcdyn.broker.example/Universal/Application", paramsMap);
    }

    public static void fillSignupParams(Map<String, String> paramsMap, TwsSignupType eType) {
        // Individual has no break: it adds ft=T and then falls through to the Universal case,
        // ending with three entries. NonIndividual reaches default and adds nothing. Unknown
        // copies the UrlParams defaults, and ContinueApplication adds only c=t.
        switch (eType) {
            case Individual:
                paramsMap.put("ft", "T");
            case Universal:
                paramsMap.put("ibkr", "T");
                paramsMap.put("hardware_info", MacAddressProvider.getInstance().getCompositeKey());
                break;
            case Unknown:
                paramsMap.putAll(UrlParams.getDefaults());
                break;
            case ContinueApplication:
                paramsMap.put("c", "t");
                break;
            default:
        }
    }

    /**
     * The argument order matters: the result is true when textToSearch contains text, so the first
     * argument is the piece being looked for.
     */
    public static boolean containsText(String text, String textToSearch) {
        return textToSearch.contains(text);
    }

    /**
     * Each element is cast to LinkItem and null labels are skipped; the result is true if any
     * label contains the given text.
     */
    public static boolean containsLink(List<?> links, String text) {
        return links.stream()
                .map(link -> ((LinkItem) link).getLabel())
                .filter(Objects::nonNull)
                .anyMatch(linkName -> containsText(text, linkName));
    }

    /**
     * Emptiness is judged by StringUtils.isEmpty, and each use of the fallback logs a warning that
     * names it.
     */
    public static String orFallback(String url, String fallback) {
        if (StringUtils.isEmpty(url)) {
            Logger2.warn("Misc url is missing using fallback: " + fallback);
            return fallback;
        }
        return url;
    }

    /**
     * Uses the Unknown signup parameters, that is, the UrlParams defaults, and passes no link
     * name.
     */
    public static void openSignupUrl() {
        final Map<String, String> paramsMap = new HashMap<>();
        fillSignupParams(paramsMap, TwsSignupType.Unknown);
        openUrlWithParams(
                MiscUrlStorage.getSignUpUrl(),
                "https://gdcdyn.broker.example/Universal/Application",
                null,
                paramsMap
        );
    }

    public static void openUrl(String url, String fallback) {
        openUrlWithParams(url, fallback, null, null);
    }

    /**
     * The name goes straight to startLoginWithName and is null when called from openUrl and
     * openSignupUrl.
     */
    public static void openUrlWithParams(String url, String fallback, String name, Map<String, String> paramsMap) {
        String openUrl = buildUrl(url, fallback, paramsMap);
        Logger2.logOptionally(String.format("Opening %s", openUrl), true);
        BaseClient.getInstance().startLoginWithName(openUrl, true, name);
    }

    public static void openWhyIb() {
        openUrl(MiscUrlStorage.getWhyUsUrl(), "https://www.broker.example/mobile/whyus.php");
    }

    public static String getAccountFaqUrl() {
        return ConnectionController.isDebugBuild() ? "https://www.clientbroker.example/en/index.php?f=43423" : "https://www.broker.example/en/index.php?f=43423";
    }

    /**
     * Asks LinksCache for these six link names; the callback below handles whatever name-to-list
     * map it delivers.
     */
    public static void requestRestApiLinks() {
        LinksCache.getInstance().requestLinksIfMissing(Arrays.asList(
                "rest_telemetry",
                "eu_costs_report_ibkr",
                "faq",
                "fyifaq",
                "ibotticket",
                RestWebAppType.CES_and_RATING2.codeName()
        ), new LinksCallback() {
            @Override
            public void deliver(Map<String, List<LinkItem>> links) {
                // rest_telemetry is handled twice: here it becomes the telemetry URL, and the loop
                // below also stores it as a base URL under its own name.
                LinkItem restTelemetryUrL = null;
                final List<LinkItem> restTelemetryList = links.get("rest_telemetry");
                if (Logger2.hasElements(restTelemetryList)) {
                    // Only the first LinkItem of a list is used; any others are ignored.
                    restTelemetryUrL = restTelemetryList.get(0);
                }
                String telemetryUrl = null;
                if (restTelemetryUrL != null) {
                    telemetryUrl = restTelemetryUrL.getResolvedUrl();
                }
                if (!StringUtils.isEmpty(telemetryUrl)) {
                    AppConfig.instance.setRestTelemetryUrl(telemetryUrl);
                } else {
                    Logger2.warn(String.format("LinksUtils.request-> '%s' failed: no links:%s", "rest_telemetry", links));
                }

                // Every delivered name, faq included, is stored through AppConfig.setBaseUrl, and
                // getFaqTagUrl reads the faq entry back through getBaseUrl. A name without a
                // resolved URL is not stored; only a warning is logged.
                for (String name : links.keySet()) {
                    final List<LinkItem> urls = links.get(name);
                    LinkItem url = null;
                    if (Logger2.hasElements(urls)) {
                        url = urls.get(0);
                    }
                    String linkForTag = null;
                    if (url != null) {
                        linkForTag = url.getResolvedUrl();
                    }
                    if (!StringUtils.isEmpty(linkForTag)) {
                        AppConfig.instance.setBaseUrl(name, linkForTag);
                    } else {
                        Logger2.warn(String.format("LinksUtils.request-> '%s' failed: no links:%s", name, links));
                    }
                }
            }

            @Override
            public void onError(String error) {
                // Errors are only logged, and neither the telemetry URL nor any base URL is
                // changed.
                Logger2.warn("LinksUtils.requestRestApiEndpoint can't receive link for REST API. Reason:" + error);
            }
        });
    }

    /**
     * Subclasses supply onUrl and onKey; fail is not expected on this path and only logs a
     * warning.
     */
    public abstract static class UrlFetchFailureCallback implements ResultCallback {
        @Override
        public void fail(String msg) {
            Logger2.warn("Should not be called when fetching Url.");
        }

        /** The link resolved to this URL (or the default URL when it could not be fetched). */
        public abstract void onUrl(String url);

        /** The link is given by its key only. */
        public abstract void onKey(String key);
    }
}
