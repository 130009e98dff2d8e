/*
 * Hosts a web app inside an Android WebView for a WebDrivenHost: it configures the view, installs
 * the JavaScript bridges "$app", "$blobSupport" and "$ws", loads URLs, and routes messages between
 * the page and the native subscription. setupWebView installs the view client, chrome client,
 * bridges and download listener; loadWebViewDataOnUi then moves to the UI thread and
 * loadUrlIfNeeded decides whether to load. When a page finishes, WebAppViewClient calls onReady.
 * onReady injects scripts and either reveals the view at once or waits for the page's own "ready"
 * message, which arrives through sendJSON and is handled by parseReadyMessage. Other page messages
 * go to the subscription, and native replies come back as "$app.receive" calls through
 * sendToWebApp. The shared state is the ready flag, the last main-frame error code and the host
 * reference; destroy nulls the host, so most entry points then do nothing.
 */
package atws.activity.melneno.restapiwebapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import atws.activity.base.BackPressHandler;
import atws.activity.base.IAccountChooserProvider;
import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.login.LanguageManager;
import atws.shared.app.AppFlags;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.AppPlatform;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.ui.component.PrivacyAware;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.MobileTool;
import atws.shared.util.SettingsNavigator;
import atws.shared.util.ThemeUtil;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.ActivityWebHost;
import atws.shared.web.BaseDownloadListener;
import atws.shared.web.DynamicWebAppParams;
import atws.shared.web.InjectingWebChromeClient;
import atws.shared.web.JSInjector;
import atws.shared.web.WebAppPage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import control.ConnectionController;

import app.resources2.ResourceStrings;

import navigation2.AssoAuthenticator;

import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.Base64Codec;
import utils.LogWrapper;
import utils.Logger;
import utils.Logger2;
import utils.OptionalValue;
import utils.StringUtils;
import utils.UrlParams;
import utils.UrlUtil;

import melneno.BaseWebChromeClient;
import melneno.WebAppType;
import melneno.WebAppUrlHolder;

import ws.StompRequest;
import ws.WebSocketConnection;
import ws.services.AggTradeServiceRegistry;
import ws.services.BaseWebSocketService;

/**
 * Acts as the ActivityWebHost handed to InjectingWebChromeClient. It is also the Delegate of its
 * own DownloadFileListener, which calls back onDownloadStarted, isContentEmpty and getActivity.
 */
public class Gen2BaseWebAppProcessor implements ActivityWebHost, BaseDownloadListener.Delegate {
    /**
     * Owner of the WebView and of the loading views. It can be null (destroy clears it), so nearly
     * every method checks it first, and some copy it to a local before use.
     */
    protected WebDrivenHost mcontextProvider;

    protected final text.Logger logger;
    /**
     * Guards the ready work of one page load: onReady uses getAndSet, so only the first call after
     * a reset does anything. reload, reset and resetReady clear the flag again.
     */
    private AtomicBoolean ready = new AtomicBoolean(false);

    /**
     * Error code captured by the first onReady of a load; it is null after a clean load and is
     * passed to the host's onWebappReady.
     */
    private Integer readyStatus;
    /**
     * Error of the main page load. loadUrlIfNeeded clears it before each load, and the view client
     * sets it only when getOriginalUrl is null. While it is non-null, onPageFinished skips the
     * page-loaded notification and onReady skips the script injections.
     */
    private Integer mhttpErrorCode = null;

    /**
     * Bridges keyed by the JavaScript global name they are exposed under. registerBridges fills
     * the map; destroy clears each bridge and then empties the map.
     */
    private final Map<String, WebappBridge> bridges = new ConcurrentHashMap<>();

    /**
     * An http(s) link whose host equals one of these exactly is opened outside the WebView.
     * Subdomains do not match, because the check is plain equality.
     */
    private static final List<String> trustedHosts = List.of("play.google.com");
    /**
     * Static, so it is shared by every processor in the process: ids from getWebAppId never repeat
     * across instances. The first id is "web-rq-0".
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * Created in setupWebView with the subscription of that moment; it stays null until
     * setupWebView runs.
     */
    private DownloadFileListener downloadListener;

    /**
     * Set only when the web app type needs JS injections. resetReady resets its injection state
     * and destroy detaches it.
     */
    protected InjectingWebChromeClient injector;

    public Gen2BaseWebAppProcessor(WebDrivenHost contextProvider) {
        this(contextProvider, null, null);
    }

    /**
     * The logger name carries hashCode so that log lines from separate processor instances can be
     * told apart.
     */
    public Gen2BaseWebAppProcessor(WebDrivenHost contextProvider, Map options, Map params) {
        mcontextProvider = contextProvider;
        logger = new Logger(getProcessorName() + "@" + hashCode());
        logger.log(".new instance");
        // unmodifiableMap returns a read-only view, so later changes the caller makes to its own
        // maps still show through here and in the main bridge.
        sessionOptions = options != null ? Collections.unmodifiableMap(options) : null;
        sessionParams = params != null ? Collections.unmodifiableMap(params) : null;
    }

    private final Map sessionOptions;
    private final Map sessionParams;

    public static Gen2BaseWebAppProcessor createDefault(WebDrivenHost host) {
        return create(host, null, null);
    }

    public static Gen2BaseWebAppProcessor create(WebDrivenHost host, Map sessionOptions, Map sessionParams) {
        return new Gen2BaseWebAppProcessor(host, sessionOptions, sessionParams);
    }

    /**
     * Turns the session options into injection scripts and runs them. onReady calls this only
     * after an error-free load, and only for web app types that need injections.
     */
    protected void injectScripts(WebView webView) {
        List scripts = JSInjector.buildOptionInjections(this, sessionOptions, getLogger());
        JSInjector.injectAll(webView, scripts, OptionalValue.empty(), OptionalValue.of(getLogger()));
    }

    /**
     * Puts the bridges into the shared field and returns that same map. The main bridge gets the
     * session options and params so it can merge them over its own defaults.
     */
    protected Map<String, WebappBridge> registerBridges() {
        Gen2BaseWebappBridge mainBridge = new Gen2BaseWebappBridge();
        mainBridge.setExtraOptions(sessionOptions);
        mainBridge.setExtraParams(sessionParams);
        bridges.put("$app", mainBridge);
        bridges.put("$blobSupport", new BlobSupportWebappBridge());
        bridges.put("$ws", new WebSocketWebappBridge());
        return bridges;
    }

    /**
     * UI-thread target of parseReadyMessage; it forwards the height the page asked for.
     */
    private void applyReadyHeight(Integer h) {
        updateUiOnWebappReady(h);
    }

    /** The web app is ready; fitSize is the height it asks for (null: keep). */
    protected void updateUiOnWebappReady(Integer fitSize) {
        updateUIonWebappReady(fitSize);
    }

    /**
     * A force-reload request swaps in a fresh WebView from the host; otherwise the current one is
     * reused. An empty URL is reported to the host, and nothing is loaded.
     */
    protected void loadWebViewData(WebAppUrlHolder coyRequest) {
        if (null == mcontextProvider) {
            logger.err(".loadWebViewData Webapp is not loaded. context is null");
            return;
        }

        WebView webView;
        if (coyRequest.isForceReload()) {
            webView = mcontextProvider.renewWebView();
        } else {
            webView = mcontextProvider.webView();
        }
        if (null == webView) {
            return;
        }

        String url = coyRequest.getUrl();
        if (!text.StringUtils.isNotEmpty(url)) {
            mcontextProvider.onAttemptToLoadEmptyURL();
            logger.log(".loadWebViewData Web app not loaded, url is null", WebDrivenFragment.DEBUG_WEB_APPS);
            return;
        }

        loadUrlIfNeeded(webView, coyRequest);
    }

    private void injectScript(WebView webView, String script) {
        List scripts = Collections.singletonList(script);
        JSInjector.injectAll(webView, scripts, OptionalValue.empty(), OptionalValue.of(getLogger()));
    }

    /**
     * Wraps already-processed data in the "$app.receive" call and runs it in the page.
     */
    private void injectAppReceive(WebView webView, String processedData) {
        String script = buildReceiveScript(processedData);
        injectScript(webView, script);
    }

    /**
     * Runs on the UI thread because WebView calls must happen there. With no host, nothing happens
     * and nothing is logged; with no activity, an error is logged.
     */
    public void loadWebViewDataOnUi(final WebAppUrlHolder coyRequest) {
        if (null != mcontextProvider) {
            Activity activity = mcontextProvider.activity();
            if (activity != null) {
                activity.runOnUiThread(() -> loadWebViewData(coyRequest));
            } else {
                logger.err(".loadWebViewData Webapp is not loaded. Activity is null");
            }
        }
    }

    /**
     * Loads only when needed. Because && binds tighter than ||, the load happens when the web app
     * type talks to the server and the subscription is not connected, or when the request forces a
     * reload, or when the requested URL differs from the stripped current URL, or when the page is
     * not yet ready. Example: same URL, ready, no force, and a non-server type means no reload.
     */
    protected void loadUrlIfNeeded(WebView webView, WebAppUrlHolder coyRequest) {
        if (null == mcontextProvider) {
            return;
        }
        String loadedUrl = webView.getUrl();
        if (text.StringUtils.isNotEmpty(loadedUrl)) {
            loadedUrl = Logger2.stripUrl(loadedUrl, getLogger());
        }
        String requestedUrl = coyRequest.getUrl();
        if (mcontextProvider.webappType().iServerInteraction() && !mcontextProvider.subscription().isWebAppConnected()
                || coyRequest.isForceReload() || !text.StringUtils.areEqual(loadedUrl, requestedUrl) || !isReady()) {
            // Cookies are written before loadUrl so that the very first request of the page
            // already carries them.
            WebHtmlUtil.setWebCookies(requestedUrl, webView.getContext());

            String normalizedUrl = normalizeUrl(requestedUrl);

            // Clears the error of the previous page so it cannot make the new load look failed.
            mhttpErrorCode = null;
            // GuardedWebView gets the normalized URL as well, next to the raw one it loads.
            if (webView instanceof GuardedWebView) {
                ((GuardedWebView) webView).loadUrl(requestedUrl, normalizedUrl);
            } else {
                webView.loadUrl(requestedUrl);
            }
            logger.log(".loadWebViewData Web app loaded. URL = " + normalizedUrl, WebDrivenFragment.DEBUG_WEB_APPS);
        }
    }

    public text.Logger getLogger() {
        return logger;
    }

    /** Loads the page of the web view again (on the UI thread); nothing without a web view. */
    public void reload() {
        // Reads the host into a local once, so that a destroy running at the same moment cannot
        // null it between the checks.
        WebDrivenHost host = mcontextProvider;
        WebView webView = host != null ? host.webView() : null;
        Activity activity = host != null ? host.activity() : null;
        if (webView != null && activity != null) {
            // The flag is cleared before reloading, so the next page finish runs the ready work
            // again.
            ready.set(false);
            activity.runOnUiThread(webView::reload);
        }
    }

    /** The page loaded in the web view, or null before one is. */
    public WebAppPage currentPage() {
        WebView webView = mcontextProvider != null ? mcontextProvider.webView() : null;
        String url = webView != null ? webView.getUrl() : null;
        return url != null ? new WebAppPage(url) : null;
    }

    protected String getProcessorName() {
        return "Gen2BaseWebAppProcessor";
    }

    /**
     * Idempotent per load: a second call after the flag is set returns at once. When the web app
     * type shows itself on its ready message, the UI is not updated here; the page's "ready"
     * message does it later through parseReadyMessage. Otherwise the view is revealed without a
     * height change (null). With no host, the update call only logs.
     */
    protected void onReady(Integer httpErrorCode) {
        if (ready.getAndSet(true)) {
            return;
        }
        readyStatus = httpErrorCode;
        if (null != mcontextProvider) {
            WebView wv = mcontextProvider.webView();
            WebAppType webAppType = mcontextProvider.webappType();
            boolean showWebApp = webAppType.showOnReadyMessage();
            if (httpErrorCode == null && wv != null && webAppType.needJSInjections()) {
                injectScripts(wv);
            }

            if (showWebApp) { // the web app makes itself visible with its ready message
                return;
            }
        }

        updateUiOnWebappReady(null);
    }

    /**
     * onPageStarted calls this, so every new page start re-arms onReady and the injector.
     */
    public void reset() {
        resetReady();
    }

    protected boolean isReady() {
        return ready.get();
    }

    /**
     * The data is inserted as is, so it must already be a valid JavaScript expression. Example:
     * {"a":1} becomes javascript:$app.receive({"a":1}).
     */
    protected String buildReceiveScript(String processedData) {
        return "javascript:$app.receive(" + processedData + ")";
    }

    /**
     * Each bridge becomes a JavaScript global named after its map key, for example "$ws".
     */
    protected void addJavascriptInterfaces(WebView webView) {
        Map<String, WebappBridge> toRegister = registerBridges();
        for (String bridgeName : toRegister.keySet()) {
            WebappBridge bridge = toRegister.get(bridgeName);
            webView.addJavascriptInterface(bridge, bridgeName);
        }
    }

    /**
     * Besides clearing the ready flag, this resets the injector so that its scripts can be
     * injected again into the next page.
     */
    private void resetReady() {
        ready.set(false);
        InjectingWebChromeClient currentInjector = injector;
        if (currentInjector != null) {
            currentInjector.resetInjectionState();
        }
    }

    /**
     * Hands any downloads the listener has queued to its processing.
     */
    public void flushPending() {
        if (null != mcontextProvider) {
            downloadListener.processPendingDownloads();
        }
    }

    /**
     * Counterpart of the bridge's nativeHttpRequest: the JSON is passed to the page function
     * nativeHttpResponse on the UI thread. The response is dropped when the JSON is null or when
     * the activity or the WebView is missing.
     */
    public void sendHttpResponse(String respJson) {
        if (null != respJson && null != mcontextProvider) {
            final String script = "javascript:nativeHttpResponse(" + respJson + ")";
            Activity activity = mcontextProvider.activity();
            WebView webView = mcontextProvider.webView();
            if (null != activity && null != webView) {
                activity.runOnUiThread(() -> injectScript(webView, script));
            }
        }
    }

    /**
     * Delivers page data to the subscription as it arrived; with no subscription, the message is
     * logged as failed and dropped.
     */
    public void sendToNativeApp(String rawData) {
        if (mcontextProvider == null) {
            return;
        }

        WebDrivenSubscription subscription = mcontextProvider.subscription();
        if (subscription != null) {
            subscription.onWebAppMessage(rawData);
        } else {
            logger.err(".sendToNativeApp failed due null subscription");
        }
    }

    /**
     * Logging is masked through formatForLog and happens only with extended logging. The script
     * itself runs on the UI thread.
     */
    public void sendToWebApp(String processedData) {
        // Without a context provider the message is ignored
        if (mcontextProvider == null) {
            return;
        }

        if (processedData != null) {
            if (ConnectionController.isExtLogEnabled()) {
                logger.log(".sendToWebApp processedData: " + formatForLog(processedData), true);
            }
            Activity activity = mcontextProvider.activity();
            WebView webView = mcontextProvider.webView();
            if (null != activity && null != webView) {
                activity.runOnUiThread(() -> injectAppReceive(webView, processedData));
            }
        }
    }

    /**
     * The container may stay hidden until the web app is loaded, depending on the type. The
     * download listener captures the current subscription here, so a later change of subscription
     * does not reach it.
     */
    public void setupWebView(WebView webView) {
        if (mcontextProvider == null) {
            return;
        }

        boolean show = !mcontextProvider.webappType().hideContainerBeforeWebappLoaded();
        BaseUIUtil.setVisibleOrGone(mcontextProvider.contentView(), show);
        configureSettings(webView);
        WebViewClient client = createWebViewClient();
        webView.setWebViewClient(client);
        webView.setWebChromeClient(createWebChromeClient());
        webView.setVerticalScrollBarEnabled(mcontextProvider.isWebViewVScrollVisible());
        webView.setHorizontalScrollBarEnabled(mcontextProvider.isWebViewHScrollVisible());
        addJavascriptInterfaces(webView);
        downloadListener = createDownloadListener(mcontextProvider.subscription());
        webView.setDownloadListener(downloadListener);
        applyWebViewAppearance(webView);
    }

    /**
     * JavaScript and DOM storage are required for the bridges and for the web app itself. The
     * default font is 16 scaled by the width ratio (ratio 1.5 gives 24). Text zoom is fixed at
     * 100% so the system font scale is not applied a second time.
     */
    protected void configureSettings(WebView webView) {
        // Set webview params
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        //For screen scaling with different dpi
        settings.setDefaultFontSize(Math.round(16 * BaseUIUtil.getScaledWidthRatio()));
        settings.setTextZoom(100);
        if (mcontextProvider != null) {
            if (mcontextProvider.isWebViewZoomAllowed()) {
                enableZoom(settings);
            }
            settings.setSupportMultipleWindows(mcontextProvider.allowToOpenNewWindow());
            settings.setMediaPlaybackRequiresUserGesture(mcontextProvider.isWebViewMediaPlaybackRequiresUserGesture());
            WebHtmlUtil.allowFileAccess(webView);
        }
    }

    /**
     * Allows pinch zoom while keeping the on-screen zoom buttons hidden.
     */
    protected void enableZoom(WebSettings webSettings) {
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
    }

    /**
     * Shows the spinner only before the page is ready, so it cannot reappear over an already shown
     * web app.
     */
    public void showLoading() {
        if (mcontextProvider != null && !ready.get()) {
            BaseUIUtil.setVisibleOrGone(mcontextProvider.loadingSign(), true);
        }
    }

    @Override
    public Integer getErrorCode() {
        return mhttpErrorCode;
    }

    /**
     * The argument is used as a height in pixels, converted with a default of 0. Only positive
     * values are applied, and only when the host supports height instructions: a ready message
     * with height "300px" sets the layout height to 300. The host is told readyStatus, not this
     * argument.
     */
    protected void updateUIonWebappReady(Integer httpErrorCode) {
        if (null == mcontextProvider) {
            getLogger().log(".updateUIonWebappReady UI can't be updated. Context provider is null");
            return;
        }

        WebView webView = mcontextProvider.webView();
        if (null != webView) {
            int height = Logger2.toInt(httpErrorCode, 0);
            ViewGroup.LayoutParams lp = webView.getLayoutParams();
            if (height > 0 && mcontextProvider.supportsWebappHeightInstruction()) {
                lp.height = height;
                webView.setLayoutParams(lp);
            }
            BaseUIUtil.setVisibleOrGone(mcontextProvider.webView(), true);
        }

        //Hide loading label if it's visible
        BaseUIUtil.setVisibleOrGone(mcontextProvider.loadingSign(), false);
        //Hide the text label if needed
        BaseUIUtil.setVisibleOrGone(mcontextProvider.loadingText(), false);
        //Hide the progress spinner if needed
        if (mcontextProvider.loadingProgressBar() != null) {
            BaseUIUtil.setVisibleOrGone(mcontextProvider.loadingProgressBar(), false);
        }
        mcontextProvider.onWebappReady(webView != null ? webView.getUrl() : null, readyStatus);

        WebAppType webType = mcontextProvider.webappType();
        boolean supportsAccountChooser = webType.supportAccountChooser();
        // The account chooser is shown only when the web app type supports it and the host
        // implements IAccountChooserProvider.
        if (supportsAccountChooser && (mcontextProvider instanceof IAccountChooserProvider)) {
            IAccountChooserProvider provider = (IAccountChooserProvider) mcontextProvider;
            provider.showAccountChooserInGUI(true);
        }
    }

    /**
     * Swaps the web view for the loading sign and shows the downloading text, if the host has a
     * text view.
     */
    @Override
    public void onDownloadStarted() {
        if (mcontextProvider != null) {
            BaseUIUtil.setVisibleOrGone(mcontextProvider.loadingSign(), true);
            BaseUIUtil.setVisibleOrGone(mcontextProvider.webView(), false);
            TextView txt = mcontextProvider.loadingText();
            if (null != txt) {
                txt.setText(ResourceStrings.getString(R.string.DOWNLOADING_FILE));
                BaseUIUtil.setVisibleOrGone(txt, true);
            }
        }
    }

    /**
     * DownloadFileListener uses this to drop its notification title when the host has no content.
     */
    @Override
    public boolean isContentEmpty() {
        return mcontextProvider != null && mcontextProvider.contentIsEmpty();
    }

    @Override
    public Activity getActivity() {
        return mcontextProvider != null ? mcontextProvider.activity() : null;
    }

    /**
     * Replaces the host; destroy sets it to null directly, without going through here.
     */
    public void setContextProvider(WebDrivenHost contextProvider) {
        mcontextProvider = contextProvider;
        logger.log(".contextProvider: " + contextProvider);
    }

    protected DownloadFileListener createDownloadListener(WebDrivenSubscription subscription) {
        return new DownloadFileListener(this, logger, subscription);
    }

    /**
     * The injecting client is stored in the injector field so that resetReady and destroy can
     * reach it. Other web app types, or a missing host, get a plain BaseWebChromeClient.
     */
    public WebChromeClient createWebChromeClient() {
        if (null == mcontextProvider) {
            getLogger().err(".createWebChromeClient context provider missed. Using BaseWebChromeClient");
            return new BaseWebChromeClient();
        }

        WebAppType webType = mcontextProvider.webappType();
        if (webType.needJSInjections()) {
            injector = new InjectingWebChromeClient(this);
            return injector;
        }

        return new BaseWebChromeClient();
    }

    protected WebViewClient createWebViewClient() {
        return new WebAppViewClient();
    }

    /**
     * Uses the host without a null check; setupWebView calls this only after its own host check.
     */
    protected void applyWebViewAppearance(WebView webView) {
        webView.setBackgroundColor(mcontextProvider.webViewBackgroundColor());
        webView.setOverScrollMode(mcontextProvider.webViewOverscrollMode());
    }

    /**
     * Order: bridges are cleared first, which removes the WebSocket state listeners. Then the host
     * is nulled so that late callbacks see no host, and finally the injector is detached.
     */
    public void destroy() {
        getLogger().log(".destroy");
        // clean up all bridges
        bridges.forEach((s, bridge) -> destroyBridge(s, bridge));
        bridges.clear();
        mcontextProvider = null;
        InjectingWebChromeClient currentInjector = injector;
        if (currentInjector != null) {
            currentInjector.detach();
        }
    }

    /**
     * Clears one bridge; destroy calls this for every entry before emptying the map.
     */
    protected static void destroyBridge(String s, WebappBridge bridge) {
        bridge.clear();
    }

    /**
     * Base of every exposed bridge; clear does nothing by default and is overridden where a bridge
     * holds listeners.
     */
    protected abstract static class WebappBridge {
        public void clear() {
        }
    }

    /**
     * Exposed as "$app". getOptions and getParams are not annotated, so the page reads them as
     * JSON through requestedOption and requestedParam.
     */
    protected class Gen2BaseWebappBridge extends WebappBridge {
        /**
         * Set by the first handleURLOpen and cleared 350 ms after openUrl starts the login, so
         * repeated taps within that window are ignored.
         */
        public final AtomicBoolean handlingUrl = new AtomicBoolean();

        /**
         * Session options are added after the defaults, so a session entry with the same key
         * overrides the built value.
         */
        public Map getOptions() {
            Map result = buildOptions();
            if (!text.StringUtils.isNullOrEmpty(extraOptions)) {
                result.putAll(extraOptions);
            }
            return result;
        }

        public Map getParams() {
            Map result = buildParams();
            if (!text.StringUtils.isNullOrEmpty(extraParams)) {
                result.putAll(extraParams);
            }
            return result;
        }

        private Map extraOptions;

        public void setExtraOptions(Map options) {
            extraOptions = options;
        }

        private Map extraParams;

        public void setExtraParams(Map params) {
            extraParams = params;
        }

        /**
         * Builds language_country from the app locale, for example "en_US"; with an empty country
         * only the language is returned, for example "fr".
         */
        public String getLanguageTag() {
            Locale locale = LanguageManager.getAppLocale();
            String language = locale.getLanguage();
            String country = locale.getCountry();
            // Hebrew is always reported as "he"
            if (LanguageManager.isHebrewLocale()) {
                language = "he";
            }
            return text.StringUtils.isNotEmpty(country) ? language + "_" + country : language;
        }

        /**
         * JavascriptInterface methods run on a WebView background thread, so the login is moved to
         * the UI thread or the platform.
         */
        @JavascriptInterface
        public void handleURLOpen(final String url) {
            if (!handlingUrl.getAndSet(true)) {
                BaseUIUtil.runOnUiThreadOrPlatform(() -> openUrl(url));
            }
        }

        private void resetHandling() {
            handlingUrl.set(false);
        }

        private void openUrl(String url) {
            BaseClient.getInstance().startLogin(url);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::resetHandling, 350);
        }

        /**
         * With a host, the options get the activity's dynamic params, privacyMode (true only if
         * the subscription supports it and the activity is PrivacyAware) and, for SSO hosts with
         * valid params, the userid and a header map. Without a host, the dynamic params come from
         * the application context. Invalid SSO params only log an error, and the user id and
         * headers are left out.
         */
        public Map buildOptions() {
            Map options = new HashMap();
            options.put("englishNumbers", true);
            options.put("platform", "android");
            options.put("fontSize", BaseUIUtil.getScaledWidthRatio());
            options.put("language", getLanguageTag());
            if (mcontextProvider != null) {
                WebDrivenSubscription subscription = mcontextProvider.subscription();
                Activity webDrivenActivity = mcontextProvider.activity();
                options.putAll(DynamicWebAppParams.asNameValueMap(mcontextProvider.activity()));
                options.put("privacyMode", subscription != null && subscription.isPrivacyModeSupported() && webDrivenActivity instanceof PrivacyAware ? ((PrivacyAware) webDrivenActivity).privacyMode() : false);
                if (mcontextProvider.handlesSSO()) {
                    RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType = RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2;
                    RestWebAppSsoParamsMgr.SsoParams ssoParams = RestWebAppSsoParamsMgr.getSsoParams(ssoType);
                    if (ssoParams.isValid()) {
                        options.put("userid", ssoParams.getUserId());
                        Map headers = new HashMap();
                        headers.put("X-XYZAB", ssoParams.getAuthToken());
                        headers.put("X-USERID", ssoParams.getUserId());
                        // The user-name header is added only when a user name is known.
                        if (text.StringUtils.isNotEmpty(UrlParams.getUserName())) {
                            headers.put("X-USERNAME", UrlParams.getUserName());
                        }
                        headers.put("X-SERVICE", ssoType.service);
                        options.put("header", headers);
                    } else {
                        logger.err(".SSOGen2WebappBridge.mandatoryOptionsMap can't add option userid due ssoResponseParamsHolder is invalid");
                    }
                }
            } else {
                options.putAll(DynamicWebAppParams.asNameValueMap(TwsApp.instance().getApplicationContext()));
            }

            return options;
        }

        /**
         * Only carries the extLogs flag when extended logs are on, so by default the map is empty.
         */
        protected Map buildParams() {
            Map params = new HashMap();
            if (AppFlags.extLogsEnabled()) {
                params.put("extLogs", true);
            }
            return params;
        }

        /**
         * Forwards the page's HTTP request JSON to the subscription; the answer is expected back
         * through sendHttpResponse.
         */
        @JavascriptInterface
        public void nativeHttpRequest(String jsonReq) {
            if (null != jsonReq && null != mcontextProvider) {
                WebDrivenSubscription subscription = mcontextProvider.subscription();
                if (subscription != null) {
                    subscription.onNativeHttpRequest(jsonReq);
                } else {
                    logger.err(".Gen2BaseWebappBridge.nativeHttpRequest failed due null subscription");
                }
            }
        }

        /**
         * Final, so subclasses change the content through buildOptions or the session options. The
         * result is a JSON string because a bridge hands strings, not maps, to the page.
         */
        @JavascriptInterface
        public final String requestedOption() {
            Map options = getOptions();
            String result = JSInjector.mapToJson(options, getLogger()).toString();
            if (getLogger().logAll()) {
                getLogger().log(".Gen2BaseWebappBridge.requestedOption data = " + formatForLog(result));
            }
            return result;
        }

        @JavascriptInterface
        public final String requestedParam() {
            Map params = getParams();
            String result = JSInjector.mapToJson(params, getLogger()).toString();
            if (getLogger().logAll()) {
                getLogger().log(".Gen2BaseWebappBridge.requestedParam data = " + formatForLog(result));
            }
            return result;
        }

        /**
         * An empty payload goes straight to the native side. A "ready" action is consumed by
         * parseReadyMessage. Anything else, including text that is not JSON (parseReadyMessage
         * returns false then), is forwarded through sendToNativeApp.
         */
        @JavascriptInterface
        public void sendJSON(String rawData) {
            if (ConnectionController.isExtLogEnabled()) {
                logger.log(".Gen2BaseWebappBridge.sendJSON rawData: " + (text.StringUtils.isNotEmpty(rawData) ? formatForLog(rawData) : "empty string"), WebDrivenFragment.DEBUG_WEB_APPS);
            }

            if (!text.StringUtils.isNotEmpty(rawData) || !parseReadyMessage(rawData)) {
                Gen2BaseWebAppProcessor.this.sendToNativeApp(rawData);
            }
        }
    }

    public class WebAppViewClient extends WebViewClient {

        /**
         * Page events are processed only while a host exists, its subscription exists and the
         * subscription is active.
         */
        private boolean isProcessingAllowed() {
            if (null == mcontextProvider) {
                getLogger().warning(".processingAllowed Context provider missed");
                return false;
            }

            BaseSubscription subscription = mcontextProvider.subscription();
            if (null == subscription) {
                getLogger().warning(".processingAllowed Context subscription missed");
                return false;
            }

            return subscription.isActive();
        }

        /**
         * A null original URL is taken as a failure of the main page rather than a sub-resource,
         * so the status code, for example 404, is recorded.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if (view.getOriginalUrl() == null) {
                //main resource loading actually failed
                mhttpErrorCode = errorResponse.getStatusCode();
            }
        }

        /**
         * The same field also receives WebView's own error constants, which are negative and
         * distinct from HTTP status codes.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (view.getOriginalUrl() == null) {
                //main resource loading actually failed
                mhttpErrorCode = error.getErrorCode();
            }
        }

        /**
         * A null from overrideUrlLoading means no decision was made, so WebView's default handling
         * applies.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Boolean result = overrideUrlLoading(view, request.getUrl());
            if (result == null) {
                return super.shouldOverrideUrlLoading(view, request);
            }
            return result;
        }

        /**
         * Overridable, so subclasses can widen the set of hosts opened externally.
         */
        protected List<String> getTrustedHosts() {
            return trustedHosts;
        }

        /**
         * Default host info has null hosts and title; subclasses can return their own for
         * openMobileTool.
         */
        protected MobileTool.HostInfo getHostInfo() {
            return emptyProvider;
        }

        private final MobileTool.HostInfo emptyProvider = new MobileTool.HostInfo() {
            @Override
            public List getHosts() {
                return null;
            }

            @Override
            public String getTitle() {
                return null;
            }
        };

        /**
         * Exact, case-sensitive comparison with the URI's host.
         */
        private static boolean hostMatches(Uri url, String h) {
            return h.equals(url.getHost());
        }

        /**
         * intercept redirects while the page is loading
         */
        private Boolean overrideUrlLoading(final WebView webView, Uri url) {
            if (null == mcontextProvider) {
                return false;
            }

            Activity activity = mcontextProvider.activity();
            if (null != activity) {
                String rawUrl = url.toString();
                // Without an SSO token or a live connection, the link is rebuilt as a login URL
                // and login starts; otherwise the authenticator opens the SSO link directly.
                if (UrlUtil.isSsoScheme(url.getScheme())) {
                    //Handle SSO.login
                    if (!text.StringUtils.isNotEmpty(BaseClient.getInstance().getSsoToken()) || !ConnectionController.instance().isConnected()) {
                        String ssoLink = "https://login.example/sso/Login?" + rawUrl.substring(6);
                        return BaseClient.getInstance().startLoginWithFlag(ssoLink, true);
                    }
                    return AssoAuthenticator.openSsoLink(activity, rawUrl);
                }

                // A null result from openMobileTool is treated as the link having been consumed,
                // so the WebView does not load it.
                if (SettingsNavigator.openMobileTool(activity, url, getHostInfo()) == null) {
                    return true;
                }
                String scheme = url.getScheme();
                // Blob URLs must load in the WebView, since only the page can read them.
                if (UrlUtil.isBlobScheme(scheme)) {
                    return false;
                }
                // Untrusted hosts stay in the WebView, with cookies set first. A trusted host, for
                // example play.google.com, opens externally, and after success the web app
                // activity is finished. If opening throws, execution falls through to the checks
                // below.
                if (UrlUtil.isHttpScheme(scheme) || UrlUtil.isHttpsScheme(scheme)) {
                    if (!getTrustedHosts().stream().anyMatch(host -> hostMatches(url, host))) {
                        WebHtmlUtil.setWebCookies(rawUrl, webView.getContext());
                        return false;
                    }
                    //trusted hosts are opened externally
                    try {
                        boolean isSuccess = BaseUIUtil.openUrlExternally(activity, url, getLogger());
                        if (isSuccess) {
                            if (activity instanceof BackPressHandler) {
                                ((BackPressHandler) activity).finishWebAppActivity();
                            } else {
                                activity.finish();
                            }
                        }
                        return isSuccess;
                    } catch (Throwable t) {
                        getLogger().err(String.format("failed to open \"%s\" externally", url), t);
                    }
                }
                // Web-app URIs are kept in the WebView instead of being sent to another app.
                if (AppPlatform.instance().isWebAppUri(url)) {
                    getLogger().err(String.format("Gen2BaseWebAppProcessor '%s' can't be opened externally", url));
                    return false;
                }
                if (getLogger().extLogEnabled()) {
                    String correctedUrl = mcontextProvider.webAppProcessor().normalizeUrl(rawUrl);
                    getLogger().log(".WebViewClient.overrideUrlLoading: request " + correctedUrl + " overridden");
                }
                // Remaining schemes go to an external app; on failure, null hands the decision
                // back to WebView.
                try {
                    return BaseUIUtil.openUrlExternally(activity, url, getLogger());
                } catch (Throwable t) {
                    getLogger().err(String.format("failed to open \"%s\" externally", url), t);
                    return null;
                }
            }
            getLogger().err(".WebViewClient.shouldOverrideUrlLoading: can't get activity to start dialer");
            return null;
        }

        /**
         * Resetting here clears the ready flag, so the matching onPageFinished runs onReady again.
         * The error code is not cleared here; only loadUrlIfNeeded clears it.
         */
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            String normalizedUrl = normalizeUrl(url);
            String m = new StringBuilder()
                    .append(".onPageStarted URL: ")
                    .append(normalizedUrl)
                    .append(mhttpErrorCode != null ? " with HTTP error: " + mhttpErrorCode : "")
                    .toString();
            getLogger().log(m);

            if (isProcessingAllowed()) {
                reset();
            }
            super.onPageStarted(webView, url, favicon);
        }

        /**
         * On success, a handshake is sent first if the web app type talks to the server and the
         * subscription is not yet subscribed; then the stripped URL is reported. On failure in a
         * dark theme, white body text is injected after 100 ms so the error page stays readable.
         * onReady runs in both cases with the current error code.
         */
        @Override
        public void onPageFinished(WebView webView, String url) {
            String normalizedUrl = normalizeUrl(url);
            String m = new StringBuilder()
                    .append(".onPageFinished URL: ")
                    .append(normalizedUrl)
                    .append(mhttpErrorCode != null ? " with HTTP error: " + mhttpErrorCode : "")
                    .toString();
            getLogger().log(m);

            super.onPageFinished(webView, url);
            if (isProcessingAllowed()) {
                if (mhttpErrorCode == null) {
                    if (mcontextProvider != null) {
                        WebDrivenSubscription subscription = mcontextProvider.subscription();
                        if (subscription != null) {
                            if (mcontextProvider.webappType().iServerInteraction() && !subscription.isSubscribed()) {
                                mcontextProvider.sendHandshakeIfNeeded();
                            }

                            String correctedUrl = Logger2.stripUrl(url, getLogger());
                            subscription.onPageLoaded(correctedUrl);
                        }
                    }
                } else {
                    if (webView != null && ThemeUtil.isDarkTheme(webView.getContext())) {
                        BaseTwsPlatform.runDelayed(() -> {
                            injectScript(webView, "document.body.style.color = \"white\"");
                        }, 100L);
                    }
                }

                onReady(mhttpErrorCode);
            }
        }
    }

    /**
     * Exposed as "$ws"; keeps one service per target name and one shared state listener, so that
     * clear can remove the exact instance it added.
     */
    public class WebSocketWebappBridge extends WebappBridge {
        private final LogWrapper wsLog = new LogWrapper(getLogger(), "WebSocketWebappBridge");
        private final Map<String, BaseWebSocketService> services = new ConcurrentHashMap<>();
        private final BaseWebSocketService.StateListener stateListener;

        public WebSocketWebappBridge() {
            // A single listener instance is created here so that addStateListener and
            // removeStateListener get the same object.
            stateListener = (service, state) -> onStateChanged(service, state);
        }

        /**
         * Removes this bridge's listener from every known service, then forgets the services; the
         * services themselves are left running.
         */
        @Override
        public void clear() {
            services.forEach((String key, BaseWebSocketService service) -> removeListener(key, service));
            services.clear();
        }

        private void removeListener(String key, BaseWebSocketService service) {
            service.removeStateListener(stateListener);
        }

        /**
         * CONNECTED and DISCONNECTED or ERROR are reported to the page; other states are ignored.
         */
        private void onStateChanged(BaseWebSocketService service, WebSocketConnection.State state) {
            String target = service.getServiceName();
            switch (state) {
                case CONNECTED:
                    notifyConnected(target);
                    break;
                case DISCONNECTED:
                case ERROR:
                    notifyDisconnected(target);
                    break;
                default:
                    break;
            }
        }

        /**
         * Registers the service, then acts on its current state: if already connected, the page is
         * told at once; if disconnected or in error, connecting starts and the page hears about it
         * through the listener. Other states simply wait for the listener.
         */
        @JavascriptInterface
        public void connect(String target) {
            if (text.StringUtils.isNotEmpty(target)) {
                BaseWebSocketService service = AggTradeServiceRegistry.getOrCreateService(target);
                registerService(service);
                switch (service.getState()) {
                    case CONNECTED:
                        notifyConnected(target);
                        break;
                    case DISCONNECTED:
                    case ERROR:
                        service.startConnectingToService();
                        break;
                    default:
                        break;
                }
            } else {
                getLogger().err(".WebSocketWebappBridge.connect: target is empty or null");
            }
        }

        private void notifyConnected(String target) {
            // quote escapes the name into a JS string literal: target abc gives
            // $ws.connected("abc").
            runScript(String.format("$ws.connected(%s)", JSONObject.quote(target)));
        }

        private void notifyDisconnected(String target) {
            runScript(String.format("$ws.disconnected(%s)", JSONObject.quote(target)));
        }

        /**
         * Does nothing without a host or a WebView; the injections log through the bridge's own
         * wrapper.
         */
        private void runScript(final String script) {
            if (mcontextProvider != null) {
                WebView webView = mcontextProvider.webView();
                if (null != webView) {
                    List scripts = List.of(script);
                    JSInjector.injectAll(webView, scripts, OptionalValue.empty(), OptionalValue.of(wsLog));
                }
            }
        }

        /**
         * Unlike the target, the data is not quoted, so it must already be JSON text.
         */
        private void dispatchReceive(String target, String data) {
            runScript(String.format("$ws.receive(%s, %s)", JSONObject.quote(target), data));
        }

        /**
         * The containsKey check makes sure the listener is added only once per service name.
         */
        private void registerService(BaseWebSocketService service) {
            String target = service.getServiceName();
            if (!services.containsKey(target)) {
                service.addStateListener(stateListener);
                services.putIfAbsent(target, service);
            }
        }

        /**
         * Hands out process-wide ids such as "web-rq-0", then "web-rq-1".
         */
        @JavascriptInterface
        public String getWebAppId() {
            return "web-rq-" + requestCounter.getAndIncrement();
        }

        /**
         * A request that cannot be parsed is logged and dropped. An unknown target is created and
         * registered first. Each send gets its own command, which passes response bodies to
         * "$ws.receive" and ignores errors.
         */
        @JavascriptInterface
        public void send(String requestStr) {
            StompRequest.SendRequest request = StompRequest.SendRequest.parse(requestStr, wsLog);
            if (request == null) {
                wsLog.err(".send: request was not parsed successfully");
            } else {
                String target = request.getTarget();
                BaseWebSocketService service = services.get(target);
                if (service == null) {
                    service = AggTradeServiceRegistry.getOrCreateService(target);
                    registerService(service);
                }
                Gen2BaseWebAppProcessor.WebSocketWebappBridge.WebAppWsCommand command = new Gen2BaseWebAppProcessor.WebSocketWebappBridge.WebAppWsCommand(wsLog);
                service.sendMessage(request, command);
            }
        }

        /**
         * Turns each body received for a request into a "$ws.receive" call in the page.
         */
        class WebAppWsCommand extends BaseWebSocketService.RequestCommand {
            WebAppWsCommand(LogWrapper logger) {
                super(logger, "WsWebAppCommand");
            }

            @Override
            public boolean onBody(String target, String data, String raw) {
                dispatchReceive(target, data);
                return true;
            }

            @Override
            public void onError(String target, String msg) {
                //simple ignore
            }
        }
    }

    /**
     * Exposed as "$blobSupport"; writes a base64 data URL passed in by the page into the public
     * Downloads folder and then offers it to a viewer app.
     */
    public class BlobSupportWebappBridge extends WebappBridge {
        @JavascriptInterface
        public void saveBlobData(String dataUrl, String filename) {
            WebDrivenHost savedContextProvider = mcontextProvider;
            if (savedContextProvider != null) {
                // The MIME type is the text between the first ':' and the first ';', for example
                // "application/pdf" from "data:application/pdf;base64,...". If that is empty, it
                // is guessed from the filename, and then taken from the host's expected type.
                String mimeType = dataUrl.substring(dataUrl.indexOf(":") + 1, dataUrl.indexOf(";"));
                if (text.StringUtils.isEmpty(mimeType)) {
                    mimeType = BaseUIUtil.getMimeTypeFromUrl(filename);
                }
                if (text.StringUtils.isEmpty(mimeType)) {
                    mimeType = savedContextProvider.expectedMimeTypeForDownload();
                }

                // Everything after the first comma is treated as the base64 payload and decoded to
                // bytes.
                byte[] base64Data = (dataUrl.substring(dataUrl.indexOf(",") + 1)).getBytes();
                byte[] binaryData = Base64Codec.decode(new String(base64Data));

                File downloadsDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS);
                // The filename comes from the page, so names that resolve outside Downloads, such
                // as "../x", are refused.
                File outputFile = new File(downloadsDir + "/" + filename);
                if (!isInsideFolder(downloadsDir, outputFile)) {
                    getLogger().err("BlobSupportWebappBridge.saveBlobData can't save file " + outputFile);
                    return;
                }
                // False overwrites any existing file of the same name instead of appending to it.
                boolean append = false;
                try (FileOutputStream os = new FileOutputStream(outputFile, append)) {
                    os.write(binaryData);
                    os.flush();
                    Activity activity = savedContextProvider.activity();
                    // A FileProvider URI with a read grant lets another app open the file without
                    // direct file access.
                    Uri uri = FileProvider.getUriForFile(activity, "atws.fileprovider", outputFile);
                    BaseUIUtil.openUrlExternallyIfPossible(activity, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION, mimeType, getLogger());
                } catch (Exception e) {
                    getLogger().err("BlobSupportWebappBridge.saveBlobData can't save file " + outputFile);
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing. The trailing separator stops
     * "/Download2/a" from matching the base "/Download". An IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Masks the user name inside log text.
     */
    private static String formatForLog(String templateStr) {
        return StringUtils.hideValue(templateStr, UrlParams.getUserName());
    }

    public BaseDownloadListener getDownloadListener() {
        return downloadListener;
    }

    /**
     * Reformat URL
     */
    public String normalizeUrl(String url) {
        return BaseUIUtil.normalizeUrl(url);
    }

    /**
     * Returns true for any "ready" action, even when the height is bad or the activity is gone, so
     * that message never reaches the subscription. Input that is not JSON logs an error and
     * returns false.
     */
    private boolean parseReadyMessage(String messageText) {
        try {
            JSONObject jsonObject = new JSONObject(messageText);
            String action = jsonObject.optString("action");
            if ("ready".equals(action)) {
                JSONObject data = jsonObject.optJSONObject("data");
                Integer next = null;
                if (data != null) {
                    String str2parse = data.optString("height");
                    if (text.StringUtils.isNotEmpty(str2parse)) {
                        // "px" values are taken as they are, "dp" values are converted to pixels
                        try {
                            // "250px" gives 250, "100dp" goes through dpToPx(100), and a bare
                            // "250" gives 250. Text such as "abc" logs an error and leaves the
                            // height null, so the view keeps its height.
                            if (str2parse.endsWith("px")) {
                                str2parse = str2parse.substring(0, str2parse.length() - 2);
                            } else if (str2parse.endsWith("dp")) {
                                str2parse = str2parse.substring(0, str2parse.length() - 2);
                                next = BaseUIUtil.dpToPx(Integer.parseInt(str2parse));
                            }
                            if (next == null) {
                                next = Integer.parseInt(str2parse);
                            }
                        } catch (NumberFormatException ex) {
                            getLogger().err(".handleSpecificWebappMessages can't parse string: '" + str2parse + "' as integer");
                        }
                    }
                }
                WebDrivenHost contextProvider = mcontextProvider;
                Activity homeActivity = contextProvider != null ? contextProvider.activity() : null;
                if (null != homeActivity) {
                    Integer height = next;
                    homeActivity.runOnUiThread(() -> {
                        applyReadyHeight(height);
                    });
                } else {
                    getLogger().err(".handleSpecificWebappMessages can't update UI. Activity is null");
                }
                return true;
            }
        } catch (JSONException ex) {
            getLogger().err(".handleSpecificWebappMessages can't parse string: '" + messageText + "' to JSON object");
        }
        return false;
    }

    /**
     * Download listener that lets the subscription veto downloads and supply the receiver, and
     * that saves blob downloads through the page.
     */
    public class DownloadFileListener extends BaseDownloadListener {
        private final WebDrivenSubscription subscription;

        public DownloadFileListener(BaseDownloadListener.Delegate dlg, text.Logger logger, WebDrivenSubscription subs) {
            super(dlg, logger, null);
            subscription = subs;
        }

        /**
         * The subscription's receiver is preferred; without a subscription, the base receiver is
         * used.
         */
        @Override
        public BroadcastReceiver createDownloadReceiver(long downloadId) {
            WebDrivenSubscription subs = subscription;
            if (subs != null) {
                return subs.createDownloadReceiver(downloadId);
            } else {
                return super.createDownloadReceiver(downloadId);
            }
        }

        /**
         * Returns no title while the host reports empty content.
         */
        @Override
        public String getNotificationTitle() {
            return getDelegate().isContentEmpty() ? null : super.getNotificationTitle();
        }

        /**
         * Stops when there is no host or when the subscription declines the download. Blob URLs
         * are handed to JSInjector.saveBlobPdf in the page, with a filename guessed from the URL,
         * disposition and MIME type; other URLs take the base download path.
         */
        @Override
        public void addDownloadRequest(Activity activity, String url, String contentDisposition, String contentMimeType) {
            if (null == mcontextProvider || (subscription != null && !subscription.handleFileDownload(mcontextProvider, url))) {
                return;
            }

            String downloadURL = getDownloadUrl();
            String scheme = Uri.parse(downloadURL).getScheme();
            if (UrlUtil.isBlobScheme(scheme)) {
                WebView webView = mcontextProvider.webView();
                String dlMime = getMimeType();
                if (text.StringUtils.isNotEmpty(downloadURL) && text.StringUtils.isNotEmpty(dlMime) && webView != null) {
                    String fileName = URLUtil.guessFileName(downloadURL, getContentDisposition(), dlMime);
                    JSInjector.saveBlobPdf(webView, downloadURL, fileName);
                } else {
                    Gen2BaseWebAppProcessor.this.getLogger().err(".DownloadFileListener.addDownloadRequest failed. downloadURL: " + downloadURL + " mimeType: " + dlMime + " webView: " + webView);
                }
            } else {
                super.addDownloadRequest(activity, url, contentDisposition, contentMimeType);
            }
        }

        @Override
        public String getLogName() {
            return "DownloadFileListener";
        }
    }
}
