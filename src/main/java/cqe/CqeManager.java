/*
 * Drives CQE requests for the signed-in user: finding a service by name, calling it, caching its
 * response, and acting on login messages and pending tasks. Each call first needs the service
 * list, which fetchServices takes from CqeCacheManager or downloads through a links lookup.
 * sendServiceRequest then finds the descriptor, adds common params and submits a
 * ServiceRequestTask whose ServiceResponseCallback caches valid responses in responseCache. At
 * login, requestOnLogin chains login messages into pending tasks, and pending-task results update
 * state, the pending popup and the registered listeners on the UI thread. reset clears this
 * per-user state and the shared dispatcher.
 */
package cqe;

import android.app.Activity;
import android.content.Context;

import atws.activity.base.Refreshable;
import atws.activity.base.SnackBarHost;
import atws.shared.activity.login.LanguageManager;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.FeatureManager;
import atws.shared.auth.token.AuthProvider;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import client.ClientInfo;

import control.AllowedFeatures;
import control.AppType;
import control.ConnectionController;
import control.LinksCache;

import messages.FieldData;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import app.links.LinkItem;
import app.links.LinksCallback;

import app.navigation.NavigationHub;

import network.BaseRequestTask;
import network.RequestDispatcher;
import network.SimpleRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import app.tagging.FieldTags;

import text.Logger;
import text.StringUtils;

import utils.FeatureDef;
import utils.FeaturesHelper;
import utils.Logger2;
import utils.MacAddressProvider;
import utils.NamedLogger;
import utils.ResultCallback;

/**
 * Singleton for retrieving and storing user's pending tasks and login messages from CQE.
 */
public class CqeManager {

    /*
     * If CQE disabled for current logged in user all the requests to CQE should be rejected
     */
    public static boolean isCqeDisabled() {
        // Read from the subscription manager on every call, so it follows whichever user is
        // currently connected.
        return !ConnectionController.getInstance().getSubscriptionManager().isCqeEnabled();
    }

    public final Logger logger = new NamedLogger("CQEManager");
    public Logger customLogger = null;
    /**
     * Maps a service name to its last cached ConfigItem; a hit makes sendServiceRequest answer
     * without any network call. reset swaps in a new map instead of clearing this one, so
     * callbacks already submitted keep writing into the old map.
     */
    public Map responseCache = new ConcurrentHashMap();
    /**
     * Message that could not be shown at once because the current activity was not a focused
     * SnackBarHost; read through getPendingPopup and dropped by clearPending or reset.
     */
    public final AtomicReference pendingPopup = new AtomicReference();
    public CqeState state = CqeState.EMPTY;
    /**
     * Created eagerly when the class is initialised, so getInstance never returns null.
     */
    public static final CqeManager instance =new CqeManager();
    /**
     * When true, requestLoginMessages returns at once and pending-task popups are suppressed;
     * reset sets it back to false.
     */
    public boolean loginMessagePositive;
    /**
     * A copy-on-write list, so the UI-thread loop in requestPendingTasks can iterate while
     * listeners are added or removed from other code without a ConcurrentModificationException.
     */
    public final List listeners = new CopyOnWriteArrayList();

    public static CqeManager getInstance(){
        return instance;
    }

    /**
     * Debug switches. With useMockServices on, request resets all state and fetches services from
     * a fixed override URL; the two forced flags make the pending-task and login-message logic act
     * as if the server had returned content.
     */
    public static final FeatureDef useMockServices = new FeatureDef("Use mocks instead of real CQE service", Boolean.FALSE);
    public static final FeatureDef forceTasksFlag = new FeatureDef.ForcedFlag("Force CQE portal response with tasks");
    public static final FeatureDef forceMessageFlag = new FeatureDef.ForcedFlag("Force CQE portal response with message");
    /**
     * When non-empty, ServiceResponseCallback replaces the URL of every parsed response with this
     * one.
     */
    public static String debugUrl;
    /**
     * Used by requestDefaultServices. It only logs: errors always, and on success the service
     * names separated by spaces, only when extended logging is enabled.
     */
    public static final ResultCallback defaultCallback = new ResultCallback<Set<ServiceDescriptor>>() {
        @Override
        public void onError(String error) {
            getInstance().getActiveLogger().err("CQE services list request failed: " + error);
        }


        @Override
        public void onSuccess(Set<ServiceDescriptor> result) {
            logServices(result);
        }

        public void logServices(Set<ServiceDescriptor> services) {
            if (getInstance().getActiveLogger().extLogEnabled()) {
                StringBuilder sb = new StringBuilder();
                for (ServiceDescriptor sd : services) {
                    sb.append(sd.getName()).append(" ");
                }
                getInstance().getActiveLogger().log("CQE services received: " + sb);
            }
        }
    };
    /**
     * Shared by both request task types through their getHeaders overrides; filled by the static
     * block at the end of the class.
     */
    public static final Map defaultHeaders = new HashMap();

    public static String getPlatformName() {
        // A global trader build takes precedence over an impact build; every other build reports
        // aTWS.
        return AllowedFeatures.isGlobalTrader() ? "aGT" : (AllowedFeatures.isImpactBuild() ? "aIM" : "aTWS");
    }

    public CqeState getState() {
        return state;
    }

    public void setState(CqeState state) {
        this.state = state;
    }

    public void removeListener(PendingTasksListener l) {
        listeners.remove(l);
    }

    /**
     * Requests pending tasks from CQE and shows them to the user when allowed.
     */
    public static void requestPendingTasks(Context context) {
        final CqeManager cqeManager = getInstance();
        // Cleared before any check, so callers never see the previous result when this run ends up
        // requesting nothing.
        cqeManager.setState(CqeState.EMPTY);
        if (isCqeDisabled()) {
            cqeManager.logger.warning(".requestCQEpendingTasks. Pending tasks request is not allowed");
            return;
        }
        final PersistentStorage persistentStorage = UserPersistentStorage.getInstance();
        if (persistentStorage != null) {
            final boolean isPendingTasksRequired = cqeManager.isPendingTasksRequired(persistentStorage);
            // Computed before the request. The popup is allowed at most once per local day: it is
            // true only when the last shown time is before today's midnight. For example, shown
            // yesterday at 22:00 means allowed; shown today at 09:00 means not.
            final boolean allowPopup = CqeManager.getTodayStartMillis() > persistentStorage.lastShownToastPendingTasks();
            if (isPendingTasksRequired) {
                // Goes through the normal service path, so a valid response is cached under
                // pending_portal_tasks and later calls reuse it until reset.
                cqeManager.request(context, "pending_portal_tasks", null, null, null, new ResultCallback() {
                    @Override
                    public void onError(String error) {
                        cqeManager.logger.err(".serviceCQEonLogin failed. Reason: " + error);
                        cqeManager.setState(CqeState.EMPTY);
                        // Recording the time on failure as well makes isPendingTasksRequired false
                        // for the rest of the day, so a failing request is not retried on every
                        // call.
                        persistentStorage.setLastSuccessCqePortalPendingTasks(System.currentTimeMillis());
                    }

                    @Override
                    public void onSuccess(Object obj) {
                        handleTasksResponse((ConfigItem) obj);
                    }

                    public void handleTasksResponse(final ConfigItem result) {
                        final boolean forcedTasks = forceTasksFlag.getOrDefault(true);
                        final JSONObject resultJSON = result.getJsonObject();
                        // The count comes from pending_task_count and is -1 when the key is absent
                        // or the response has no JSON; forced mode uses 3. Only a count above zero
                        // with a non-empty URL is shown: a count of 2 with a URL sets state, while
                        // a count of 0 records the time and stops.
                        final int count = forcedTasks ? 3 : (resultJSON != null ? resultJSON.optInt("pending_task_count", -1) : -1);
                        final String url = forcedTasks ? "https://habr.com" : result.getUrl();
                        if (StringUtils.isNotEmpty(url) && count > 0) {
                            String buttonText = forcedTasks ? "View Tasks" : result.getButtonText();
                            StringBuilder sb = new StringBuilder();
                            // Forced mode puts a fixed multi-line test prefix before the server
                            // text.
                            if (forcedTasks) {
                                sb.append(
                                        "Long<br/> Long<br/> Long<br/> Long<br/> Long<br/> Long<br/>" +
                                                " Long<br/> Long Forced message ");
                            }
                            sb.append(result.getText());
                            final String messageToShow = sb.toString();
                            cqeManager.setState(new CqeState(url, count, messageToShow, buttonText));
                            final CqeMessage message = new CqeMessage("pending_portal_tasks", messageToShow, url, buttonText);
                            BaseTwsPlatform.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    // Uses whichever activity is current when the runnable runs,
                                    // which may not be the one that started the request.
                                    final Activity currentActivity = NavigationHub.getCurrentActivity();
                                    final Refreshable activeTab = NavigationHub.getOrderPages(currentActivity);
                                    if (activeTab != null) {
                                        activeTab.refresh();
                                    }
                                    // Showing a popup needs three things: a first showing today or
                                    // forced mode, an app type that allows it, and no positive
                                    // login message in this session.
                                    if ((allowPopup || forcedTasks) && AppType.currentApp().pendingTasksPopupAllowed() &&
                                            !isLoginPositive(cqeManager)) {
                                        // Shown at once only in a focused SnackBarHost; otherwise
                                        // it is kept as the pending popup for a later screen,
                                        // replacing any earlier one.
                                        if (currentActivity instanceof SnackBarHost &&
                                                currentActivity.hasWindowFocus()) {
                                            ((SnackBarHost) currentActivity).showBottomSheet(message);
                                        } else {
                                            cqeManager.setPendingPopup(message);
                                        }
                                    }
                                    // Listeners are notified whenever tasks exist, whether or not
                                    // a popup was shown or stored.
                                    for (PendingTasksListener listener : (List<PendingTasksListener>) getListeners(cqeManager)) {
                                        listener.onPendingTasksReady();
                                    }
                                }
                            });
                        } else {
                            // No tasks or no URL still counts as a successful check for today.
                            persistentStorage.setLastSuccessCqePortalPendingTasks(System.currentTimeMillis());
                        }
                    }
                });
            }
        } else {
            getInstance().logger.err(".serviceCQEonLogin User persistent storage was not found. Pending tasks were not requested");
        }
    }

    public static void requestHsbcDisclaimer(final Context context) {
        // Nothing is requested unless this mode check passes.
        if (AllowedFeatures.isHsbcMode()) {
            final CqeManager manager = getInstance();
            manager.request(context, "hsbc_disclaimer", null, null, null, new ResultCallback() {
                @Override
                public void onError(String error) {
                    manager.getActiveLogger().err("Error during HSBC disclaimer link request " + error);
                }

                @Override
                public void onSuccess(Object result) {
                    storeDisclaimer((ConfigItem) result);
                }

                public void storeDisclaimer(ConfigItem disclaimerURL) {
                    // Caches the item whatever its validity, so isServiceAvailable reports false
                    // for this id when the returned item is invalid.
                    getResponseCache(manager).put("hsbc_disclaimer", disclaimerURL);
                }
            });
        }
    }

    public static void requestLoginMessages(final Context context, final PersistentStorage persistentStorage) {
        final CqeManager manager = getInstance();
        // Once a positive login response is held, neither login messages nor pending tasks are
        // requested from here.
        if (manager.loginMessagePositive) {
            manager.logger.warning(".requestLoginMessages. Login message will not be requested due client already has positive response");
            return;
        }
        // An offline client skips login messages and goes straight to pending tasks.
        if (BaseClient.getInstance().isOffline()) {
            requestPendingTasks(context);
            return;
        }
        manager.logger.log(".requestLoginMessages requesting for CQE login messages");
        Map params = new HashMap();
        params.put("client_app", ClientInfo.getClientAppName());
        // Both a failure and a response with nothing to show fall through to requestPendingTasks,
        // so pending tasks follow login messages unless a message page was opened.
        manager.request(context, "login_messages", params, null, null, new ResultCallback() {
            @Override
            public void onError(String error) {
                getLogger(manager).err(".requestLoginMessages failed. Reason: " + error);
                requestPendingTasks(context);
            }

            @Override
            public void onSuccess(Object result) {
                handleLoginMessages((ConfigItem) result);
            }

            public void handleLoginMessages(final ConfigItem result) {
                Boolean positiveFlag = result.getPositiveFlag();
                // A message is shown when the positive flag is true (Logger2.getBoolean with false
                // as the fallback) or the forced flag is on, and a URL is present.
                final boolean isNeedToShowMsg = Logger2.getBoolean(positiveFlag, false) || forceMessageFlag.get();
                final String url = forceMessageFlag.get() ? "https://habr.com/" : result.getUrl();
                if (isNeedToShowMsg && StringUtils.isNotEmpty(url)) {
                    // Recorded before opening the URL, which makes isLoginMessagesRequired false
                    // for the rest of the local day unless the features helper reports a first
                    // login today.
                    persistentStorage.setLastShownCqeLoginMessages(System.currentTimeMillis());
                    //noinspection ConstantConditions
                    NavigationHub.getFyiIntents().openUrl(context, url);
                    getLogger(manager).log("->result" + result.getJsonObject());
                } else {
                    requestPendingTasks(context);
                }
            }
        });
    }

    /**
     * Requests CQE login messages when they are required, otherwise pending tasks.
     * Also requests the HSBC disclaimer.
     */
    public static void requestOnLogin(Context context) {
        final PersistentStorage persistentStorage = UserPersistentStorage.getInstance();
        if (persistentStorage != null) {
            if (getInstance().isLoginMessagesRequired(persistentStorage)) {
                requestLoginMessages(context, persistentStorage);
            } else {
                requestPendingTasks(context);
            }
            // The disclaimer request does not depend on the login chain and is started right after
            // it.
            requestHsbcDisclaimer(context);
        } else {
            getInstance().logger.err(".serviceCQEonLogin user persistent storage is not initialized. Requests will no be sent");
        }
    }

    /**
     * These static accessors let the anonymous callbacks reach instance members through an
     * explicitly passed manager.
     */
    public static boolean isLoginPositive(CqeManager manager) {
        return manager.loginMessagePositive;
    }

    public static Logger getLogger(CqeManager manager) {
        return manager.logger;
    }

    public static List getListeners(CqeManager manager) {
        return manager.listeners;
    }

    public static Map getResponseCache(CqeManager manager) {
        return manager.responseCache;
    }

    public static ServiceDescriptor findServiceOf(CqeManager manager, String serviceId) {
        return manager.findServiceById(serviceId);
    }

    public static Map buildParams(CqeManager manager, Map params) {
        return manager.buildServiceParams(params);
    }

    public static void executeRequest(CqeManager manager, Context context, ServiceDescriptor sd, Map params,
                                      Map headers, String postPayload, ResultCallback callback, boolean parsedAdditionalData) {
        manager.performRequest(context, sd, params, headers, postPayload, callback, parsedAdditionalData);
    }

    public static Map getDefaultHeaders() {
        return defaultHeaders;
    }

    /**
     * Local midnight of the current day in the default time zone. Called at 15:30, it returns
     * today's 00:00:00.000 in millis; this is the boundary for every once-a-day check here.
     */
    public static long getTodayStartMillis() {
        final Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTimeInMillis();
    }

    public static List loadServices(FieldData data) {
        // Falls back to the secondary field only when Logger2.isEmpty reports the primary list as
        // empty.
        List services = data.getFieldList(FieldTags.SERVICES_PRIMARY.key());
        if (Logger2.isEmpty(services)) {
            services = data.getFieldList(FieldTags.SERVICES_SECONDARY.key());
        }
        return services;
    }

    /**
     * Sends service request to CQE service
     */
    public final void sendServiceRequest(final Context context, final String serviceId, final Map params, final Map headers,
                                         final String postPayload, final ResultCallback callback, final boolean parsedAdditionalData,
                                         final String cqeLinksOverrideUrl) {
        // Checks run in this order: CQE enabled, non-empty id, cached response. Only a cache miss
        // fetches the service list and goes to the network.
        if (isCqeDisabled()) {
            callback.onError("CQE not allowed");
            return;
        }
        if (StringUtils.isEmpty(serviceId)) {
            callback.onError("Requested service descriptor is null or empty");
            return;
        }
        final ConfigItem cachedResponse = (ConfigItem) responseCache.get(serviceId);
        if (cachedResponse != null) {
            // A cached hit answers synchronously on the caller's thread.
            callback.onSuccess(cachedResponse);
            return;
        }
        fetchServices(new ResultCallback<Set<ServiceDescriptor>>() {
            @Override
            public void onError(String error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(final Set<ServiceDescriptor> result) {
                requestFromService(result);
            }

            public void requestFromService(final Set<ServiceDescriptor> result) {
                // Looks the id up in CqeCacheManager rather than in result. This works because
                // ServicesResponseCallback stores the list there before reporting success, and the
                // cached path returns that same list.
                final ServiceDescriptor serviceDescriptor = findServiceOf(CqeManager.this, serviceId);
                if (serviceDescriptor != null) {
                    // The caller's params are copied and the common params are added on top.
                    final Map params1 = buildParams(CqeManager.this, params);
                    executeRequest(CqeManager.this, context, serviceDescriptor, params1, headers, postPayload,
                            callback, parsedAdditionalData);
                } else {
                    callback.onError("No service found for id " + serviceId);
                }
            }
        }, cqeLinksOverrideUrl);
    }

    public void requestService(final String serviceId, final ResultCallback callback, boolean fetchIfMissing) {
        if (isCqeDisabled()) {
            callback.onError("CQE not allowed");
            return;
        }
        // Yields the descriptor itself, not a service response. With fetchIfMissing false, a local
        // miss is an error and no network call is made.
        final ServiceDescriptor service = findServiceById(serviceId);
        if (service != null) {
            callback.onSuccess(service);
            return;
        }
        if (!fetchIfMissing) {
            callback.onError("Service descriptor for id: " + serviceId + " not found locally");
            return;
        }
        requestServicesWith(new ResultCallback<Set<ServiceDescriptor>>() {
            @Override
            public void onError(String error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(Set<ServiceDescriptor> result) {
                lookupService(result);
            }

            public void lookupService(Set<ServiceDescriptor> result) {
                ServiceDescriptor desc = findServiceOf(CqeManager.this, serviceId);
                if (desc != null) {
                    callback.onSuccess(desc);
                } else {
                    callback.onError("Service descriptor for id: " + serviceId + " not found");
                }
            }
        });
    }

    public void request(final Context context, final String serviceId, final Map params, final Map headers,
                        final JSONObject additionalData, final ResultCallback callback) {
        final Map params1 = new HashMap();
        final Map headers1 = new HashMap();
        String httpMethod = "GET";
        String postPayload = null;
        // When additionalData is present it fully replaces the params and headers arguments. Its
        // query, headers, method and payload are used instead; a method other than GET, such as
        // POST, takes the payload from post_payload, while GET leaves it null.
        if (additionalData != null) {
            AdditionalData data = new AdditionalData(additionalData, logger);
            params1.putAll(data.getQuery());
            headers1.putAll(data.getHeaders());
            httpMethod = data.getRequestMethod();
            if (!"GET".equalsIgnoreCase(httpMethod)) {
                postPayload = data.getPostPayload();
            }
        } else {
            if (params != null) {
                params1.putAll(params);
            }
            if (headers != null) {
                headers1.putAll(headers);
            }
        }
        // Added after the caller's headers in both branches, so it overwrites any x-cqe-features
        // value the caller supplied.
        addFeatureHeaders(headers1);
        // Requests built from additionalData skip the required-params check in performRequest.
        boolean parsedAdditionalData = additionalData != null;
        if (useMockServices.get()) {
            // Mock mode resets all per-user state and the dispatcher on every request. The
            // override URL is used only when the cached service list is missing or expired.
            reset();
            sendServiceRequest(context, serviceId, params1, headers1, postPayload, callback, parsedAdditionalData,
                    "https://qa.service.example/cqe.web/services");
        } else {
            sendServiceRequest(context, serviceId, params1, headers1, postPayload, callback, parsedAdditionalData, null);
        }
    }

    public final void performRequest(Context context, ServiceDescriptor serviceDescriptor, Map params, Map headers,
                                     String postPayload, ResultCallback callback, boolean hasAdditionalData) {
        Set requiredParams = serviceDescriptor.getRequiredParams();
        // user_id is never demanded from callers because ServiceRequestTask.getSsoParamsWithUser
        // adds it. The removal changes the set held by the cached descriptor itself.
        requiredParams.remove("user_id");
        if (!hasAdditionalData) {
            if (Logger2.isNotEmpty(requiredParams)) {
                if (StringUtils.isEmpty(params)) {
                    callback.onError("Required params are not passed");
                    return;
                }
                // Missing names are joined with trailing spaces. For example, required {account,
                // period} with only period passed gives the error "Following required params were
                // missed: account ".
                StringBuilder sb = new StringBuilder();
                Iterator it = requiredParams.iterator();
                while (it.hasNext()) {
                    String requiredParam = (String) it.next();
                    if (!params.containsKey(requiredParam)) {
                        sb.append(requiredParam).append(" ");
                    }
                }
                if (sb.length() > 0) {
                    callback.onError("Following required params were missed: " + sb);
                    return;
                }
            }
        }
        RequestDispatcher dispatcher = RequestDispatcher.getInstance();
        // The response callback gets the descriptor name as its cache key and the manager's
        // current responseCache map, so it caches into the map that is live at submit time.
        dispatcher.submit(new ServiceRequestTask(dispatcher, serviceDescriptor.getEndpoint(), postPayload, headers, params,
                context), new ServiceResponseCallback(serviceDescriptor.getName(), callback, responseCache));
    }

    public void requestDefaultServices() {
        // Fetches or reuses the service list only to warm the cache; the result is merely logged.
        requestServicesWith(defaultCallback);
    }


    /**
     * Requests available CQE services
     */
    public void requestServicesWith(ResultCallback callback) {
        fetchServices(callback, null);
    }

    /**
     * Fetches available CQE services
     */
    public void fetchServices(ResultCallback callback, String cqeLinksOverrideUrl) {
        // A cached list gives synchronous success with a read-only view. Otherwise the list URL
        // comes from the override, or from LinksCache links of type cqe, and the download is
        // stored by ServicesResponseCallback.
        if (isCqeDisabled()) {
            callback.onError("CQE not allowed");
            return;
        }
        final CqeCacheManager servicesCache = CqeCacheManager.getInstance();
        final Set<ServiceDescriptor> cachedServices = servicesCache.getServices();
        if (!Logger2.isEmpty(cachedServices)) {
            callback.onSuccess(cachedServices);
        } else {
            final ServiceLinksCallback cb = new ServiceLinksCallback(callback);
            if (StringUtils.isNotEmpty(cqeLinksOverrideUrl)) {
                cb.requestLinks(cqeLinksOverrideUrl);
            } else {
                LinksCache.getInstance().requestLinks("cqe", cb);
            }
        }
    }

    /**
     * Clears the pending popup message.
     */
    public void clearPending() {
        pendingPopup.set(null);
    }

    public final void addFeatureHeaders(Map headers) {
        if (FeaturesHelper.getInstance().isOpenOrderEntry()) {
            // Only a single feature value is sent; the header is absent when open order entry is
            // off.
            headers.put("x-cqe-features", "open_order_entry");
        }
    }

    public void addListener(PendingTasksListener l) {
        listeners.add(l);
    }

    public final boolean isLoginMessagesRequired(final PersistentStorage persistentStorage) {
        // The forced flag always requires messages. Otherwise features must be enabled and either
        // this is the first login today or no message has been shown since local midnight.
        if (forceMessageFlag.getOrDefault(true)) {
            return true;
        }
        final FeaturesHelper featuresHelper = FeaturesHelper.getInstance();
        return featuresHelper.isEnabled() &&
                (featuresHelper.isFirstLoginToday() ||
                        CqeManager.getTodayStartMillis() > persistentStorage.lastShownCqeLoginMessages());
    }

    public final boolean isPendingTasksRequired(final PersistentStorage persistentStorage) {
        // True when forced, or when no successful check has been recorded since local midnight.
        // For example, a last check yesterday at 18:00 gives true, while today at 08:00 gives
        // false.
        return forceTasksFlag.getOrDefault(true) ||
                CqeManager.getTodayStartMillis() > persistentStorage.lastSuccessCqePortalPendingTasks();
    }

    public void reset() {
        clearPending();
        loginMessagePositive = false;
        // A new map rather than a clear: callbacks already submitted keep the old map, so their
        // results do not reappear in the cache after reset.
        responseCache = new ConcurrentHashMap();
        state = CqeState.EMPTY;
        RequestDispatcher.getInstance().clear();
    }

    public void setCustomLogger(Logger logger) {
        this.customLogger = logger;
    }

    public ConfigItem getResponse(String serviceId) {
        return (ConfigItem) responseCache.get(serviceId);
    }

    public CqeMessage getPendingPopup() {
        return (CqeMessage) pendingPopup.get();
    }

    public final ServiceDescriptor findServiceById(String serviceId) {
        final CqeCacheManager servicesCache = CqeCacheManager.getInstance();
        final Set<ServiceDescriptor> cachedServices = servicesCache.getServices();
        ServiceDescriptor service = null;
        // Linear scan by name over the cached list. It returns null when the id is empty, the list
        // is missing or expired, or nothing matches. With duplicate names, whichever the HashSet
        // iterates first wins.
        if (!StringUtils.isEmpty(serviceId) && !Logger2.isEmpty(cachedServices)) {
            for (ServiceDescriptor desc : cachedServices) {
                if (serviceId.equals(desc.getName())) {
                    service = desc;
                    break;
                }
            }
        }
        return service;
    }

    public final Map buildServiceParams(Map additionalParams) {
        // Copies the caller map, so the argument is never changed. The common keys below overwrite
        // caller values with the same names, and the result is read-only.
        final Map params = additionalParams != null ? new HashMap(additionalParams) : new HashMap();
        params.put("lang", LanguageManager.getAppLocale().toString());
        params.put("platform", getPlatformName());
        String uid = MacAddressProvider.getInstance().getCompositeKey();
        // hardware_info is omitted rather than sent empty when no composite key is available.
        if (StringUtils.isNotEmpty(uid)) {
            params.put("hardware_info", uid);
        }
        if (AllowedFeatures.isHsbcMode()) {
            final AuthProvider provider = FeatureManager.INSTANCE.getRegion();
            // region is added only when a provider is configured in this mode.
            if (provider != null) {
                params.put("region", provider.getRegion());
            }
        }
        return Collections.unmodifiableMap(params);
    }

    public boolean isServiceAvailable(String serviceId) {
        if (isCqeDisabled()) {
            return false;
        }
        final ConfigItem configItem = (ConfigItem) responseCache.get(serviceId);
        // No cached response counts as available; a cached one decides by its validity.
        return configItem != null ? configItem.isValid() : true;
    }

    /**
     *
     * @return custom logger that was set, or default CqeManager logger if no custom one set.
     */
    public Logger getActiveLogger() {
        return customLogger != null ? customLogger : logger;
    }

    public void setPendingPopup(CqeMessage message) {
        pendingPopup.set(message);
    }

    public interface PendingTasksListener {
        void onPendingTasksReady();
    }

    /**
     * Request overrides read from a JSON object with optional headers and query objects,
     * post_payload (an empty string when absent) and request_method (GET when absent).
     */
    public static class AdditionalData {

        public final Map headers = new HashMap();
        public final String postPayload;
        public final Map query = new HashMap();
        public final String requestMethod;
        public final Logger logger;

        public AdditionalData(JSONObject jsonData, Logger logger) {
            this.logger = logger;
            final JSONObject jsonHeaders = jsonData.optJSONObject("headers");
            if (jsonHeaders != null) {
                fillMap(jsonHeaders, headers);
            }
            final JSONObject jsonQuery = jsonData.optJSONObject("query");
            if (jsonQuery != null) {
                fillMap(jsonQuery, query);
            }
            postPayload = jsonData.optString("post_payload");
            requestMethod = jsonData.optString("request_method", "GET");
        }

        public final void fillMap(final JSONObject jsonData, final Map map) {
            for (final Iterator it = jsonData.keys(); it.hasNext(); ) {
                final String key = (String) it.next();
                try {
                    // A key whose value getString rejects is logged and skipped, and the remaining
                    // keys are still copied.
                    map.put(key, jsonData.getString(key));
                } catch (JSONException e) {
                    logger.err(".AdditionalData.fillMap can't get string value for key: " + key + ". Skipped");
                }
            }
        }

        public Map getHeaders() {
            return headers;
        }

        public String getPostPayload() {
            return postPayload;
        }

        public String getRequestMethod() {
            return requestMethod;
        }

        public Map getQuery() {
            return query;
        }
    }

    /**
     * Turns the raw services-list response into parsed descriptors through CqeCacheManager and
     * reports them to the wrapped callback.
     */
    public static class ServicesResponseCallback extends BaseCallback implements ResultCallback {

        public ServicesResponseCallback(ResultCallback callback) {
            super(callback);
        }

        @Override
        public void onError(String error) {
            callback.onError(error);
        }

        @Override
        public void onSuccess(final Object result) {
            parseServices((byte[]) result);
        }

        public void parseServices(final byte[] data) {
            // Bytes are decoded with the platform default charset.
            final String str = new String(data);
            try {
                CqeCacheManager.getInstance().store(str);
                // Reports the cache's view, not a freshly parsed set. An empty services array
                // gives onSuccess(null), because getServices returns null for an empty set.
                callback.onSuccess(CqeCacheManager.getInstance().getServices());
            } catch (JSONException e) {
                callback.onError("Not well formed JSON. Parse error: " + e.getMessage());
            }
        }
    }

    /**
     * HTTP task for one service call. The per-request headers go to the base constructor, while
     * getHeaders returns the shared default headers.
     */
    public static class ServiceRequestTask extends BaseRequestTask {

        public ServiceRequestTask(RequestDispatcher dispatcher, String serviceUrl, String postPayload, Map headers, Map query,
                                  Context context) {
            super(dispatcher, serviceUrl, postPayload, headers, query, context);
        }

        @Override
        public String getTaskName() {
            return "CQEServiceRequestHTTPTask";
        }

        @Override
        public Map getHeaders() {
            return getDefaultHeaders();
        }

        @Override
        public Map getSsoParams(RestWebAppSsoParamsMgr.SsoParams ssoParams) {
            // SSO values become plain request params: the XYZAB token, the user id, a fixed
            // SERVICE value and the client app name.
            final Map ssoAsParams = new HashMap();
            ssoAsParams.put("XYZAB", ssoParams.getXyzabToken());
            ssoAsParams.put("USERID", ssoParams.getUserId());
            ssoAsParams.put("SERVICE", "WEB_APP_ACTION");
            ssoAsParams.put("client_app", ClientInfo.getClientAppName());
            return ssoAsParams;
        }

        @Override
        public Map getSsoParamsWithUser(RestWebAppSsoParamsMgr.SsoParams ssoParams) {
            final Map ssoParameters = super.getSsoParamsWithUser(ssoParams);
            // Adds user_id on top of the base result; this is the parameter performRequest leaves
            // out of its required check.
            ssoParameters.put("user_id", ssoParams.getUserId());
            return ssoParameters;
        }

        @Override
        public RestWebAppSsoParamsMgr.SSOTypeForWebApps getSsoType() {
            return RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2;
        }
    }

    public static class ServicesRequestTask extends SimpleRequestTask {

        public ServicesRequestTask(RequestDispatcher dispatcher, String url) {
            super(dispatcher, url, null, null, null);
        }

        @Override
        public String getTaskName() {
            return "CQEServicesRequestHTTPTask";
        }

        @Override
        public Map getHeaders() {
            return getDefaultHeaders();
        }
    }

    /**
     * Resolves the service-list URL from the links lookup, then downloads the list; requestLinks
     * is also called directly when an override URL is given.
     */
    public static class ServiceLinksCallback extends BaseCallback implements LinksCallback {

        public ServiceLinksCallback(ResultCallback callback) {
            super(callback);
        }

        @Override
        public void deliver(Map linksByType) {
            List<LinkItem> cqeServices = (List<LinkItem>) linksByType.get("cqe");
            if (!Logger2.isEmpty(cqeServices)) {
                // Only the first cqe link is used, and an empty resolved URL is reported as an
                // error instead of being requested.
                final String servicesUrl = cqeServices.get(0).getResolvedUrl();
                if (StringUtils.isNotEmpty(servicesUrl)) {
                    requestLinks(servicesUrl);
                } else {
                    callback.onError("Links received but service link empty");
                }
            } else {
                callback.onError("No link received for service");
            }
        }

        public void requestLinks(String servicesUrl) {
            RequestDispatcher dispatcher = RequestDispatcher.getInstance();
            dispatcher.submit(new ServicesRequestTask(dispatcher, servicesUrl),
                    new ServicesResponseCallback(callback));
        }
    }

    /**
     * Parses one service response into a ConfigItem and caches it under the service name in the
     * map it was given.
     */
    public static class ServiceResponseCallback extends BaseCallback implements ResultCallback {
        public final String serviceId;
        public final Map responses;

        public ServiceResponseCallback(String serviceId, ResultCallback callback, Map responses) {
            super(callback);
            this.serviceId = serviceId;
            this.responses = responses;
        }

        @Override
        public void onSuccess(final Object result) {
            parseResponse((byte[]) result);
        }

        public void parseResponse(final byte[] data) {
            final String str = new String(data);
            try {
                ConfigItem cqeRs = ConfigItem.parse(str);
                // The debug swap keeps text, validity, positive flag and the raw JSON, but sets
                // the button text to "Debug URL" and passes null or false for the other
                // constructor arguments.
                if (StringUtils.isNotEmpty(debugUrl)) {
                    cqeRs = new ConfigItem(debugUrl, "Debug URL", cqeRs.getText(), null, false, false, cqeRs.isValid(),
                            cqeRs.getPositiveFlag(), new JSONObject(str));
                }
                // Only valid items are cached, so an invalid one is requested again next time; the
                // caller receives the item either way.
                if (cqeRs.isValid()) {
                    responses.put(serviceId, cqeRs);
                }
                callback.onSuccess(cqeRs);
            } catch (JSONException e) {
                callback.onError("Service response processing error: " + e.getMessage());
            }
        }
    }

    static {
        // Runs after all static fields above are initialised, so both task types see these three
        // entries.
        defaultHeaders.put("Accept-Charset", "utf-8");
        defaultHeaders.put("Accept", "application/json");
        defaultHeaders.put("Content-Type", "application/json");
    }
}
