/*
 * Bridges a web page and this native fragment: the page's events reach bridgeListener, which
 * stores a back-press URL, stores and posts a title, or forwards actions to handleAction. Incoming
 * bridge messages go through handleBridgeMessage, which lets handleWebAppAction consume a command
 * first and otherwise only reacts to "native_header" by passing the JSON to the listener on the UI
 * thread. The stored URL later decides what buildBackPressMessage sends, and the stored title is
 * what getTitle returns.
 */
package activity.lens;

import atws.activity.base.ActivityHost;
import atws.activity.melneno.BackPressMessage;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.lens.settings.BaseLensSettingsWebAppFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import h2.SubscriptionListener;

import text.StringUtils;

import org.json.JSONObject;

import utils.Logger2;

/**
 * Supports web application which communicates with native fragment using JS bridge.
 */
public abstract class BridgeWebAppFragment extends RestWebAppSubscription {
    /**
     * Set by onBackPressUrl; while it is non-empty, back presses send a command built from it
     * instead of the superclass message.
     */
    public String backPressUrl;
    /**
     * Last title reported through onTitle, returned by getTitle.
     */
    public String title;

    public SubscriptionListener bridgeListener = new SubscriptionListener() {
        @Override
        public void onBackPressUrl(String url, String action, String id) {
            backPressUrl = url;
        }

        @Override
        public void dispatchAction(String actionId, String action, String id) {
            // The arguments reach handleAction in action, actionId, id order, unlike the
            // callback's actionId, action, id order.
            handleAction(action, actionId, id);
        }

        @Override
        public void onTitle(String title) {
            // Stored before posting, so getTitle already returns the new title while the UI update
            // is still queued.
            BridgeWebAppFragment.this.title = title;
            postTitle(title);
        }

    };

    public final void dispatchNativeHeader(JSONObject json) {
        bridgeListener.onNativeHeader(json);
    }

    /**
     * Only a host that is a BaseLensSettingsWebAppFragment shows the title, with null turned into
     * an empty string; other hosts are left unchanged.
     */
    public final void applyTitle(String title) {
        ActivityHost activityHost = getActivityHost();
        if (activityHost instanceof BaseLensSettingsWebAppFragment) {
            ((BaseLensSettingsWebAppFragment) activityHost).setupTitle(StringUtils.nullToEmpty(title));
        }
    }

    public void postTitle(String title) {
        runOnUiThread(() -> applyTitle(title));
    }

    public BridgeWebAppFragment(BaseSubscription.SubscriptionKey subscriptionKey, WebAppParams webAppParams) {
        super(subscriptionKey, webAppParams);
    }

    public String getTitle() {
        return title;
    }

    @Override
    public BackPressMessage buildBackPressMessage() {
        // Example: backPressUrl "x" gives a message with getBackPressCommand("x") that does not
        // wait for a response; null or "" falls back to the superclass message.
        return (StringUtils.isNotEmpty(backPressUrl)) ?
                new BackPressMessage(getBackPressCommand(backPressUrl).toString(), BackPressMessage.Type.DONT_WAIT_RESPONSE) :
                super.buildBackPressMessage();
    }

    @Override
    public String handleBridgeMessage(JSONObject msg, String command) {

        // commands already handled as web-app actions
        if (handleWebAppAction(command)){
            return null;
        }

        // Every path returns null; commands that are neither web-app actions nor "native_header"
        // are ignored.
        if (Logger2.equalsValue("native_header", command)) {
            runOnUiThread(() -> dispatchNativeHeader(msg));
        }
        return null;
    }
}
