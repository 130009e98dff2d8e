package atws.activity.melneno.restapiwebapp;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orders.oe2.Oe2KeyboardView;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.AppConfig;
import atws.shared.web.WebAppParams;

import app.webapp.command.WebAppCommandHost;

import control.ConnectionController;
import control.Record;

import app.marketdata.IntFlags;

import text.StringUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger2;
import utils.MacAddressProvider;

import melneno.CustomDataFiller;
import melneno.WebDrivenCommand;
import melneno.WebDrivenSsoProvider;

/**
 * Subscription for a REST web app. It tracks pending command keys and the custom-keyboard input
 * value.
 */
public abstract class RestWebAppSubscription extends WebDrivenSubscription implements WebAppCommandHost {
    public final WebAppParams initData;
    /**
     * Copy-on-write, so iterating in sendPendingFyi works on a snapshot and is not disturbed by
     * concurrent starts or finishes.
     */
    public final List pendingKeys = new CopyOnWriteArrayList();
    /**
     * Current keyboard text. "0" is the cleared state, and the value is reset to "0" rather than
     * to an empty string.
     */
    public String inputValue = "0";
    public RestWebAppUrlLogic urlLogic;

    /**
     * When secure and a stored URL is set, params are created if missing, then given that URL and
     * skip-SSO.
     */
    public RestWebAppSubscription(BaseSubscription.SubscriptionKey key, WebAppParams webappInitData) {
        super(key);

        String storedUrl = AppConfig.INSTANCE.getReuters2NossoCustomUrl();
        boolean useCustomUrl = MacAddressProvider.getInstance().isSecure() && StringUtils.isNotEmpty(storedUrl);

        if (useCustomUrl) {
            if (webappInitData == null) {
                webappInitData = new WebAppParams();
            }

            webappInitData.setUrl(storedUrl);
            webappInitData.setSkipSso(true);

            Logger2.info("RestWebAppSubscription: is using custom URL: " + storedUrl + ", it will skip SSO authentication");
        }

        initData = webappInitData;
    }


    /**
     * urlLogic is released and nulled first, so handleWebAppAction then returns false. FYIs go out
     * for commands still pending before stopping.
     */
    @Override
    public void unsubscribe() {
        if (urlLogic != null) {
            urlLogic.release();
            urlLogic = null;
        }
        sendPendingFyi();
        stopSubscription(true);
    }

    @Override
    public CustomDataFiller getCustomDataFiller() {
        return null;
    }

    @Override
    public boolean handleError(int errorCode, String errorMsg) {
        WebDrivenHost consumer = getWebAppBridge();
        if (consumer == null) {
            logger().err(".errorHandle: no consumer found");
            return true;
        } else {
            WebDrivenHost.showLoadResult(errorCode, errorMsg, consumer);
            return true;
        }
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return null;
    }

    /**
     * A new URL logic is made on every subscribe; prepare runs before load.
     */
    @Override
    public void onSubscribeImpl() {
        urlLogic = createUrlLogic();
        urlLogic.prepare();
        urlLogic.load();
    }

    protected abstract RestWebAppUrlLogic createUrlLogic();


    @Override
    public void clearState() {
    }


    /**
     * Never null: gives a new empty WebAppParams when none was passed in. getRawInitData returns
     * the field as is.
     */
    public WebAppParams getInitData() {
        return initData == null ? new WebAppParams() : initData;
    }


    @Override
    public String getHtmlFileName() {
        return null;
    }


    /**
     * Keys are judged by what they produce from "". When the value is "0", a key giving "0" is
     * dropped, "." is applied to "0", and any other key replaces it, e.g. "5" gives "5".
     */
    public void onKeyboardInput(Oe2KeyboardView.TextTransform textTransform) {

        String currValue = textTransform.transform("");
        if (StringUtils.isNotEmpty(currValue)) {
            if ("0".equals(inputValue)) {
                if ("0".equals(currValue)) {
                    return;
                } else if (".".equals(currValue)) {
                    inputValue = textTransform.transform(inputValue);
                } else {
                    inputValue = currValue;
                }
            } else {
                // At most two decimals: "12.34" has its dot at 2, 2+2 <= 4, so further keys are
                // dropped; "12.3" gives 4 <= 3, so the key is accepted.
                int decoDigits = 2;
                int decoIdx = inputValue.lastIndexOf(".");
                if (decoIdx != -1 && decoIdx + decoDigits <= inputValue.length() - 1) {
                    // limit amount of decimals
                    return;
                }

                inputValue = textTransform.transform(inputValue);
            }
        } else {
            // A key that produces nothing from "" is applied to the current value, and an empty
            // result falls back to "0".
            String processed = textTransform.transform(inputValue);
            if (StringUtils.isNotEmpty(processed)) {
                inputValue = processed;
            } else {
                inputValue = "0";
            }
        }


        // Every accepted key sends the whole current text. Dropped keys return above and send
        // nothing.
        JSONObject json;
        try {
            json = new JSONObject().put("action", "user_input").put("data", new JSONObject().put("text", inputValue));
            getWebAppBridge().sendToWebApp(json.toString());
        } catch (JSONException e) {
            Logger2.error("Json containing the data from custom keyboard cannot be created.", e);
        }
    }


    @Override
    public String handleAction(JSONObject message, String action) throws JSONException {
        boolean handled = handleWebAppAction(action);
        if (handled) {
            return null;
        } else {
            return super.handleAction(message, action);
        }
    }


    /**
     * False while not subscribed, so the action falls through to the base handler.
     */
    public boolean handleWebAppAction(String action) {
        onWebAppAction(action);
        if ("close".equals(action) && activity() instanceof BaseActivity) {
            onCloseRequest((BaseActivity) activity());
            return true;
        }
        if (urlLogic == null) {
            return false;
        }
        return urlLogic.handleWebAppAction(action, getWebAppBridge());
    }


    /** Hook: the web app asked for an action (its path); called before the action is handled. */
    public void onWebAppAction(String path) {
    }

    /** The user navigates back from the web app's screen: by default the screen closes and its parent shows. */
    public void handleNavigation(BaseActivity activity) {
        activity.finish();
    }

    /** The web app asks to close: the screen closes; a web app in a dialog or sheet dismisses that instead. */
    public void onCloseRequest(BaseActivity activity) {
        activity.finish();
    }

    /** True for a web app that only signs a new user up (no logged-in session behind it). */
    public boolean isSignUpOnly() {
        return false;
    }

    /** A price value as the web app gets it; unchanged by default. */
    public String formatPriceValue(String value) {
        return value;
    }

    /** The web app's settings to keep on the device ("save_settings_local"); none kept by default. */
    public String processSaveSettingsLocal(JSONObject rawMessage) throws JSONException {
        return null;
    }

    @Override
    public String preProcessCustomSentData(JSONObject messageData, String action) throws JSONException {
        return "save_settings_local".equals(action) ? processSaveSettingsLocal(messageData) : super.preProcessCustomSentData(messageData, action);
    }

    /** A custom message of the web app goes to handleBridgeMessage. */
    @Override
    public String processCustomSentData(JSONObject messageData, String action) throws JSONException {
        return handleBridgeMessage(messageData, action);
    }

    /** A message of the web app that no other handler took (command: its action); the answer to send back, or null. */
    public String handleBridgeMessage(JSONObject msg, String command) {
        logger().warning(".handleBridgeMessage unhandled action '" + command + "'");
        return null;
    }

    /** The web app asks, over the bridge, for the action (actionId: its request's id, id: what it is for): a web-app action. */
    public void handleAction(String action, String actionId, String id) {
        if (!handleWebAppAction(action)) {
            logger().warning(".handleAction unhandled action '" + action + "' (" + actionId + ", " + id + ")");
        }
    }

    /** The back press that opens the URL in the web app: {"action":"back","data":{"url":url}}. */
    public JSONObject getBackPressCommand(String url) {
        try {
            return new JSONObject().put("action", "back").put("data", new JSONObject().put("url", url));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The web app runs without the user's account and key (a guest), as the init data says. */
    public boolean isGuestMode() {
        return initData != null && initData.isGuestMode();
    }

    /** A command of the app for a field of the web app; true when the field's text is to be updated. None is handled here. */
    public boolean handleCommand(int field, String newValue) {
        return false;
    }

    /** The version the web app's handshake (its CustomDataFiller) names. */
    public String webAppVersion() {
        return "1";
    }

    /** Loads the web app again with a new URL; full also renews the web view. */
    public void reloadWebApp(boolean full) {
        if (urlLogic != null) {
            urlLogic.reloadWebApp(full);
        } else {
            reloadWebApp();
        }
    }

    /** The page has loaded and takes data: what it needs first goes to it (onWebAppReady by default). */
    public void sendInitialData() {
        onWebAppReady();
    }

    /** A section page told whether it has content (shouldLoad: show it); nothing by default. */
    public void onContentAvailable(boolean shouldLoad) {
    }

    @Override
    public void onDetach(atws.activity.base.ActivityHost fragment) {
        super.onDetach(fragment);
        onDetach();
    }

    /** The screen that shows the web app goes. */
    public void onDetach() {
    }

    /**
     * The web app asks for the details of a contract (its own conid and sec type, ourConId: the app's conid):
     * {"action":"contract_details","data":{"conid", "secType", "symbol", "companyName", "exchange",
     * "listingExchange", "multiplier"}} goes to it, or "error" when the details are not known.
     */
    public void sendContractDetails(String protocolSecType, String protocolConId, String ourConId) {
        Record record = ConnectionController.getInstance().createRecordForConid(ourConId);
        record.requestContractDetails(new app.contracts.GroupListener() {
            @Override
            public void onMessage(String errorPrefix) {
                sendDetails(new JSONObject(), errorPrefix);
            }

            @Override
            public void onGroup(app.contracts.ContractDetails details) {
                try {
                    sendDetails(new JSONObject().put("symbol", details.getSymbol()).put("companyName", details.getCompanyName())
                            .put("exchange", details.getExchange()).put("listingExchange", details.getListingExchange())
                            .put("multiplier", details.getMultiplier()), null);
                } catch (JSONException e) {
                    onMessage(e.getMessage());
                }
            }

            private void sendDetails(JSONObject data, String error) {
                try {
                    data.put("conid", protocolConId).put("secType", protocolSecType).putOpt("error", error);
                    sendToWebApp(new JSONObject().put("action", "contract_details").put("data", data));
                } catch (JSONException e) {
                    logger().err(".sendContractDetails", e);
                }
            }
        }, null);
    }

    /**
     * A selected wheel option only updates inputValue. Otherwise the keyboard is initialised: on
     * for "user_input_on" and off for any other action. Nothing happens without a fragment.
     */
    public final void handleUserInputAction(JSONObject message, String action) {
        RestWebAppFragment fragment = ((RestWebAppFragment) getFragment());
        if (fragment == null) {
            return;
        }
        if (message != null) {
            if (message.has("sel_option_value")) {
                inputValue = message.optString("sel_option_value");
            } else {
                inputValue = message.optString("text");
                String skinClass = message.optString("skin_class");
                JSONArray options = message.optJSONArray("options");
                fragment.initializeUserInput("user_input_on".equals(action), skinClass, options);

            }
        } else {
            fragment.initializeUserInput("user_input_on".equals(action), null, null);
        }
    }

    /**
     * Keys are kept unique, and null or empty codes are ignored.
     */
    @Override
    public void markCommandStarted(String code) {
        if (StringUtils.isNotEmpty(code)) {
            if (!pendingKeys.contains(code)) {
                pendingKeys.add(code);
            }
        }
    }

    @Override
    public void markCommandFinished(String code) {
        pendingKeys.remove(code);
    }

    /**
     * One FYI per pending key; the list itself is not cleared here.
     */
    @Override
    public void sendPendingFyi() {
        for (Object pendingKey : pendingKeys) {
            String confirmFyiCommandKey = (String) pendingKey;
            ConnectionController.getInstance().sendFyi(confirmFyiCommandKey);
        }
    }

    /**
     * Sends the chosen wheel key instead of the text.
     */
    public void sendSelectedOption(String key) {
        try {
            JSONObject json = new JSONObject().put("action", "user_input").put("data", new JSONObject().put("sel_option_key", key));
            getWebAppBridge().sendToWebApp(json.toString());
        } catch (JSONException e) {
            Logger2.error("Json containing the data from custom keyboard's wheel cannot be created.", e);
        }
    }

    @Override
    public WebDrivenSsoProvider getSsoProvider() {
        return null;
    }


    /**
     * Moves to the main thread, since handleUserInputAction reaches the fragment's keyboard logic.
     */
    @Override
    public void onUserInput(final String action, final JSONObject message) {
        RestWebAppSubscription subscription = RestWebAppSubscription.this;
        BaseTwsPlatform.runOnMain(() -> subscription.handleUserInputAction(message, action));
    }

    /**
     * False when there is no bridge.
     */
    @Override
    public boolean isPageLoaded() {
        WebDrivenHost wc = getWebAppBridge();
        return wc != null && wc.pageLoaded();
    }

    public WebAppParams getRawInitData() {
        return initData;
    }


    @Override
    public String getUrlOverride(JSONObject message) {
        return null;
    }

    public void onWebappReady(String url, Integer httpCode) {
        // A page answered with an HTTP error is not loaded.
        boolean loaded = httpCode == null || httpCode < 400;
        if (loaded) {
            setWebViewVisible(true);
            onWebAppLoaded();
        }
        if (urlLogic != null && urlLogic.isSectionMode()) {
            onContentAvailable(loaded);
        }
    }

    /** The web app is a screen of its own, not a part of a native screen. */
    public boolean isStandalone() {
        return false;
    }

    /**
     * The web app's page has loaded.
     */
    public void onWebAppLoaded() {
        sendInitialData();
    }

    private volatile boolean m_pendingRequest;

    /**
     * A data request to the web app waits: it is sent once the page can take it.
     */
    public boolean isPendingRequest() {
        return m_pendingRequest;
    }

    public void setPendingRequest(boolean pendingRequest) {
        m_pendingRequest = pendingRequest;
    }

    /**
     * The record of the contract that the web app names (conid and exchange).
     */
    protected Record findRecord(String conidExStr) {
        return ConnectionController.getInstance().findRecord(conidExStr);
    }

    /**
     * True when the page shows no loading sign of its own while it loads.
     */
    protected boolean isLoadingDisabled() {
        return false;
    }

    /**
     * Adds the market data fields the page needs for the record to the holder.
     */
    protected void registerFlags(Record record, IntFlags flagsHolder) {
    }
}
