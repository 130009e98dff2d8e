/*
 * Watches a background page load through WebViewClient callbacks and reports the end once through
 * PreloadCallback. startLoading only records the start time and arms a 10-second Timer; the caller
 * loads the page. After each page finish, a script defining sendToNativeApp is injected so the
 * page can post JSON to sendJSON. A "mounted" telemetry message or a main-frame error calls
 * onDone(null), and the timeout calls onDone with a message. The synchronized markFinished lets
 * only the first of these three paths report.
 */
package app.bridge;

import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.JSInjector;

import text.Logger;
import text.StringUtils;

import utils.NamedLogger;
import utils.OptionalValue;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a page in the background. It reports once the page sends a "mounted" telemetry message, the
 * page fails to load, or the timeout expires.
 */
public class PreloadWebViewClient extends WebViewClient {

    /**
     * Milliseconds, used as the Timer delay.
     */
    private final static long DOWNLOAD_TIMEOUT = 10000;

    private final PreloadCallback callback;
    private final Logger logger = new NamedLogger("PreloadWebViewClient.");

    public PreloadWebViewClient(PreloadCallback preloadCallback) {
        callback = preloadCallback;
    }

    public void startLoading() {
        logger.log("Preload started", true);
        preloadStartTime = System.currentTimeMillis();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The task cancels its own Timer, which ends the timer thread. A cancelled Timer
                // cannot schedule again, so startLoading works at most once per instance.
                timeoutTimer.cancel();
                // If a mount message or an error already finished the preload, the timeout reports
                // nothing.
                if (!markFinished()) {
                    return;
                }
                if (callback != null) {
                    logger.err(" predownload finished by timeout. Timeout: " + DOWNLOAD_TIMEOUT + " ms");
                    callback.onDone(" predownload finished by timeout. Timeout: " + DOWNLOAD_TIMEOUT + " ms");
                }
            }
        };
        timeoutTimer.schedule(task, DOWNLOAD_TIMEOUT);
    }


    /**
     * Synchronized because the timer thread and the WebView threads can race here; only the first
     * caller gets true.
     */
    private synchronized boolean markFinished() {
        if (finished) {
            return false;
        }
        finished = true;
        return true;
    }

    private void onPreloadFinished() {
        if (!markFinished()) {
            return;
        }
        long endTime = System.currentTimeMillis();
        long elapsed = endTime - preloadStartTime;
        logger.log("preLoadFinished duration: " + elapsed + " ms", true);
        // Stops the pending timeout, so it cannot fire after success.
        timeoutTimer.cancel();
        if (callback != null) {
            // A null message means done without a timeout, for a mounted page and for a main-frame
            // error alike.
            callback.onDone(null);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        logger.log("shouldInterceptRequest " + request.getUrl().toString());
        // Returning null lets the WebView load every request normally; the method only logs.
        return null;
    }

    @JavascriptInterface
    public void sendJSON(String rawData) {
        logger.log("sendJSON rawData = " + rawData, true);
        processMessageFromWebApp(rawData);
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        logger.log("onPageFinished URL: " + BaseUIUtil.buildLoginsString(url), true);

        super.onPageFinished(view, url);
        // Runs after every page finish, so each navigation gets the bridge function again.
        BaseTwsPlatform.postOnUiThread(() -> injectBridgeScript(view));
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // This fires for any failed resource; only the main page's failure ends the preload, the
        // same way as success.
        logger.err("onReceivedError. Error occured on request URL: " + request.getUrl().toString());
        if (request.isForMainFrame()) {
            onPreloadFinished();
        }
    }

    public void processMessageFromWebApp(String rawData) {
        // Once mounted, later messages are ignored without parsing.
        if (!pageMounted) {
            try {
                JSONObject message = new JSONObject(rawData);
                String action = message.optString("action");
                if (StringUtils.isEqual("web_app_telemetry", action)) {
                    JSONObject d = message.optJSONObject("data");
                    // For example, {"action":"web_app_telemetry","data":{"a":"mounted"}} ends the
                    // preload; any other action or "a" value is ignored.
                    if (d != null && StringUtils.isEqual("mounted", d.optString("a"))) {
                        pageMounted = true;
                        onPreloadFinished();
                    }
                }
            } catch (JSONException ex) {
                // Malformed JSON is only logged, and the preload keeps waiting for another message
                // or the timeout.
                ex.printStackTrace();
                logger.err("processMessageFromWebApp error parse to JSON rawData = " + rawData);
            }
        }
    }

    // Defines sendToNativeApp() in the page; it forwards messages to $app.sendJSON()
    private void injectBridgeScript(WebView view) {
        final String sendToNativeAppJS = "javascript:function sendToNativeApp(data) {" +
                "var str = JSON.stringify(data); " +
                "console.debug('sendToNativeApp data: '+ str); " +
                "$app.sendJSON(str); }";

        List<String> jsList = Collections.singletonList(sendToNativeAppJS);
        JSInjector.injectAll(view, jsList, OptionalValue.empty(), OptionalValue.of(logger));
    }

    public interface PreloadCallback {
        void onDone(String errorMessage);
    }

    private long preloadStartTime;
    private final Timer timeoutTimer = new Timer();
    /**
     * Set only by a mount message; finished changes only inside markFinished.
     */
    private boolean pageMounted;
    private boolean finished;
}
