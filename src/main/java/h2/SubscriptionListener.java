package h2;

import org.json.JSONObject;

/**
 * Hears the native header of a web app that talks to the app over the JS bridge. Beside the keys
 * that {@link subscription.SubscriptionListener} hands on, the header's "title" goes to onTitle,
 * its "back_press" ({"url", "action", "id"}: what a back press is to send) to onBackPressUrl and
 * its "dispatch" ({"actionId", "action", "id"}: an action the web app asks the app for) to
 * dispatchAction.
 */
public abstract class SubscriptionListener extends subscription.SubscriptionListener {

    /** The URL a back press is to open in the web app (empty: the default back). */
    public void onBackPressUrl(String url, String action, String id) {
    }

    /** The web app asks the app for the action. */
    public void dispatchAction(String actionId, String action, String id) {
    }

    /** The title the web app's page shows. */
    public void onTitle(String title) {
    }

    @Override
    public void processNativeHeader(JSONObject header) {
        super.processNativeHeader(header);
        if (header == null) {
            return;
        }
        if (header.has("title")) {
            onTitle(header.optString("title", null));
        }
        JSONObject backPress = header.optJSONObject("back_press");
        if (backPress != null) {
            onBackPressUrl(backPress.optString("url", null), backPress.optString("action", null), backPress.optString("id", null));
        }
        JSONObject dispatch = header.optJSONObject("dispatch");
        if (dispatch != null) {
            dispatchAction(dispatch.optString("actionId", null), dispatch.optString("action", null), dispatch.optString("id", null));
        }
    }
}
