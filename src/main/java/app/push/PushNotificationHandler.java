package app.push;

import android.app.Application;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import app.navigation.NavigationHub;

import atws.shared.util.NotificationUtils;

import utils.Logger2;

/**
 * The messages of the broker's push channel: their JSON, and the notification that shows one.
 */
public final class PushNotificationHandler {

    private PushNotificationHandler() {
    }

    /** The message as JSON; null, and logged, when it is not a JSON object. */
    public static JSONObject parseJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            Logger2.err("PushNotificationHandler: push message is not JSON: " + json, e);
            return null;
        }
    }

    /**
     * Shows the message as a notification that opens the app. Messages of the same content (the
     * ibllc object) replace each other; others stand side by side.
     */
    public static void handlePushMessage(String title, String message, JSONObject ibllc) {
        Application app = NavigationHub.getPortfolioIntents().getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            Logger2.err("PushNotificationHandler: no launch intent, push message dropped: " + title);
            return;
        }
        String key = "IBPush:" + ibllc;
        NotificationUtils.showDefaultNotification(app, intent, key, key, title, message, "IBPush");
    }
}
