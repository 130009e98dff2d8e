/*
 * Turns FYI push payloads into Android system notifications. handleMessage decides whether a
 * message is shown at all, then reads the badge count and the message id from the JSON payload. It
 * fills in a default title and body where they are empty and passes everything to
 * showNotification. showNotification builds an intent to the FYI hub activity carrying the id and
 * posts a notification keyed by the id's hashCode. A lazily created shared instance owns one
 * listener object, which registerListener and unregisterListener add to or remove from a data
 * service.
 */
package atws.shared.fyi;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.NotificationUtil;
import atws.shared.util.AppLog;
import atws.shared.util.BadgeUtil;
import atws.shared.util.BaseUIUtil;

import feature.fyi.lib.model.FYINotification;

import h5.DrawableIds;

import text.StringUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import fyi.FyiDataService;
import fyi.FyiListener;

import org.json.JSONException;
import org.json.JSONObject;

import app.navigation.NavigationHub;
import app.navigation.SessionAccess;

/**
 * Handling of the system notifications for FYI
 */
public class FyiNotificationLogic {

    /**
     * Holds the shared instance; it stays null until getInstance first runs, unless something
     * assigns it directly.
     */
    public static FyiNotificationLogic instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static FyiNotificationLogic getInstance() {
        if (instance == null) {
            instance = new FyiNotificationLogic();
        }
        return instance;
    }

    // subscribed for receiving events liked by new notifications.
    public final FyiListener listener = new FyiListener() {

        @Override
        public void onCleared() {
        }

        @Override
        public void onNotificationsLoaded(List list) {
        }

        @Override
        public void onNotificationReceived(FYINotification notification, List fyiLogIds) {
        }

        @Override
        public void onCountChanged(int count) {
        }

        @Override
        public void onRemoved(List ids) {
        }
    };

    /**
     * A message is dropped only when both hold: a login session is busy and the app is in the
     * foreground. For example, busy login with background mode true still posts a notification.
     * The title and body arguments may be replaced by defaults before use.
     */
    public static void handleMessage(String title, String body, JSONObject object) {
        SessionAccess loginIntent = NavigationHub.isPlatformSet() ? NavigationHub.getLoginIntents() : null;
        // If the navigation platform is not set yet, there are no login intents, so the user
        // counts as not logged in.
        boolean isLoggedIn = loginIntent != null && loginIntent.isBusy();
        boolean isBackgroundMode = BaseTwsPlatform.isBackground();

        if (isLoggedIn && !isBackgroundMode) {
            AppLog.logInfo("FyiNotificationLogic: ignoring Fyi msg since paid login=" + isLoggedIn + ", background mode=" + isBackgroundMode + ". " + object);
        } else {
            // The badge is read before the id is checked, so a positive badge updates the app
            // badge even when no notification is created.
            final int badgeCount = getBadgeCount(object);

            final String fyiId = getFyiId(object);

            // An empty id stops here because showNotification uses the id for the notification id,
            // the intent extras and the URI.
            if (StringUtils.isNotEmpty(fyiId)) {
                if (StringUtils.isEmpty(title)) {
                    title = BaseUIUtil.getAppName();
                }
                if (StringUtils.isEmpty(body)) {
                    body = "You have received FYI notification";
                }
                showNotification(fyiId, title, body, badgeCount);
            } else {
                AppLog.logInfo("FyiNotificationLogic: Fyi msg - field 'ID' is missing or empty, system notification will not be created. " + object);
            }
        }
    }

    public static void showNotification(String fyiId, String title, String body, int badgeCount) {

        final Date msgReceivedAt = new Date();

        final Application application = getApplication();

        // SINGLE_TOP lets an already visible FYI activity receive the intent instead of a new copy
        // being stacked on top.
        Intent msgIntent = new Intent(application, NavigationHub.getFyiHub().getActivityClass());
        msgIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        msgIntent.setAction(Intent.ACTION_MAIN);
        msgIntent.putExtra("atws.fyi.log_id", fyiId);
        msgIntent.putExtra("atws.fyi.from.system_notify", true);

        // Putting the id in the intent data makes intents for different ids unequal under
        // Intent.filterEquals, so their PendingIntents are not merged.
        msgIntent.setData(new Uri.Builder().appendQueryParameter("atws.fyi.log_id", fyiId)
                .appendQueryParameter("pushFyiAction", "null")
                .build());

        // hashcode is used as notificationId
        final int notificationId = fyiId.hashCode();
        // The request code is the same hashCode, so two ids with equal hash codes share a request
        // code and a notification id. FLAG_IMMUTABLE keeps the intent's extras from being changed
        // by whoever fires it.
        final PendingIntent msgPendingIntent = PendingIntent.getActivity(application, notificationId, msgIntent, PendingIntent.FLAG_IMMUTABLE);
        // Uses the "default" channel; setNumber carries the badge count, and auto-cancel removes
        // the notification once it is tapped.
        final Notification notification = new NotificationCompat.Builder(application, "default")
                .setSmallIcon(DrawableIds.notificationIcon)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(msgPendingIntent)
                .setWhen(msgReceivedAt.getTime())
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setNumber(badgeCount)
                .build();

        NotificationUtil.notify(getNotificationManager(), notificationId, notification);
    }

    /**
     * Returns the "badge" value as it is, including zero or negative values, but only values above
     * zero are pushed to BadgeUtil. For example, {"badge":3} sets the badge to 3 and returns 3. A
     * missing or non-integer field, or a null object, is logged and yields 0.
     */
    public static int getBadgeCount(JSONObject jsonObj) {
        try {
            int badgeCount = jsonObj.getInt("badge");
            if (badgeCount > 0) {
                BadgeUtil.setCount(badgeCount);
            }
            return badgeCount;
        } catch (Exception e) {
            AppLog.logError("FyiNotificationLogic: failed to get field \"badge\" from json: " + jsonObj, e);
            return 0;
        }
    }

    /**
     * Tries "ID" first and then "id". For example, {"id":"42"} fails the first lookup and returns
     * "42". Returns "" when neither key exists or when any other exception occurs.
     */
    public static String getFyiId(JSONObject jsonObj) {
        try {
            try {
                // Locale.US keeps the case conversion independent of the device locale; under a
                // Turkish locale, "i" would not become "I".
                return jsonObj.getString("id".toUpperCase(Locale.US));
            } catch (JSONException e) {
                try {
                    // fall back to lower case id
                    return jsonObj.getString("id".toLowerCase(Locale.US));
                } catch (JSONException e1) {
                    // neither field is present, reported below
                }
            }
        } catch (Exception e) {
            AppLog.logError("GcmMessagesListenerService: failed to get field \"id\" from json: " + jsonObj, e);
            return "";
        }
        // Reached only when both lookups threw JSONException; this case is logged at info level
        // rather than as an error.
        AppLog.logInfo("GcmMessagesListenerService: failed to get field \"id\" from json: " + jsonObj);
        return "";
    }

    /**
     * Register listener for handling FYI push message
     */
    public void registerListener(FyiDataService fyiDS) {
        // The same listener instance is passed here and to removeListener, so removal matches an
        // earlier registration.
        fyiDS.addListener(listener);
    }

    /**
     * Unregister listener for handling FYI push message
     */
    public void unregisterListener(FyiDataService fyiDS) {
        fyiDS.removeListener(listener);
    }

    public static NotificationManager getNotificationManager() {
        return (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The Application is taken from the navigation hub's portfolio intents and is used both as the
     * intent context and for the system service lookup.
     */
    public static Application getApplication() {
        return NavigationHub.getPortfolioIntents().getApplication();
    }
}
