/*
 * Posts system notifications whose PendingIntent reopens the app, and tracks promotion
 * notifications so that they can be cancelled together. The public entry points narrow through
 * showNotificationWithIcon and showNotificationWithChannel to buildAndShowIntentNotification,
 * which builds the PendingIntent. postNotification then builds the notification and posts it under
 * a tag and an id. Promotions use the tag "PROMOTION" with the push type's hash as id, and record
 * the push type in promotionIds; cancelPromotions relies on that same tag and hash to remove them.
 */
package atws.shared.util;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import atws.shared.app.AppStartupParamsMgr;

import control.AllowedFeatures;

import resources.DrawableIds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.resources2.ResourceStrings;

import app.navigation.NavigationHub;

import utils.Logger2;

public abstract class NotificationUtils {

    /**
     * Push types of posted promotions, filled by postPromotionNotification and emptied by
     * cancelPromotions.
     */
    public static final Set promotionIds = new HashSet();

    public static void cancelPromotions() {
        NotificationManager mgr = (NotificationManager) NavigationHub.getPortfolioIntents().getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        for( Object promoId : promotionIds ) {
            if (Logger2.isDebugEnabled())
                Logger2.debug( String.format( "NotificationUtils.cancelPromotion->%s", promoId ) );

            // The tag and the hashCode id must match the ones used when posting, or the cancel
            // misses the notification.
            mgr.cancel( "PROMOTION", promoId.hashCode() );
        }

        // Cleared after cancelling, so a later call only covers promotions posted since this one.
        promotionIds.clear();
    }

    public static void showDebugNotification(String title, String text, String logKey) {
        Application app = NavigationHub.getPortfolioIntents().getApplication();
        showNotificationWithChannel(app, new Intent(), title, "debug", DrawableIds.push_notification, text, logKey, "debug");
    }

    public static void showNotificationWithIconRes(Application app, Intent intent, String logKey, String intentFilterAction, int icon, int text, String notificationkey) {
        showNotificationWithIcon(app, intent, logKey, intentFilterAction, icon, ResourceStrings.getString(text), notificationkey);
    }

    public static void showNotificationWithIcon(Application app, Intent intent, String logKey, String intentFilterAction, int icon, String text, String notificationKey) {
        // The title is the app's label taken from the package manager.
        showNotificationWithChannel(app, intent, logKey, intentFilterAction, icon, app.getApplicationInfo().loadLabel(app.getPackageManager()).toString(), text, notificationKey);
    }

    public static void showNotificationWithChannel(Application app, Intent intent, String logKey, String intentFilterAction, int icon, String title, String text, String channelKey) {
        // Every notification that is not a promotion is posted under the tag "KEY" with the logKey
        // hash as id, so a second notice with the same logKey replaces the first.
        buildAndShowIntentNotification(app, intent, "KEY", logKey, intentFilterAction, icon, title, text, channelKey);
    }

    public static void buildAndShowIntentNotification(Application app, Intent intent, String tag, String logKey, String intentFilterAction, int icon, String title, String text, String channelKey) {
        BaseBundle extras = intent.getExtras();
        // Extras can be null, so only their key list is logged, and it is logged as null when the
        // extras are absent.
        Set<String> keys = (extras == null) ? null : extras.keySet();
        AppLog.logInfo(channelKey + " intent.extras.keys=" + (keys != null ? new ArrayList<String>(keys) : null));
        // The intentFilterAction hash is the request code, so different actions get distinct
        // request codes. SINGLE_TOP and ACTION_MAIN are set on the passed intent itself, and the
        // PendingIntent is immutable.
        PendingIntent pIntent = PendingIntent.getActivity(app, intentFilterAction.hashCode(), intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).setAction(Intent.ACTION_MAIN), PendingIntent.FLAG_IMMUTABLE);
        postNotification(app, tag, logKey.hashCode(), icon, title, text, pIntent);
    }

    public static void showDefaultNotification(Application app, Intent intent, String logKey, String intentFilterAction, String title, String text, String notificationKey) {
        int icon;
        // Impact builds that are not global trader use the notificationicon drawable; every other
        // build uses the notify icon.
        if( AllowedFeatures.isImpactBuild() && !AllowedFeatures.isGlobalTrader() ) {
            icon = DrawableIds.notificationicon;
        } else {
            icon = DrawableIds.notify;
        }
        showNotificationWithChannel(app, intent, logKey, intentFilterAction, icon, title, text, notificationKey);
    }

    public static void postNotification(Application app, String tag, int id, int icon, String title, String text, PendingIntent intent) {
        // The channel id is always "default"; the channelKey passed in higher up appears only in
        // the log line.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, "default")
                .setSmallIcon(icon)
                .setContentTitle(title).setContentText(text).setContentIntent(intent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

        Notification notification = builder.build();

        NotificationManager mgr = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification already posted under this tag and id is removed first, so at most one
        // exists for each pair.
        mgr.cancel(tag, id);
        mgr.notify(tag, id, notification);
    }

    public static void postPromotionNotification(String title, String text, String pushType, String campaignParams) {
        if (Logger2.isDebugEnabled())
            Logger2.debug(String.format("NotificationUtils.postPromotionNotification: %s->%s", pushType, new String(Base64.decode(campaignParams.getBytes(), Base64.DEFAULT))));

        // Push types that AppStartupParamsMgr rejects produce no notification and are not tracked.
        if (!AppStartupParamsMgr.isValidPromotion(pushType))
            return;

        Application app = NavigationHub.getPortfolioIntents().getApplication();
        String packageName = app.getApplicationContext().getPackageName();
        Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(packageName);
        // The push type and campaign params go into the launch intent's data URI as query
        // parameters; pushPromoAction is the literal string "null".
        launchIntent.setData(new Uri.Builder().appendQueryParameter("push_type", pushType).appendQueryParameter("campaign_params", campaignParams).appendQueryParameter("pushPromoAction", "null").build());

        // Recorded before posting. The push type serves as both logKey, giving the id hash, and
        // intentFilterAction, giving the request code hash.
        promotionIds.add(pushType);
        buildAndShowIntentNotification(app, launchIntent, "PROMOTION", pushType, pushType, DrawableIds.push_notification, title, text, "promotionNotification");
    }
}
