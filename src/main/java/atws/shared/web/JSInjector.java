/*
 * Builds and runs the JavaScript snippets that web app pages receive. injectAll copies the script
 * list, and injectSequentially evaluates the first script; from that script's completion callback
 * it removes the script and recurses, so scripts run strictly one after another and onDone runs
 * once the list is empty. The build methods turn native feature flags, dynamic web app parameters
 * and extra maps into "$app.option = { ...$app.option, ... }" statements that merge JSON into the
 * page's option object. Fixed scripts define sendToNativeApp, and optionally nativeHttpRequest,
 * which forward JSON text to the page's $app bridge.
 */
package atws.shared.web;

import android.content.Context;
import android.util.Pair;
import android.webkit.WebView;

import atws.shared.util.MobileTool;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import app.navigation.NavigationHub;

import org.json.JSONException;
import org.json.JSONObject;

import text.Logger;

import utils.OptionalValue;

public abstract class JSInjector {

    public static void logInjection(String injection, Logger logger) {
        logger.log("JSInjector.makeJSinjectionInt injection: " + injection);
    }

    /**
     * Drops the script that just finished and continues with the rest; remove deletes the first
     * equal element, which is the one taken from index 0.
     */
    public static void injectNext(List injections, String injection, WebView view, OptionalValue onDone, OptionalValue logger, String resultString) {
        injections.remove(injection);
        JSInjector.injectSequentially(view, injections, onDone, logger);
    }

    public static void injectSequentially(WebView view, List injections, OptionalValue onDone, OptionalValue logger) {
        // An empty list ends the chain and runs onDone; this also happens at once when injectAll
        // is given no scripts.
        if (!injections.isEmpty()) {
            String next = (String) injections.get(0);
            logger.filter((Predicate<Logger>) Logger::logAll).ifPresent((Consumer<Logger>) l -> logInjection(next, l));
            // The next script starts only inside the evaluation callback, so ordering holds even
            // though evaluateJavascript runs asynchronously.
            view.evaluateJavascript(next, s -> injectNext(injections, next, view, onDone, logger, s));
        } else {
            onDone.ifPresent((Consumer<Runnable>) Runnable::run);
        }
    }

    public static void injectAll(WebView view, List injections, OptionalValue onDone, OptionalValue logger) {
        // The copy is mutated as scripts finish; the shared lists from getDefaultInjections and
        // getNativeBridgeScripts are unmodifiable, so removing from them directly would throw.
        List injectionsCopy = new ArrayList(injections);
        injectSequentially(view, injectionsCopy, onDone, logger);
    }

    public static void saveBlobPdf(WebView webView, String blobUrl, String fileName) {
        // Loads the blob URL inside the page with XMLHttpRequest, turns a status-200 reply into a
        // base64 data URL, and passes it with the file name to the page's
        // $blobSupport.saveBlobData; the evaluation result is ignored.
        String js = "javascript: var xhr = new XMLHttpRequest();xhr.open('GET', '$BLOB_URL$', true);xhr.setRequestHeader('Content-type','application/pdf');xhr.responseType = 'blob';xhr.onload = function(e) {    if (this.status == 200) {        var blobPdf = this.response;        var reader = new FileReader();        reader.readAsDataURL(blobPdf);        reader.onloadend = function() {            base64data = reader.result;            $blobSupport.saveBlobData(base64data, '$FILE_NAME$');        }    }};xhr.send();"
                .replace("$BLOB_URL$", escapeJsString(blobUrl))
                .replace("$FILE_NAME$", escapeJsString(fileName));

        webView.evaluateJavascript(js, null);
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJsString(String value) {
        // Backslashes are doubled before quotes are escaped, because in the other order the
        // backslash added for a quote would be doubled too. Example: a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Copies a map into a JSONObject and recurses into nested maps. Null values, and keys whose
     * put fails, are logged and left out rather than aborting the whole object.
     */
    public static JSONObject mapToJson(Map map,Logger logger) {
        JSONObject obj = new JSONObject();
        Iterator keys = map.keySet().iterator();
        while(keys.hasNext()) {
            String key = (String) keys.next();
            Object value = map.get(key);
            if (value != null) {
                try {
                    if (value instanceof Map) {
                        obj.put(key, mapToJson((Map) value, logger));
                    } else {
                        obj.put(key, value);
                    }
                } catch (JSONException e) {
                    logger.err(".mapToJSON Error occurred while encoding map to JSON object for key name " + key + ": " + e.getMessage());
                }
            } else {
                logger.err(".mapToJSON Error occurred while encoding map to JSON object for key name " + key + ": value is null");
            }
        }
        return obj;
    }

    /**
     * Adds one feature flag named by pair.first with pair.second as its value; a failed put is
     * logged and that flag is skipped.
     */
    public static void putToolFlag(JSONObject json, Logger logger, Pair pair) {
        try {
            json.put((String) pair.first, pair.second);
        } catch (JSONException e) {
            logger.err("JSInjector.shortListOfInjections flag was not added", e);
        }
    }

    /**
     * Returns one to three option scripts in this order: tool flags plus supportsSSOAction, then
     * dynamic params, then extraParams. They run in that order and each spreads over $app.option,
     * so a later key with the same name overrides an earlier one. Example:
     * {"supportsSSOAction":true} yields $app.option = { ...$app.option,
     * ...{"supportsSSOAction":true} }.
     */
    public static List buildOptionInjections(ActivityWebHost activityWebHost, Map extraParams, Logger logger){
        List resultList = new ArrayList();

        JSONObject json = new JSONObject();
        MobileTool.getToolsFeatureFlags().forEach((p) -> putToolFlag(json, logger, p));

        try {
            json.put("supportsSSOAction", AllowedFeatures.isAccountAndKeyReady());
        } catch (JSONException e) {
            logger.err("JSInjector.shortListOfInjections flag was not added", e);
        }

        String jsOption = "$app.option = { ...$app.option, ...{json_data} }".replace("{json_data}", json.toString());
        resultList.add(jsOption);

        Context context = activityWebHost != null
                ? activityWebHost.getActivity()
                : null;

        // Falls back to the portfolio application context when there is no host or its activity is
        // null, because DynamicWebAppParams.asMap needs a context.
        if (context == null) {
            context = NavigationHub.getPortfolioIntents().getContext().getApplicationContext();
        }
        Map dynamicParams = DynamicWebAppParams.asMap(context);

        resultList.addAll(buildParamInjections(dynamicParams, logger));

        if (extraParams != null) {
            String jsParams = "$app.option = { ...$app.option, ...{json_data} }".replace(
                        "{json_data}", JSInjector.mapToJson(extraParams, logger).toString());
            resultList.add(jsParams);
        }
        return resultList;
    }

    public static List getDefaultInjections(){
        return sendToNativeAppScripts;
    }

    /**
     * Single script that defines sendToNativeApp, which JSON-stringifies its argument, logs it to
     * the console and passes the text to $app.sendJSON.
     */
    public final static List sendToNativeAppScripts =
            Collections.singletonList("javascript:function sendToNativeApp(data) {var str = JSON.stringify(data); console.debug('sendToNativeApp data: '+ str); $app.sendJSON(str); }");

    /**
     * The same sendToNativeApp plus nativeHttpRequest, which hands the stringified request to
     * $app.nativeHttpRequest.
     */
    public final static List nativeBridgeScripts =
            Collections.unmodifiableList(Arrays.asList(
                    "javascript:function sendToNativeApp(data) {var str = JSON.stringify(data); console.debug('sendToNativeApp data: '+ str); $app.sendJSON(str); }",
                    "javascript:function nativeHttpRequest(data) { $app.nativeHttpRequest(JSON.stringify(data)); }"
            ));

    public static List getNativeBridgeScripts(){
        return nativeBridgeScripts;
    }

    public static List buildParamInjections(Map dynamicWebAppParams, Logger logger) {
        List list = new ArrayList();

        // A null or empty map gives no script at all, rather than an empty merge.
        if (dynamicWebAppParams == null || dynamicWebAppParams.isEmpty()) {
            return list;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            for (DynamicWebAppParams param : (Set<DynamicWebAppParams>) dynamicWebAppParams.keySet()) {
                Object value = dynamicWebAppParams.get(param);
                // Null values are skipped; the keys are DynamicWebAppParams, and each one's
                // paramName becomes the JSON key.
                if (value != null) {
                    jsonObject.put(param.paramName(), value);
                }
            }
            String jsInjection = "$app.option = { ...$app.option, ...{json_data} }".replace("{json_data}", jsonObject.toString());
            list.add(jsInjection);
        } catch (JSONException exException) {
            logger.err(" static prepareJSInjectionsForOptions JSON exception occurred", exException);
        }
        return list;
    }
}
