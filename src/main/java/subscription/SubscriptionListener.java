package subscription;

import org.json.JSONObject;

/**
 * Hears the native header of a web app (its "native_header" message): the keys present in it are
 * handed to the hooks: "url" (the page now shown), "hidden", "reset", "closed" (true when the web
 * app did that), "configure_mode" (the configure menu is open) and "command" ({"out", "cmd",
 * "field"}: a command the web app finished) and "left_icon" (the code name of the navigation icon
 * it asks for, with its "tag" and "title").
 */
public abstract class SubscriptionListener {

    public void onUrl(String url) {
    }

    public void onHidden() {
    }

    public void onReset() {
    }

    public void onClosed() {
    }

    public void onConfigureMode(Boolean value) {
    }

    public void onCommand(String out, String outCmd, String outField) {
    }

    public void onHeaderChanged(String tag, String title, String iconCodeName) {
    }

    /** The web app is ready. */
    public void onReady() {
    }

    /** The web app was restored. */
    public void onRestored() {
    }

    public void onFullAuthModeChanged(Boolean fullAuthMode) {
    }

    /** The web app's selection (e.g. the account id) changed. */
    public void onSelectionChanged(String selection) {
    }

    /** The native header, as processNativeHeader. */
    public void onNativeHeader(JSONObject header) {
        processNativeHeader(header);
    }

    /** The web app's native_header message ({"action", "data"}): its data holds the header. */
    public void processNativeHeader(JSONObject message) {
        JSONObject header = message != null ? message.optJSONObject("data") : null;
        if (header == null) {
            return;
        }
        if (header.has("url")) {
            onUrl(header.optString("url", null));
        }
        if (header.optBoolean("hidden")) {
            onHidden();
        }
        if (header.optBoolean("reset")) {
            onReset();
        }
        if (header.optBoolean("closed")) {
            onClosed();
        }
        if (header.has("configure_mode")) {
            onConfigureMode(header.optBoolean("configure_mode"));
        }
        if (header.has("left_icon")) {
            onHeaderChanged(header.optString("tag", null), header.optString("title", null), header.optString("left_icon", null));
        }
        JSONObject command = header.optJSONObject("command");
        if (command != null) {
            onCommand(command.optString("out", null), command.optString("cmd", null), command.optString("field", null));
        }
    }
}
