package atws.activity.melneno;

import account.Account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseActivity;
import atws.activity.base.SectionFragment;
import atws.activity.base.SubscriptionHost;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.OpenDownloadedContentBcastReceiver;

import control.ConnectionController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import text.StringUtils;

import utils.UrlParams;

import melneno.CustomDataFiller;
import melneno.WebAppUrlHolder;
import melneno.WebDrivenCommand;
import melneno.WebDrivenRequest;
import melneno.WebDrivenSsoProvider;

/**
 * The data side of a web-driven screen (a web app with native features): it outlives the fragment that shows
 * the web app (the {@link WebDrivenHost}) and talks both ways.
 * <ul>
 * <li>Subscribing ({@link #onSubscribe}) registers the web-driven command of {@link #getCommandType()} with the
 * connection, then runs {@link #onSubscribeImpl()}, which loads the page.</li>
 * <li>A page URL arrives as a {@link WebAppUrlHolder} ({@link #onUrlHolder}); the host loads it, now or when it
 * binds.</li>
 * <li>Messages of the web app ({@link #onWebAppMessage}: {"action": ..., "data": {...}}) go to
 * {@link #handleAction}: the supported actions are sent to the server as web-driven requests, the rest go to
 * {@link #preProcessCustomSentData}; a non-null answer goes back to the web app.</li>
 * <li>Server messages for the command ({@link #onCommandMessage}) go through
 * {@link #preProcessReceivedData}; a non-null result is sent to the web app.</li>
 * </ul>
 * Subclasses override the hooks; several hooks answer to more than one name (getCommandType/commandType,
 * getCustomDataFiller/customDataFiller/createCustomDataFiller, handleError/errorHandle, ...): the first name
 * is the one called, each falls back to the next.
 */
public abstract class WebDrivenSubscription extends atws.shared.activity.base.ActivityHost implements RestWebAppUrlLogic.UrlLogicCallback {

    /** The icon at the left of the toolbar that a web app asks for. */
    public enum LeftIconType {
        BACK("back", TwsToolbar.NavDefaultDrawable.BACK),
        CLOSE("close", TwsToolbar.NavDefaultDrawable.CLOSE);

        private final String m_codeName;
        private final TwsToolbar.NavDefaultDrawable m_navDrawable;

        LeftIconType(String codeName, TwsToolbar.NavDefaultDrawable navDrawable) {
            m_codeName = codeName;
            m_navDrawable = navDrawable;
        }

        public String codeName() {
            return m_codeName;
        }

        public TwsToolbar.NavDefaultDrawable navDrawable() {
            return m_navDrawable;
        }

        /** Null for an unknown code name. */
        public static LeftIconType getByCodeName(String codeName) {
            for (LeftIconType type : values()) {
                if (type.m_codeName.equalsIgnoreCase(codeName)) {
                    return type;
                }
            }
            return null;
        }
    }

    /** The configure menu that covers the page; the host hears each change (onConfigureMenu). */
    public class ConfigureMenuController {
        private volatile WebappConfigureMenuState m_state = WebappConfigureMenuState.CLOSED;

        public WebappConfigureMenuState state() {
            return m_state;
        }

        public boolean isOpen() {
            return m_state.isOpen();
        }

        /** Opens the menu: the web app is told to go to configure mode. */
        public void open(WebappConfigureMenuState state) {
            setState(state);
            sendConfigureMode(state.isOpen());
        }

        /** Closes the menu: the web app is told to leave configure mode. */
        public void close() {
            setState(WebappConfigureMenuState.CLOSED);
            sendConfigureMode(false);
        }

        /** The state as the web app reports it. */
        public void setState(WebappConfigureMenuState state) {
            if (state == null || state == m_state) {
                return;
            }
            m_state = state;
            runOnUiThread(() -> {
                WebDrivenHost host = getWebAppBridge();
                if (host instanceof WebDrivenFragment) {
                    ((WebDrivenFragment<?>) host).onConfigureMenu(state);
                }
            });
        }
    }

    private static final AtomicInteger s_idCounter = new AtomicInteger();

    public final AtomicBoolean urlLoaded = new AtomicBoolean(false);

    private final String m_webAppId = "wd" + s_idCounter.incrementAndGet();
    private final ConfigureMenuController m_configureMenu = new ConfigureMenuController();
    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
    private volatile WebDrivenHost m_host;
    private volatile WebDrivenCommand m_command;
    private volatile WebAppUrlHolder m_pendingUrl;
    private volatile String m_pageUrl;
    private volatile boolean m_pageLoaded;
    private Account m_account;
    private volatile boolean m_webAppConnected;

    public WebDrivenSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /** The key of the page's own settings on this device (AppConfig). */
    public String getStorageKey() {
        return "webapp.settings." + getClass().getSimpleName();
    }

    /** The page's settings saved on this device (JSON text), null when none are. */
    public String getLocalSettings() {
        String key = getStorageKey();
        return StringUtils.isNotEmpty(key) ? atws.shared.persistent.AppConfig.instance.getString(key, null) : null;
    }

    // ------------------------------------------------------------------ the host

    /** The web app's host: the one set, else the bound fragment when it hosts the web app. */
    public WebDrivenHost getWebAppBridge() {
        WebDrivenHost host = m_host;
        if (host != null) {
            return host;
        }
        Object fragment = host();
        return fragment instanceof WebDrivenHost ? (WebDrivenHost) fragment : null;
    }

    public WebDrivenHost consumer() {
        return getWebAppBridge();
    }

    public WebDrivenHost webDrivenHost() {
        return getWebAppBridge();
    }

    public WebDrivenHost getWebDrivenHost() {
        return getWebAppBridge();
    }

    public WebDrivenHost webAppHost() {
        return getWebAppBridge();
    }

    /** Binds a host that is no fragment (e.g. a section view); null unbinds. A waiting page is loaded. */
    public void setWebDrivenHost(WebDrivenHost host) {
        m_host = host;
        if (host == null) {
            m_pageLoaded = false;
        }
        loadPendingUrl();
    }

    /** Called by the fragment when its web view is ready: a page that came before is loaded now. */
    public void onHostReady() {
        loadPendingUrl();
    }

    private void loadPendingUrl() {
        WebAppUrlHolder pending = m_pendingUrl;
        if (pending != null && getWebAppBridge() != null) {
            onUrlHolder(pending);
        }
    }

    // ------------------------------------------------------------------ subscribing

    public boolean canSubscribe() {
        return true;
    }

    @Override
    public void onSubscribe() {
        if (!canSubscribe()) {
            return;
        }
        start();
    }

    /** Starts the web app (see loadWebApp). */
    public void start() {
        loadWebApp();
    }

    /** Loads the web app: its command goes to the server and the page loads. */
    public void loadWebApp() {
        startCommand();
        initWebApp();
        onSubscribeImpl();
    }

    /** Loads the page of the URL holder; false when nothing can show it now. */
    public boolean loadWebApp(WebAppUrlHolder urlHolder) {
        return onUrlHolder(urlHolder);
    }

    /** Forgets the data of the last load before the web app loads again. */
    public void prepareForLoad() {
        resetWebAppState();
    }

    /** The name the payloads of this web app's requests carry (its data id). */
    public String payloadName() {
        return getDataId();
    }

    @Override
    public void onFragmentAttached(SectionFragment fragment) {
        super.onFragmentAttached(fragment);
        bind(fragment);
    }

    @Override
    public void onFragmentDetached(SectionFragment fragment) {
        unbind(fragment);
        super.onFragmentDetached(fragment);
    }

    /** The fragment that shows the web app is attached. */
    public void bind(SectionFragment fragment) {
    }

    /** The fragment that shows the web app goes. */
    public void unbind(SectionFragment fragment) {
    }

    @Override
    public void onUnsubscribe() {
        stop();
    }

    /** Stops the web app's command. */
    public void stop() {
        cancelRequest();
    }

    // ------------------------------------------------------------------ the web app's command

    /** The page is loaded (the same flag as urlLoaded). */
    public final AtomicBoolean loaded = urlLoaded;
    /** Data came for the current command. */
    public final AtomicBoolean dataReceived = new AtomicBoolean(false);

    /** Sends the web app's command (when it has a type) to the server. */
    public void startCommand() {
        WebDrivenCommand.Type type = getCommandType();
        if (type != null && isCommandSupported()) {
            dataReceived.set(false);
            prepareCommand();
            m_command = new WebDrivenCommand(commandId(), commandCallback(), type.type());
            ConnectionController.getInstance().setCommand(m_command);
            onCommandStarted();
        }
    }

    /** Stops the command sent by {@link #startCommand()}. */
    public void cancelRequest() {
        WebDrivenCommand command = m_command;
        if (command != null) {
            ConnectionController.getInstance().unsetCommand(command);
            m_command = null;
            onCommandStopped();
        }
    }

    /** Hook before the command is sent. */
    public void prepareCommand() {
    }

    /** The page is ready: the web app starts with the handshake that createCustomDataFiller() fills, as the fragment sends it. */
    public void startWebApp() {
        CustomDataFiller filler = createCustomDataFiller();
        if (filler == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            filler.fill(data);
            sendToWebApp(new JSONObject().put("action", "handshake").put("data", data));
        } catch (JSONException e) {
            logger().err(".startWebApp", e);
        }
    }

    /** The listener that a command the subscription makes itself hands its messages to. */
    public WebDrivenCommand.Listener commandParams() {
        return commandCallback();
    }

    /** Sets up the subscription's own state once it is subscribed (initSubscription). */
    public void prepareSubscription() {
        initSubscription();
    }

    /** The subscription goes: the page's state is forgotten. */
    public void cleanupWebApp() {
        clearWebAppState();
    }

    public void onCommandStarted() {
    }

    public void onCommandStopped() {
    }

    /** Prepares the page before it loads. */
    public void initWebApp() {
        prepareWebApp();
    }

    /** The request data the web app's requests carry (the handshake payload by default). */
    public CustomDataFiller createWebAppRequest() {
        return createCommandRequest();
    }

    public CustomDataFiller createCommandRequest() {
        return createCommand();
    }

    public CustomDataFiller createCommand() {
        return createHandshakePayload();
    }

    /** The web app talks to the server through a command. */
    public boolean isCommandSupported() {
        return getCommandType() != null;
    }

    /** The type of the messages of the web app's command ("bot", "prf", ...). */
    public String messageType() {
        WebDrivenCommand.Type type = getCommandType();
        return type != null ? type.type() : null;
    }

    /** The app features the web app may use, sent in its handshake. */
    public List getFeatures() {
        return new ArrayList();
    }

    /** Adds the state of the session: connected, and the account. */
    public JSONObject putStateAttributes(JSONObject attributes) throws JSONException {
        attributes.put("connected", ConnectionController.getInstance().isConnected());
        Account account = currentAccount();
        if (account != null) {
            attributes.put("account", account.accountId());
        }
        return attributes;
    }

    /** Adds the features of the app that the web app may use. */
    public JSONObject putBotAttributes(JSONObject attributes) throws JSONException {
        attributes.put("features", new JSONArray(getFeatures()));
        return attributes;
    }

    /** Adds the page of the web app and its id. */
    public JSONObject putPageAttributes(JSONObject attributes) throws JSONException {
        attributes.put("page", StringUtils.notNull(getStartPage()));
        attributes.put("id", requestId());
        return attributes;
    }

    /** The attributes of the handshake answer: session state, features and page. */
    public JSONObject fillAttributes(JSONObject attributes) throws JSONException {
        return putPageAttributes(putBotAttributes(putStateAttributes(attributes)));
    }

    /** The attributes as the web app takes them: {"attributes": attributes}. */
    public JSONObject wrapAttributes(JSONObject attributes) throws JSONException {
        return new JSONObject().put("attributes", attributes);
    }

    public String commandId() {
        return requestId();
    }

    public String getCommandId() {
        return commandId();
    }

    /** The id of the data that the requests of this web app carry. */
    public String getDataId() {
        return requestId();
    }

    public WebDrivenCommand.Listener commandCallback() {
        return commandListener();
    }

    public WebDrivenCommand.Listener getCommandListener() {
        return commandCallback();
    }

    /** The page is loaded and a host shows it, so messages reach it. */
    public boolean isWebAppReady() {
        return loaded.get() && getWebAppBridge() != null;
    }

    /** A refresh may run now: the page is loaded. */
    public boolean isRefreshAllowed() {
        return loaded.get();
    }

    /** Asks the server again for the page's data; full also reloads the page. */
    public void refreshData(boolean full) {
        if (full) {
            reload();
        } else {
            refreshContent();
        }
    }

    public void refreshContent() {
        loadContent();
    }

    /** Sends the command again, so the server answers with fresh data. */
    public void loadContent() {
        cancelRequest();
        startCommand();
    }

    /** Unsubscribes; clear also forgets the state of the page. */
    public void stopSubscription(boolean clear) {
        if (isSubscribed()) {
            setSubscribed(false);
            onUnsubscribe();
        }
        if (clear) {
            urlLoaded.set(false);
            m_pendingUrl = null;
            clearState();
        }
    }

    /** Loads the page: the custom URL, else the web app's own page. */
    public void onSubscribeImpl() {
        String url = customUrl();
        if (StringUtils.isEmpty(url)) {
            url = getHtmlFileName();
        }
        onUrlHolder(new WebAppUrlHolder(url, false));
    }

    /** Hook before the page loads. */
    public void prepareWebApp() {
    }

    public void clearState() {
    }

    @Override
    public void onDisconnect() {
        m_webAppConnected = false;
        super.onDisconnect();
    }

    // ------------------------------------------------------------------ hooks (first name is called)

    public WebDrivenCommand.Type getCommandType() {
        return commandType();
    }

    public WebDrivenCommand.Type commandType() {
        return null;
    }

    public CustomDataFiller getCustomDataFiller() {
        return customDataFiller();
    }

    public CustomDataFiller customDataFiller() {
        return createCustomDataFiller();
    }

    public CustomDataFiller createCustomDataFiller() {
        return createWebAppRequest();
    }

    public CustomDataFiller createHandshakePayload() {
        return createDataHandler();
    }

    /** The navigation icon the web app asked for ("native_header"); null keeps the screen's own. */
    private TwsToolbar.NavDefaultDrawable m_navDrawable;

    public void applyNavDrawable(TwsToolbar.NavDefaultDrawable drawable) {
        m_navDrawable = drawable;
    }

    /** Puts the asked navigation icon on the toolbars of the screen (UI thread). */
    public void updateToolbar() {
        Activity activity = activity();
        if (m_navDrawable != null && activity instanceof BaseActivity) {
            for (TwsToolbar toolbar : ((BaseActivity<?>) activity).getTwsToolbars()) {
                toolbar.setNavigationType(m_navDrawable);
            }
        }
    }

    public DataHandler createDataHandler() {
        return null;
    }

    /** The custom data of the command's payload, as a subscription hands it in. */
    public static class DataHandler extends CustomDataFiller {
        public DataHandler() {
            super((String) null, null);
        }
    }

    /** Adds nothing of its own to the payload. */
    public static class DefaultDataHandler extends DataHandler {
    }

    public WebDrivenSsoProvider getSsoProvider() {
        return ssoProvider();
    }

    public WebDrivenSsoProvider ssoProvider() {
        return null;
    }

    public boolean handleError(int errorCode, String errorMsg) {
        return errorHandle(errorCode, errorMsg);
    }

    /** Shows the error where the page would be. */
    public boolean errorHandle(int errorCode, String errorMsg) {
        WebDrivenHost host = getWebAppBridge();
        if (host == null) {
            logger().err(".errorHandle: no host for " + errorCode + " " + errorMsg);
            return false;
        }
        runOnUiThread(() -> WebDrivenHost.showLoadResult(errorCode, errorMsg, host));
        return true;
    }

    /** The page of a web app that ships with the app; null for remote web apps. */
    public String getHtmlFileName() {
        return getHtmlPage();
    }

    public String getHtmlPage() {
        return webAppPage();
    }

    public String webAppPage() {
        return getStartPage();
    }

    /** The start page of a web app that ships with the app. */
    public String getStartPage() {
        return null;
    }

    public String customUrl() {
        return webAppUrl();
    }

    /** The URL of the page when the subscription gives it itself; null: the links service's. */
    public String webAppUrl() {
        return null;
    }

    /** Actions of the web app that are requests to the server. */
    public List<String> supportedActions() {
        return actionNames();
    }

    /** The names of the actions that go to the server (a new list a subclass may add to). */
    public List<String> actionNames() {
        return new ArrayList<>();
    }

    /** The web app's page is ready. */
    public void onWebAppReady() {
    }

    /** Sets up the subscription's own state once it is subscribed. */
    public void initSubscription() {
    }

    private final Map<String, JSONObject> m_queuedCommands = new LinkedHashMap<>();

    /** Keeps a server command for the web app until flushPendingActions hands it on (one per command name). */
    public void queueCommand(String cmdId, String cmd, String data) {
        try {
            JSONObject message = new JSONObject().put("action", cmd).put("id", cmdId).put("data", data);
            synchronized (m_queuedCommands) {
                m_queuedCommands.put(cmd, message);
            }
        } catch (JSONException e) {
            logger().err(".queueCommand " + cmd, e);
        }
    }

    /** Sends the queued commands of the given names to the web app. */
    public void flushPendingActions(Collection<String> commandNames) {
        for (String name : commandNames) {
            JSONObject message;
            synchronized (m_queuedCommands) {
                message = m_queuedCommands.remove(name);
            }
            if (message != null) {
                sendToWebApp(message);
            }
        }
    }

    /** A server message for the web app; the result (null: nothing) is sent to it. */
    /** A notification of the server for this web app (the "notification" object of a command message); subclasses act on it. */
    public void onNotification(JSONObject notification) {
    }

    public String preProcessReceivedData(JSONObject json) {
        return processPayload(json);
    }

    /** The server message's payload for the web app; null sends nothing. */
    public String processPayload(JSONObject json) {
        return handleServerMessage(json);
    }

    /** A server message of the web app's command: what goes on to the web app (processData), null for nothing. */
    public String handleServerMessage(JSONObject json) {
        return processData(json);
    }

    /** The server asks the user to confirm: the prompt goes to the web app, which shows it. */
    public void onPromptData(JSONObject data) {
        try {
            sendToWebApp(new JSONObject().put("action", "prompt").put("data", data));
        } catch (JSONException e) {
            logger().err(".onPromptData", e);
        }
    }

    public String processData(JSONObject json) {
        return processDataDefault(json);
    }

    /** What processData does when a subclass doesn't change it: buildReply. */
    public String processDataDefault(JSONObject json) {
        return buildReply(json);
    }

    /** The message for the web app made of a server message; null sends nothing. */
    public String buildReply(JSONObject json) {
        return json != null ? json.toString() : null;
    }

    /** A custom action of the web app; the result (null: nothing) is sent back to it. */
    public String preProcessCustomSentData(JSONObject messageData, String action) throws JSONException {
        return processCustomSentData(messageData, action);
    }

    public String processCustomSentData(JSONObject messageData, String action) throws JSONException {
        logger().warning(".preProcessCustomSentData unhandled action '" + action + "'");
        return null;
    }

    /** An event of the web app ({"action":"event"}). */
    public void onWebAppEvent(JSONObject json) {
    }

    /** Sends the user's input to the web app: {"action":"user_input","data":data}. */
    public void sendUserInput(JSONObject data) throws JSONException {
        sendToWebApp(new JSONObject().put("action", "user_input").put("data", data));
    }

    /** Extra parameters of the page's URL; none by default. */
    public String getUrlParams() {
        return null;
    }

    /** The keyboard the web app asks for ("user_input_on"/"user_input_off"). */
    public void onUserInput(String action, JSONObject message) {
    }

    /** A URL the web app wants instead of the one it opens; null keeps it. */
    public String getUrlOverride(JSONObject message) {
        return null;
    }

    public void onDataReceived(String jsonString) {
    }

    public void injectJs() {
    }

    public void onPageLoaded() {
    }

    public void onNewIntent() {
        urlLoaded.set(false);
        onSubscribeImpl();
    }

    public boolean isWebAppAllowed() {
        return true;
    }

    public void onUrlHandled() {
    }

    public String getWidgetId() {
        return null;
    }

    /** Sends what is still pending when the web app goes (e.g. FYIs of started commands). */
    public void sendPendingFyi() {
    }

    /** The key that tells this web app's subscriptions apart. */
    public String getUniqueKey() {
        return String.valueOf(getSubscriptionKey());
    }

    /** The back press for the web app; a message that waits for its answer by default. */
    public BackPressMessage buildBackPressMessage() {
        return prepareBackPress();
    }

    public BackPressMessage prepareBackPress() {
        return createCancelMessage();
    }

    public BackPressMessage createCancelMessage() {
        return new BackPressMessage("{\"action\":\"back\"}");
    }

    // ------------------------------------------------------------------ loading

    @Override
    public Activity activity() {
        WebDrivenHost host = getWebAppBridge();
        Activity activity = host != null ? host.activity() : null;
        return activity != null ? activity : super.activity();
    }

    @Override
    public void showError(int errorCode, String errorMsg) {
        handleError(errorCode, errorMsg);
    }

    /** The page that waits for the host to bind; null drops it. */
    public void setPendingAction(WebAppUrlHolder urlHolder) {
        m_pendingUrl = urlHolder;
    }

    /** The URL data of the page arrived ({"url"}), before the page loads. */
    public void onUrlData(JSONObject urlData) {
    }

    /** What runs when the page shows: the callbacks that createCallbacks() builds. */
    public static class Callbacks {
        private final List<Runnable> m_onShown = new java.util.concurrent.CopyOnWriteArrayList<>();

        public Callbacks onShown(Runnable action) {
            m_onShown.add(action);
            return this;
        }

        void shown() {
            for (Runnable action : m_onShown) {
                action.run();
            }
        }
    }

    private Callbacks m_callbacks;

    public Callbacks createCallbacks() {
        return new Callbacks();
    }

    /** Hands the page to the host; without one it waits for the host to bind. */
    @Override
    public boolean onUrlHolder(WebAppUrlHolder urlHolder) {
        try {
            onUrlData(new JSONObject().put("url", urlHolder.getUrl()));
        } catch (JSONException e) {
            logger().err(".onUrlHolder can't pass the URL data", e);
        }
        m_pageUrl = urlHolder.getUrl();
        WebDrivenHost host = getWebAppBridge();
        if (host == null) {
            m_pendingUrl = urlHolder;
            return false;
        }
        m_pendingUrl = null;
        urlLoaded.set(true);
        runOnUiThread(() -> host.loadWebViewData(urlHolder));
        return true;
    }

    /** Loads the page again (its URL with fresh parameters): the web view is renewed. */
    public void reload() {
        String url = customUrl();
        if (StringUtils.isEmpty(url)) {
            url = getHtmlFileName();
        }
        WebAppUrlHolder holder = new WebAppUrlHolder(url, false);
        holder.setForceReload(true);
        onUrlHolder(holder);
    }

    public void onUrlReceived(String url, String phxUrl) {
        onUrlHolder(new WebAppUrlHolder(url, false));
    }

    public boolean shouldAutoLoad() {
        return isWebAppAllowed();
    }

    /** The URL the subscription wants shown. */
    public String pageUrl() {
        return m_pageUrl;
    }

    public String getWebAppUrl() {
        return m_pageUrl;
    }

    /** The page finished loading in the host: the create message of the web app goes out. */
    public void onPageLoaded(String url) {
        m_pageLoaded = true;
        m_webAppConnected = ConnectionController.getInstance().isConnected();
        injectJs();
        try {
            fillCreateMessage(new JSONObject(), null);
        } catch (JSONException e) {
            logger().err(".onPageLoaded create message failed", e);
        }
        onPageLoaded();
        if (m_callbacks == null) {
            m_callbacks = createCallbacks();
        }
        m_callbacks.shown();
    }

    /** Fills a request of the web app to the server: its data from source. */
    public void fillDataMessage(JSONObject output, JSONObject source) throws JSONException {
        if (source != null) {
            output.put("data", source);
        }
    }

    /** Fills the create message when the page is in; a subclass sends the web app its opening data. */
    public void fillCreateMessage(JSONObject output, JSONObject source) throws JSONException {
        if (source != null) {
            output.put("data", source);
        }
        applyExtraFields(output, source);
    }

    /** Adds a subclass's own fields to the create message (output); source is the data it carries. */
    public void applyExtraFields(JSONObject output, JSONObject source) throws JSONException {
    }

    /** The account the web app works for; null until one is set. */
    public Account currentAccount() {
        return m_account;
    }

    public void setAccount(Account account) {
        m_account = account;
    }

    @Override
    public void bindHost(ActivityHost host) {
        preBind(host);
        super.bindHost(host);
    }

    @Override
    public void unbindHost(ActivityHost host) {
        preUnbind(host);
        super.unbindHost(host);
    }

    /** Before a fragment is bound; subclasses hear it as its subscription's host too. */
    public void preBind(ActivityHost host) {
        preBind((SubscriptionHost) host);
    }

    /** Before a host is bound, seen as the host of this subscription. */
    public void preBind(SubscriptionHost host) {
    }

    /** Before an activity is bound (called by subclasses from their create hook). */
    public void preBind(BaseActivity activity) {
    }

    /** Before the bound fragment is unbound. */
    public void preUnbind(ActivityHost host) {
    }

    /** A file that the web app asks to download: true lets the download go on. */
    public boolean handleFileDownload(WebDrivenHost host, String fileUrl) {
        return true;
    }

    /** The user name of the session as an option of a web app: ("userName", name). */
    public static android.util.Pair<String, String> getUserName() {
        return new android.util.Pair<>("userName", UrlParams.getUserName());
    }

    /** An app event of the web app (code and data); true when handled. None is handled by default. */
    public boolean onAppEvent(int eventCode, String eventData) {
        return false;
    }

    /** True when the web app may lead to the live trading login; false by default. */
    public boolean isLiveTradingAvailable() {
        return false;
    }

    /** Experiments (optional features) that this web app asks for; none by default. */
    public List experiments() {
        return null;
    }

    /** Actions of the web app that the app does itself ("NATIVE_BACK": the back key's, the screen closes); none by default. */
    public List getNativeActions() {
        return Collections.emptyList();
    }

    /** Custom data that the requests of this web app carry; none by default. */
    public String customData() {
        return null;
    }

    /** The screen is hidden: the web app's subscription pauses. */
    @Override
    public void onPause() {
        pauseSubscription();
    }

    /** Unsubscribes while the screen is hidden; a subclass may keep it. */
    public void pauseSubscription() {
        super.onPause();
    }

    /** Back in the web app: its history first, else the screen closes. */
    public void navigateBack() {
        WebDrivenHost host = getWebAppBridge();
        android.webkit.WebView webView = host != null ? host.webView() : null;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        Activity activity = activity();
        if (activity != null) {
            activity.finish();
        }
    }

    /** The web app shows: its screen is active (resumed). */
    public boolean isVisible() {
        return isActive();
    }

    public boolean isPageLoaded() {
        return m_pageLoaded;
    }

    public boolean isWebAppConnected() {
        return m_webAppConnected;
    }

    public boolean isPrivacyModeSupported() {
        WebDrivenHost host = getWebAppBridge();
        return host instanceof WebDrivenFragment && ((WebDrivenFragment<?>) host).privacyModeSupport();
    }

    /** The URL with the user name hidden, for the log. */
    public String getLoggableUrl(String url) {
        return url == null ? null : utils.StringUtils.hideValue(url, UrlParams.getUserName());
    }

    /** Opens the downloaded file when the download finishes. */
    public BroadcastReceiver createDownloadReceiver(long downloadId) {
        return new OpenDownloadedContentBcastReceiver(downloadId, null, logger());
    }

    public static void showLoading(boolean show, WebDrivenHost host) {
        if (host == null) {
            return;
        }
        BaseUIUtil.setVisibleOrGone(host.loadingSign(), show);
        if (host.loadingProgressBar() != null) {
            BaseUIUtil.setVisibleOrGone(host.loadingProgressBar(), show);
        }
    }

    /** The page is in: the loading sign goes (ok) or stays with the failure text. */
    public static void notifyLoadDone(boolean ok, WebDrivenHost host) {
        if (host == null) {
            return;
        }
        Activity activity = host.activity();
        Runnable update = () -> {
            if (ok) {
                showLoading(false, host);
            } else {
                host.onAttemptToLoadEmptyURL();
            }
        };
        if (activity != null) {
            activity.runOnUiThread(update);
        }
    }

    /** The activity is created (BaseActivityHelper calls onCreate): a BaseActivity is handed to onActivityCreated. */
    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
        if (activity instanceof atws.activity.base.BaseActivity) {
            onActivityCreated((atws.activity.base.BaseActivity) activity);
        }
    }

    /** The web app's activity is created (again, e.g. after a configuration change). */
    public void onActivityCreated(atws.activity.base.BaseActivity activity) {
    }

    // ------------------------------------------------------------------ messages of the web app

    /** A raw message of the web app: {"action": name, "data": {...}}. */
    public void onWebAppMessage(String rawData) {
        try {
            String answer = handleWebAppMessage(new JSONObject(rawData));
            if (answer != null) {
                sendToWebApp(answer);
            }
        } catch (JSONException e) {
            logger().err(".onWebAppMessage can't parse '" + rawData + "'", e);
        }
    }

    /** A message of the web app ({"action", "data"}); the answer (null: none) goes back to it. */
    public String handleWebAppMessage(JSONObject json) throws JSONException {
        String action = json.optString("action");
        if ("event".equals(action)) {
            onWebAppEvent(json.optJSONObject("data"));
            return null;
        }
        if ("ready".equals(action)) {
            return null; // the processor shows the page
        }
        return handleMessage(json, action);
    }

    /** The page is loaded (the same flag as urlLoaded). */
    public final AtomicBoolean webAppLoaded = urlLoaded;

    public boolean isWebAppLoaded() {
        return webAppLoaded.get();
    }

    /** The listener of the web app's command (see commandListener). */
    public WebDrivenCommand.Listener commandData() {
        return commandListener();
    }

    /** Messages can go to the web app now. */
    public boolean canSendToWebApp() {
        return isWebAppReady();
    }

    /** Forgets the data of the last command before a new load. */
    public void resetWebAppState() {
        dataReceived.set(false);
    }

    /** Forgets the state of the page. */
    public void clearWebAppState() {
        resetWebAppState();
        clearState();
    }

    /** The screen asks for fresh data. */
    public void onRefresh() {
        refreshData(false);
    }

    /** Loads the page again. */
    public void reloadWebApp() {
        reload();
    }

    /** The action is one that handleAction deals with itself (server, native or keyboard actions). */
    public boolean isHandledByParent(String action) {
        return supportedActions().contains(action) || getNativeActions().contains(action)
                || "user_input_on".equals(action) || "user_input_off".equals(action);
    }

    public void postRunnable(Runnable task) {
        postToActivity(task);
    }

    /** Runs the task on the UI thread of the bound activity; without one it is dropped. */
    public void postToActivity(Runnable task) {
        Activity activity = activity();
        if (activity != null) {
            activity.runOnUiThread(task);
        }
    }

    /** The page may be given data: it is connected to the backend. */
    public boolean isDataReady() {
        return isWebAppConnected();
    }

    /**
     * A message of the web app (the whole message, {"action", "data"}, and its action); the answer to send back, or null.
     * By default handleAction.
     */
    public String handleMessage(JSONObject message, String action) throws JSONException {
        return processMessage(message, action);
    }

    /** A message of the web app with its action; the answer (null: none) goes back to it. */
    public String processMessage(JSONObject message, String action) throws JSONException {
        return handleAction(message, action);
    }

    /**
     * The supported actions go to the server and the keyboard actions to onUserInput, each with the message's data; the
     * native ones the app does; the rest are custom, with the whole message.
     */
    public String handleAction(JSONObject message, String action) throws JSONException {
        JSONObject data = message != null ? message.optJSONObject("data") : null;
        if (supportedActions().contains(action)) {
            sendRequest(action, data);
            return null;
        }
        if (getNativeActions().contains(action) && "NATIVE_BACK".equals(action) && activity() != null) {
            activity().finish();
            return null;
        }
        if ("user_input_on".equals(action) || "user_input_off".equals(action)) {
            onUserInput(action, data);
            return null;
        }
        return preProcessCustomSentData(message != null ? message : new JSONObject(), action);
    }

    /** Sends the action with its data to the server as a request of the web-driven command. */
    public void sendRequest(String action, JSONObject data) throws JSONException {
        WebDrivenCommand.Type type = getCommandType();
        if (type == null) {
            logger().err(".sendRequest no command for " + action);
            return;
        }
        JSONObject payload = new JSONObject().put("action", action);
        fillDataMessage(payload, data);
        CustomDataFiller filler = getCustomDataFiller();
        if (filler != null) {
            filler.fill(payload);
        }
        ConnectionController.getInstance().sendMessage(WebDrivenRequest.create(requestId(), payload.toString(), type.type(), false), null);
    }

    /** The listener of the web-driven command. */
    public WebDrivenCommand.Listener commandListener() {
        return this::onCommandMessage;
    }

    /** A server message for this web app: processed and sent on. */
    public void onCommandMessage(JSONObject message) {
        if (message != null && message.optJSONObject("notification") != null) {
            onNotification(message.optJSONObject("notification"));
        }
        String data = preProcessReceivedData(message);
        if (data != null) {
            dataReceived.set(true);
            sendToWebApp(data);
            onDataReceived(data);
        }
    }

    /** The id that the command and requests of this web app carry. */
    public String requestId() {
        return m_webAppId;
    }

    public String webAppId() {
        return m_webAppId;
    }

    // ------------------------------------------------------------------ to the web app

    public void sendToWebApp(String jsonMessage) {
        WebDrivenHost host = getWebAppBridge();
        if (host != null) {
            host.sendToWebApp(jsonMessage);
        } else {
            logger().warning(".sendToWebApp no host; dropped " + StringUtils.notNull(jsonMessage).length() + " chars");
        }
    }

    public void sendToWebApp(JSONObject json) {
        sendToWebApp(json.toString());
    }

    /** Posts the message to the web app (see sendToWebApp). */
    public void postMessage(JSONObject json) {
        sendToWebApp(json);
    }

    /** Hands the message to the web app's host at once; false when no host shows the web app (the message is dropped). */
    public boolean directSendMessageToWebApp(String data) {
        WebDrivenHost host = getWebAppBridge();
        if (host == null) {
            return false;
        }
        host.sendToWebApp(data);
        return true;
    }

    public boolean directSendJsonToWebApp(JSONObject json) {
        return directSendMessageToWebApp(json.toString());
    }

    /** Sends {"action": action}. */
    public void sendAction(String action) {
        try {
            sendToWebApp(new JSONObject().put("action", action));
        } catch (JSONException e) {
            logger().err(".sendAction " + action, e);
        }
    }

    /** Answers a command of the web app: {"action": action, "data": {"cmd": outCmd, "field": outField}}. */
    public void sendCommandResult(String outCmd, String action, String outField) {
        try {
            sendToWebApp(new JSONObject().put("action", action)
                    .put("data", new JSONObject().put("cmd", outCmd).put("field", outField)));
        } catch (JSONException e) {
            logger().err(".sendCommandResult " + action, e);
        }
    }

    /** Confirms the configurations the web app finished: {"action":"confirm_configs","data":[...]}. */
    public void confirmConfigs(Set<String> configs) {
        if (configs == null || configs.isEmpty()) {
            return;
        }
        try {
            sendToWebApp(new JSONObject().put("action", "confirm_configs").put("data", new JSONArray(configs)));
        } catch (JSONException e) {
            logger().err(".confirmConfigs", e);
        }
    }

    private void sendConfigureMode(boolean open) {
        try {
            sendToWebApp(new JSONObject().put("action", "configure_mode").put("data", new JSONObject().put("value", open)));
        } catch (JSONException e) {
            logger().err(".sendConfigureMode", e);
        }
    }

    public ConfigureMenuController configureMenuController() {
        return m_configureMenu;
    }

    public ConfigureMenuController configureMenu() {
        return m_configureMenu;
    }

    /**
     * Opens the content (a URL) that the web app hands out.
     */
    public interface ContentHandler {
        void openContent(Activity activity, String url);
    }

    /** Opens the content in the app that views the URL (the browser for a web page). */
    public static class DefaultContentHandler implements ContentHandler {
        @Override
        public void openContent(Activity activity, String url) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    private ContentHandler m_contentHandler;

    /** The handler of the content the web app opens; a subscription may give its own. */
    public ContentHandler createContentHandler() {
        return new DefaultContentHandler();
    }

    public ContentHandler contentHandler() {
        if (m_contentHandler == null) {
            m_contentHandler = createContentHandler();
        }
        return m_contentHandler;
    }

    /** Shows or hides the web view of the page (hidden while a page that hides its container loads). */
    public void setWebViewVisible(boolean visible) {
        WebDrivenHost host = getWebAppBridge();
        if (host != null) {
            runOnUiThread(() -> BaseUIUtil.setVisibleOrGone(host.contentView(), visible));
        }
    }

    /** Opens the URL that a message of the web app names ("url"). */
    public void openUrlFromMessage(JSONObject message) {
        openUrl(message != null ? message.optString("url") : null);
    }

    /** Opens the URL outside the web app; external or not, the content handler opens it. */
    public void openUrl(String url, boolean external, String title) {
        openUrl(url);
    }

    /** Opens the URL outside the web app, through the content handler. */
    public void openUrl(String url) {
        Activity activity = activity();
        if (activity == null || StringUtils.isEmpty(url)) {
            logger().err(".openUrl can't open " + url);
            return;
        }
        ContentHandler handler = contentHandler();
        runOnUiThread(() -> handler.openContent(activity, url));
    }

    public void postDelayed(Runnable task, int delayMs) {
        m_mainHandler.postDelayed(task, delayMs);
    }

    // ------------------------------------------------------------------ HTTP for the web app

    /**
     * Runs an HTTP request of the web app ({"id", "url", "method", "headers": {...}, "body"}) with the signed-on
     * headers and answers {"id", "status", "body"} (status 0 when it failed).
     */
    public void onNativeHttpRequest(String jsonReq) {
        BaseTwsPlatform.execute(() -> {
            JSONObject response = new JSONObject();
            try {
                JSONObject req = new JSONObject(jsonReq);
                response.put("id", req.opt("id"));
                HttpURLConnection connection = (HttpURLConnection) new URL(req.getString("url")).openConnection();
                connection.setRequestMethod(req.optString("method", "GET"));
                RestWebAppSsoParamsMgr.SsoParams sso = RestWebAppSsoParamsMgr.getSsoParams(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2);
                if (sso != null && sso.isValid()) {
                    connection.setRequestProperty("X-XYZAB", sso.getAuthToken());
                    connection.setRequestProperty("X-USERID", sso.getUserId());
                }
                JSONObject headers = req.optJSONObject("headers");
                if (headers != null) {
                    for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                        String name = it.next();
                        connection.setRequestProperty(name, headers.optString(name));
                    }
                }
                String body = req.optString("body", null);
                if (body != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if (in != null) {
                    try (InputStream stream = in) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = stream.read(buffer)) > 0; ) {
                            bytes.write(buffer, 0, n);
                        }
                    }
                }
                response.put("status", status).put("body", bytes.toString("UTF-8"));
            } catch (Exception e) {
                logger().err(".onNativeHttpRequest failed: " + e);
                try {
                    response.put("status", 0).put("body", String.valueOf(e.getMessage()));
                } catch (JSONException ignored) {
                    // cannot happen for these values
                }
            }
            WebDrivenHost host = getWebAppBridge();
            if (host != null) {
                host.sendHttpResponseToWebApp(response.toString());
            }
        });
    }

    /** The bound fragment, or null. */
    public ActivityHost getActivityHost() {
        return fragment();
    }
}
