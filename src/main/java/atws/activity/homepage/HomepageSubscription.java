/*
 * Connects the homepage web app to native state. onSubscribe builds the URL and SSO logic, a
 * command and the listeners for pending tasks and recurring investment, and onUnsubscribe removes
 * them. Messages from the web app arrive in preProcessReceivedData, where "BT" messages mark
 * sections as ready to scroll to, and in preProcessCustomSentData, which handles URL loading, the
 * native header, pending tasks and trading permissions. Configuration commands are acknowledged at
 * once, collected in completedConfigs and confirmed together later. LoadTelemetry times the load
 * from start to mount and, once a feature-driven threshold is known and exceeded, sends one
 * heartbeat and logs a report.
 */
package atws.activity.homepage;

import android.app.Activity;

import atws.activity.contractdetails.TradingPermissionUtils;
import atws.activity.crypto.IHomePageNavigationActivity;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.WebappConfigureMenuState;
import atws.activity.melneno.restapiwebapp.RestWebAppInitLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.quotes.QuotePageType;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.recurringinvestment.RecurringUpdateListener;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.WebAppParams;

import fenlemex.CloudQuote;

import control.ConnectionController;

import handlers.HeartbeatCallback;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArraySet;

import messages.FixMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cqe.CqeManager;
import cqe.CqeState;

import requests.HeartbeatRequest;

import ssoserver.RestWebAppSsoParamsMgr;

import subscription.SubscriptionListener;

import text.StringUtils;

import utils.FeaturesHelper;
import utils.LogUtils;
import utils.Logger2;
import utils.MacAddressProvider;
import utils.UrlParams;

import melneno.CustomDataFiller;
import melneno.RestWebAppType;
import melneno.WebDrivenCommand;
import melneno.WebDrivenManager;
import melneno.WebDrivenSsoProvider;

public class HomepageSubscription extends WebDrivenSubscription {

    /**
     * Actions the web app may ask native code for, returned by supportedActions; wrapped as
     * unmodifiable so no caller can change the shared static list.
     */
    public static final List<String> SUPPORTED_ACTIONS = Collections.unmodifiableList(Arrays.asList(
            "get_fyis",
            "get_accounts",
            "get_quote",
            "get_market_updates",
            "get_top_positions",
            "get_market_indices",
            "get_top_news",
            "get_top_portfolio_news",
            "get_wl_list",
            "save_settings_remote",
            "load_settings_remote",
            "get_crypto_watchlist"));

    /**
     * Config actions already acknowledged through COD_CONFIG_DONE but not yet confirmed. Being a
     * set, an action acknowledged twice is held once. The copy-on-write set lets confirmConfigs
     * iterate while another thread adds.
     */
    public final Set<String> completedConfigs = new CopyOnWriteArraySet<>();
    /**
     * Starts empty and holds the last URL passed to onUrl; getCurrentUrl returns it.
     */
    public String currentUrl = "";
    public final HomepageCallbacks callbacks = new HomepageCallbacks();
    /**
     * Replaced on every subscribe that has web app params; the previous instance is destroyed
     * first so two never run together.
     */
    public RestWebAppUrlLogic webAppUrlLogic;

    /**
     * Kept so onUnsubscribe can unset the same command instance that onSubscribe set on
     * ConnectionController.
     */
    public WebDrivenCommand webDrivenCommand;
    /**
     * The method reference is stored once so the same listener object goes to both addListener and
     * removeListener; a new reference at each call would be a different object and could not be
     * removed.
     */
    public final CqeManager.PendingTasksListener pendingTasksListener = HomepageSubscription.this::onPendingTasksChanged;

    /**
     * A section requested by scrollToSection before the web app reported it ready.
     * recheckDelayedScroll consumes it, and onUnsubscribe clears it.
     */
    public IHomePageNavigationActivity.HomepageSection pendingScrollSection;
    /**
     * Stored in a field for the same reason as pendingTasksListener: add and remove must get the
     * identical instance.
     */
    public final account.RecurringInvestmentListener recurringFeatureListener = () -> onRecurringFeatureChanged();
    /**
     * Created anew in onSubscribe only when the consumer has params, so it can be null and every
     * use checks for that.
     */
    public LoadTelemetry telemetry;
    public final RecurringUpdateListener recurringUpdateListener = () -> onRecurringUpdateChanged();

    public HomepageSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /**
     * Listener for web app lifecycle events. Hide, reset and close all flush the pending config
     * confirmations, so none stay unconfirmed when the page goes away.
     */
    public class HomepageCallbacks extends SubscriptionListener {
        @Override
        public void onUrl(String url) {
            currentUrl = url;
        }

        @Override
        public void onHidden() {
            flushCompletedConfigs();
        }

        @Override
        public void onReset() {
            flushCompletedConfigs();
        }

        @Override
        public void onClosed() {
            flushCompletedConfigs();
        }

        @Override
        public void onConfigureMode(Boolean value) {
            // Logger2.toBoolean gets false as its fallback, so the shortcuts menu opens only when
            // value reads as true; any other value closes it.
            configureMenu().setState(Logger2.toBoolean(value, false) ? WebappConfigureMenuState.HOME_SHORTCUTS : WebappConfigureMenuState.CLOSED);
        }

        @Override
        public void onCommand(String out, String outCmd, String outField) {
            // Only COD_CONFIG_DONE is handled here; every other command is ignored by this
            // listener.
            if ("COD_CONFIG_DONE".equals(out)) {
                handleConfigDone(out, outCmd, outField);
            }
        }

        /**
         * Sends the command result right away, then records the action so it is confirmed in the
         * next batch flush.
         */
        public final void handleConfigDone(String action, String outCmd, String outField) {
            sendCommandResult(outCmd, action, outField);
            completedConfigs.add(action);
        }

        /**
         * Confirms first and clears afterwards. Without the clear, the same actions would be
         * confirmed again on the next flush; clearing first would drop them unconfirmed.
         */
        public void flushCompletedConfigs() {
            confirmConfigs(completedConfigs);
            completedConfigs.clear();
        }
    }

    /**
     * Homepage URL logic: records SSO timing in the telemetry and adds the allowConfigure
     * parameter when the feature allows it.
     */
    public static class HomepageUrlLogic extends RestWebAppInitLogic {

        public final LoadTelemetry telemetry;

        public HomepageUrlLogic(RestWebAppUrlLogic.UrlLogicCallback callback, RestWebAppType type, LoadTelemetry telemetry) {
            super(callback, type, null);
            this.telemetry = telemetry;
        }

        @Override
        public boolean isSsoDisallowed() {
            return WebDrivenHost.isSsoDisallowed();
        }

        @Override
        public String name() {
            return "HomepageUrlLogic";
        }

        @Override
        public void onSsoParamsReceived(RestWebAppSsoParamsMgr.SsoParams params, boolean isFallback) {
            // Reports to telemetry before the base class continues, so the telemetry holds
            // webAppUrl for the final heartbeat report.
            telemetry.reportSsoAuthorization(webAppUrl());
            super.onSsoParamsReceived(params, isFallback);
        }

        @Override
        public StringBuilder composeUrlParams(RestWebAppSsoParamsMgr.SsoParams params) throws URLComposeException {
            // Extends the base parameters. allowConfigure=true is appended only when the homepage
            // config feature is enabled, and is left out otherwise.
            StringBuilder paramsBuilder = super.composeUrlParams(params);
            if (ConnectionController.getInstance().getAllowedFeatures().isHomepageConfigEnabled()) {
                UrlParams.addParam(paramsBuilder, "allowConfigure", true);
            }
            return paramsBuilder;
        }
    }

    @Override
    public void onSubscribe() {
        // Destroys the URL logic of an earlier subscribe so a resubscribe does not leave an old
        // instance running.
        if (webAppUrlLogic != null) {
            webAppUrlLogic.destroy();
        }

        WebDrivenManager consumer = getWebDrivenConsumer();
        final WebAppParams params = consumer != null ? consumer.params() : null;

        // Without params, no telemetry, URL logic, command or features listener is created, but
        // the three listeners below are still registered.
        if (params != null) {
            telemetry = new LoadTelemetry();
            telemetry.reportStartLoad(params.url());

            // Reset before the new URL logic starts, so this load begins in the not-loaded state.
            urlLoaded.set(false);
            webAppUrlLogic = new HomepageUrlLogic(this, RestWebAppType.HOMEPAGE, telemetry);
            webAppUrlLogic.start();

            // Called after the URL logic starts and before the command is set on
            // ConnectionController.
            prepareWebApp();

            ConnectionController.getInstance().setCommand(createWebDrivenCommand());

            // Forwards feature updates to telemetry, which reads the load-time threshold from
            // them.
            FeaturesHelper.instance().addFeaturesListener(HomepageSubscription.this::onFeaturesReceived);
        }

        // These registrations are undone in onUnsubscribe with the same listener instances.
        CqeManager.getInstance().addListener(pendingTasksListener);
        RecurringInvestmentManager.getInstance().addAccountListener(recurringFeatureListener);
        RecurringInvestmentManager.getInstance().addListener(recurringUpdateListener);
    }

    @Override
    public void onUnsubscribe() {
        // Removes the exact listener objects that onSubscribe added.
        CqeManager.getInstance().removeListener(pendingTasksListener);
        RecurringInvestmentManager.getInstance().removeAccountListener(recurringFeatureListener);
        RecurringInvestmentManager.getInstance().removeListener(recurringUpdateListener);
        ConnectionController.getInstance().unsetCommand(webDrivenCommand);
        if (webAppUrlLogic != null) {
            webAppUrlLogic.destroy();
        }
        // Drops the scroll state so a later session does not scroll to sections reported in this
        // one.
        pendingScrollSection = null;
        delayedSections.clear();
        super.onUnsubscribe();
    }

    private WebDrivenCommand createWebDrivenCommand() {
        // Kept in webDrivenCommand so it can be unset on unsubscribe.
        webDrivenCommand = new WebDrivenCommand(requestId(), commandListener(), commandType().type());
        return webDrivenCommand;
    }

    @Override
    public boolean canSubscribe() {
        // Subscribes only when the web app is allowed and the base class also permits it.
        return isWebAppAllowed() && super.canSubscribe();
    }

    @Override
    public WebDrivenCommand.Type commandType() {
        return WebDrivenCommand.Type.HOMEPAGE;
    }

    @Override
    public List<String> supportedActions() {
        return SUPPORTED_ACTIONS;
    }

    @Override
    public void onWebAppEvent(JSONObject json) {
        // optString gives an empty string when "a" is missing, so no exception occurs. Only the
        // "mounted" event is used; it stops the load timer.
        if (json != null && StringUtils.isEqual("mounted", json.optString("a"))) {
            if (telemetry != null) {
                telemetry.reportMounted();
            }
        }
    }

    @Override
    public boolean errorHandle(int error, String errorDescription) {
        // Always returns true. Without a consumer it only logs; otherwise the load result is shown
        // through WebDrivenHost.
        final WebDrivenHost consumer = consumer();
        if (consumer == null) {
            logger().err(".errorHandle: no consumer found");
            return true;
        }

        WebDrivenHost.showLoadResult(error, errorDescription, consumer);

        return true;
    }

    @Override
    public void injectJs() {
        super.injectJs();

        if (telemetry != null) {
            telemetry.reportJsInjected();
        }
    }

    @Override
    public String customUrl() {
        return null;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    @Override
    public WebDrivenSsoProvider ssoProvider() {
        return null;
    }

    @Override
    public CustomDataFiller customDataFiller() {
        // Sends the home watchlist symbols to the web app. Quotes whose symbol is empty are
        // skipped, so symbols "A", "", "B" yield {"HOME":{"WLIDS":["A","B"]}}.
        return new CustomDataFiller(webAppId(), null) {
            @Override
            public void fillData(JSONObject data) throws JSONException {
                List<CloudQuote> watchlists = WatchlistToCcpStorageMgr.getWatchlists(QuotePageType.WATCHLIST);
                JSONArray list = new JSONArray();
                for (CloudQuote cloudQuote : watchlists) {
                    if (StringUtils.isNotEmpty(cloudQuote.getSymbol())) {
                        list.put(cloudQuote.getSymbol());
                    }
                }

                JSONObject wl = new JSONObject();
                wl.put("WLIDS", list);
                data.put("HOME", wl);
            }
        };
    }

    @Override
    public String preProcessReceivedData(JSONObject json) {
        try {
            // getJSONObject and getString throw when "P" or "T" is missing; the catch below logs
            // that and returns null.
            JSONObject data = json.getJSONObject("P");
            String type = json.getString("T");
            if (logger().extLogEnabled()) {
                logger().log(String.format(".preProcessReceivedData: type=%s (data=%s)", type, LogUtils.shorten(json.toString(), UrlParams.logLimit())));
            }

            JSONObject result = null;

            // Only "BT" messages yield a result; every other type returns null. Example:
            // {"T":"BT","P":{"action":"crypto_watchlist"}} adds CryptoWatchlist to
            // delayedSections, retries any pending scroll and returns P as a string. Other BT
            // actions skip the set but still return P.
            if (Logger2.areEqual(type, "BT")) {
                String action = data.getString("action");
                switch (action) {
                    case "crypto_watchlist":
                        delayedSections.add(IHomePageNavigationActivity.HomepageSection.CryptoWatchlist);
                }

                recheckDelayedScroll();
                result = data;
            }

            return result != null
                    ? result.toString()
                    : null;
        } catch (JSONException e) {
            logger().err(".preProcessReceivedData" + e.getMessage());
            return null;
        }
    }

    @Override
    public String preProcessCustomSentData(JSONObject messageData, String action) {
        // URL handling is tried first, so an action that the URL logic accepts never reaches the
        // named cases. The method always returns null.
        if (shouldHandleUrl(action)) {
            onUrlHandled();
        } else if (StringUtils.isEqual("native_header", action)) {
            // Posted rather than run inline, so the header is processed in a later step instead of
            // during this call.
            post(() -> handleNativeHeader(messageData));
        } else if ("open_pending_tasks".equals(action)) {
            // Opening pending tasks touches UI, so it runs on the UI thread or through the
            // platform.
            BaseUIUtil.runOnUiThreadOrPlatform(this::openPendingTasks);
        } else if ("add_trading_permission".equals(action)) {
            addTradingPermission(messageData);
        } else {
            logger().warning(".preProcessCustomSentData unknown action '" + action + "': " + messageData.toString());
        }

        return null;
    }

    public boolean shouldHandleUrl(String url) {
        // Returns false when no URL logic exists yet, which sends the action on to the other
        // branches.
        return webAppUrlLogic != null && webAppUrlLogic.handleUrl(url, consumer());
    }

    public final void handleNativeHeader(JSONObject messageData) {
        callbacks.processNativeHeader(messageData);
    }

    public final WebDrivenManager getWebDrivenConsumer() {
        return WebDrivenManager.forType(RestWebAppType.HOMEPAGE);
    }

    @Override
    public String loggerName() {
        return "HomepageSubscription";
    }

    /**
     * Skipped until the page has loaded. onPageLoaded then sends the current state, so changes
     * made before the load are not lost.
     */
    private void onPendingTasksChanged() {
        WebDrivenHost consumer = consumer();
        if (consumer != null && consumer.pageLoaded()) {
            sendPendingTasksChanged();
        }
    }

    /**
     * Only an active subscription pushes the feature flag; onPageLoaded covers the state at load
     * time.
     */
    private void onRecurringFeatureChanged() {
        if (isActive()) {
            sendRecurringInvestmentFeature();
        }
    }

    public final void openPendingTasks() {
        CqeState pendingTaskResult = CqeManager.getInstance().getState();
        // Opens the task URL only when tasks exist; otherwise it only logs.
        if (pendingTaskResult.hasPendingTasks()) {
            openUrl(pendingTaskResult.getUrl());
        } else {
            logger().err(".preProcessCustomSentData can't open URL. Pending task descriptor is wrong");
        }
    }

    public final void addTradingPermission(JSONObject json) {
        Activity activity = activity();
        if (activity != null) {
            // The activity is captured now and the handling runs later on the platform executor.
            BaseTwsPlatform.execute(() -> handleAddTradingPermission(json, activity));
        }
    }

    /**
     * Expects {"data":{"secType":...}}. For {"data":{"secType":"OPT"}}, the trade-enable SSO opens
     * with {sectype=OPT}. A missing or empty secType only logs a warning, and a missing "data"
     * object is caught as a JSONException and logged.
     */
    public static void handleAddTradingPermission(JSONObject json, Activity activity) {
        try {
            JSONObject data = json.getJSONObject("data");
            String secType = data.optString("secType");
            if (StringUtils.isNotEmpty(secType)) {
                Map<String, String> params = new HashMap<>();
                params.put("sectype", secType);
                TradingPermissionUtils.openEnableTradeSso(activity, params);
            } else {
                Logger2.warning("secType was not provided for add_trading_permission action");
            }
        } catch (JSONException e) {
            Logger2.err("Error during parsing add_trading_permission action.", e);
        }
    }

    public final void sendDelayedAction(String action) {
        sendAction(action);
    }

    public final void onFeaturesReceived() {
        if (telemetry != null)
            telemetry.onFeaturesReceived();
    }

    /**
     * A section already reported ready is scrolled to at once. Otherwise it is remembered,
     * replacing any earlier pending section, so only the latest request is kept.
     */
    public void scrollToSection(IHomePageNavigationActivity.HomepageSection section) {
        if (delayedSections.contains(section)) {
            logger().debug(".scrollToSection " + section.name());
            sendAction(section.action());
        } else {
            pendingScrollSection = section;
        }
    }

    /**
     * Runs after each BT message. When the pending section has become ready, its action goes out
     * after 500 ms and the pending field is cleared so it is sent only once.
     */
    public void recheckDelayedScroll() {
        if (pendingScrollSection != null) {
            if (delayedSections.contains(pendingScrollSection)) {
                final String action = pendingScrollSection.action();
                logger().debug(".recheckDelayedScroll sending delayed message to webapp " + action);
                postDelayed(() -> sendDelayedAction(action), 500);
                pendingScrollSection = null;
            }
        }
    }

    // Sections the web app has reported as ready to be scrolled to
    public final Set<IHomePageNavigationActivity.HomepageSection> delayedSections = new ConcurrentSkipListSet<>();

    @Override
    public void onPageLoaded() {
        super.onPageLoaded();

        // Pushes the initial pending-task and recurring state once the page has loaded, since the
        // listeners skip or ignore changes that came earlier.
        if (CqeManager.getInstance().getState().hasPendingTasks()) {
            sendPendingTasksChanged();
        }
        sendRecurringInvestmentFeature();
    }

    @Override
    public void onDataReceived(String jsonString) {
        super.onDataReceived(jsonString);

        // Data arriving while the configure menu is open closes the menu and confirms the configs
        // collected so far.
        if (configureMenu().isOpen()) {
            configureMenu().setState(WebappConfigureMenuState.CLOSED);
            callbacks.flushCompletedConfigs();
        }
    }

    /**
     * Sends {"action":"has_pending_tasks","data":{"flag":false}}, or, when tasks exist, flag true
     * together with the button and message from the task state.
     */
    public final void sendPendingTasksChanged() {
        CqeState pendingTaskResult = CqeManager.getInstance().getState();
        boolean flag = pendingTaskResult.hasPendingTasks();
        try {
            JSONObject response = new JSONObject()
                    .put("flag", flag);
            if (flag) {
                response
                        .put("button", pendingTaskResult.getButton())
                        .put("message", pendingTaskResult.getMessage());
            }

            JSONObject resp = new JSONObject()
                    .put("action", "has_pending_tasks")
                    .put("data", response);

            sendToWebApp(resp);
        } catch (JSONException e) {
            logger().err(".sendPendingTasksChangedMessage Pending task parsing error occurred.", e);
        }
    }

    /**
     * Sends only when the feature is allowed; nothing is sent to report that it is not allowed.
     */
    public final void sendRecurringInvestmentFeature() {
        if (RecurringInvestmentManager.getInstance().isAllowed()) {
            try {
                JSONObject response = new JSONObject()
                        .put("recurringInvestmentAllowed", true);

                JSONObject resp = new JSONObject()
                        .put("action", "set_recurring_investment_feature")
                        .put("data", response);
                sendToWebApp(resp);
            } catch (JSONException e) {
                logger().err(".setRecurringInvestmentFeature json error occurred.", e);
            }
        }
    }

    public final void onRecurringUpdateChanged() {
        if (isActive()) {
            sendRecurringInvestmentUpdated();
        }
    }

    /**
     * Sends {"action":"recurringInvestmentUpdated"} with no data, and only when the feature is
     * allowed.
     */
    public final void sendRecurringInvestmentUpdated() {
        if (RecurringInvestmentManager.getInstance().isAllowed()) {
            try {
                JSONObject resp = new JSONObject()
                        .put("action", "recurringInvestmentUpdated");
                sendToWebApp(resp);
            } catch (JSONException e) {
                logger().err(".setRecurringInvestmentFeature json error occurred.", e);
            }
        }
    }

    // Measures the homepage web app loading time and reports it once it exceeds the configured threshold
    public class LoadTelemetry {
        /**
         * Each timestamp stays 0 until its event happens, and sendTelemetryIfNeeded uses
         * mountedTimestamp 0 to mean not mounted yet.
         */
        public long startTimestamp;
        public long mountedTimestamp;
        public long heartbeatTimestamp;
        /**
         * Set once a heartbeat is sent, so each LoadTelemetry reports at most once.
         */
        public boolean telemetrySent;
        /**
         * Integer.MAX_VALUE means no threshold is known yet, and nothing is sent while it holds.
         */
        public int threshold = Integer.MAX_VALUE;
        public String webAppUrl;

        public void reportStartLoad(String loadUrl) {
            startTimestamp = System.currentTimeMillis();
            logger().debug("TI: onStartLoad loadUrl=" + loadUrl + "; startTimestamp=" + startTimestamp);
            ConnectionController.getInstance().getOrderCache().logEvent("HomepageWebapp", "sso authorization");
        }

        /**
         * Stores the URL so sendHeartbeatReport can include it as webapp_url.
         */
        public void reportSsoAuthorization(String webAppUrl) {
            this.webAppUrl = webAppUrl;
            long ssoAuthTimestamp = System.currentTimeMillis();
            logger().debug("TI: onSsoAuthorization webAppUrl=" + webAppUrl + "; ssoAuthTimestamp=" + ssoAuthTimestamp);
            ConnectionController.getInstance().getOrderCache().logEvent("HomepageWebapp", "open url: " + webAppUrl);
        }

        public void reportJsInjected() {
            final long jsInjectedTimestamp = System.currentTimeMillis();
            logger().debug("TI: onJsInjected jsInjectedTimestamp=" + jsInjectedTimestamp);
            ConnectionController.getInstance().getOrderCache().logEvent("HomepageWebapp", "JavaScript injection");
        }

        public void reportMounted() {
            mountedTimestamp = System.currentTimeMillis();
            logger().debug("TI: onMounted mountedTimestamp=" + mountedTimestamp);
            sendTelemetryIfNeeded();
        }

        /**
         * In debug mode the threshold becomes -1, so any load time of zero or more qualifies.
         * Otherwise a present, non-zero value is used, and in all other cases the threshold stays
         * as it was. The check runs again here because mounting may already have happened.
         */
        public void onFeaturesReceived() {
            final FeaturesHelper featuresHelper = FeaturesHelper.instance();

            boolean homepageDebug = featuresHelper.homepageDebug();
            boolean hasThreshold = featuresHelper.hasHomepageThreshold();
            Integer thresholdValue = featuresHelper.homepageThreshold();

            logger().debug("TI: onFeaturesReceived homepageDebug=" + homepageDebug + "; hasThreshold=" + hasThreshold + "; thresholdValue=" + thresholdValue);

            if (homepageDebug) {
                // report every load in debug mode
                threshold = -1;
            } else if (hasThreshold && thresholdValue != null && thresholdValue != 0) {
                threshold = thresholdValue;
            }

            sendTelemetryIfNeeded();
        }

        /**
         * Synchronized because both the mount path and the features path call it. The check and
         * the setting of telemetrySent happen under one lock, so only one heartbeat goes out
         * whichever path comes second. Example: start 1000, mounted 5500, threshold 3000 gives a
         * load time of 4500, which is over 3000, so it sends.
         */
        public final synchronized void sendTelemetryIfNeeded() {
            long loadingTime = mountedTimestamp - startTimestamp;
            logger().debug("TI: sendTelemetryIfNeeded sent=" + telemetrySent + "; mountedTimestamp=" + mountedTimestamp + "; threshold=" + threshold + "; loadingTime=" + loadingTime);
            if (!telemetrySent
                    && mountedTimestamp != 0
                    && threshold != Integer.MAX_VALUE
                    && loadingTime > threshold) {
                telemetrySent = true;

                // Send time of the heartbeat; the reply handler subtracts it to get the round-trip
                // time.
                heartbeatTimestamp = System.currentTimeMillis();
                logger().debug("TI:   send HeartbeatMessage heartbeatTimestamp=" + heartbeatTimestamp);
                HeartbeatRequest request = HeartbeatRequest.create();
                ConnectionController.getInstance().sendMessage(request, new HeartbeatCallback() {
                    @Override
                    public void onMessage(FixMessage message) {
                        sendHeartbeatReport();
                    }
                });
            }
        }

        public void sendHeartbeatReport() {
            try {
                // heartbeat is the round-trip time in milliseconds. The provider is reset before
                // getUri is read. The report has the form signal=...|heartbeat=...|webapp_url=...,
                // and any exception is only logged.
                long heartbeat = System.currentTimeMillis() - heartbeatTimestamp;
                logger().debug("TI: onHeartbeatReceived heartbeat=" + heartbeat);
                MacAddressProvider.getInstance().reset();
                String report = "signal=" + MacAddressProvider.getInstance().getUri()
                        + "|heartbeat=" + heartbeat
                        + "|webapp_url=" + webAppUrl;
                logger().debug("TI: REPORT: " + report);
                ConnectionController.getInstance().getOrderCache().logEvent("HomepageWebapp", report);
            } catch (Exception e) {
                logger().err("onHeartbeatReceived error: " + e, e);
            }
        }
    }
}
