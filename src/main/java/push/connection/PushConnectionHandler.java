/*
 * Links the app to a push service connection. It starts the platform, builds connection parameters
 * from the stored session token, the farm and device data, and reacts to connection events.
 * Incoming JSON messages are parsed on the UI thread and passed to the notification handler when
 * they contain an ibllc child object. An auth error clears the token and stored endpoints and
 * starts registration again. A missing farm stops the connection and stores a suppress time, which
 * createPushRegistration then passes on. Static helpers report endpoint state and check or request
 * the battery-optimization exemption.
 */
package push.connection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import atws.lorvavia.LorvaViaNotifier;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.ibpush.TwsPushJobSchedulerService;
import atws.shared.persistent.AndroidPersistentStorage;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.util.AppLog;
import atws.shared.util.NotificationUtils;

import app.auth.token.TokenAccessor;

import com.connection.auth2.StoredTokenData;
import com.connection.auth2.TokenData;
import com.connection.connect.ConnectLogic;
import com.connection.fix.FixUtils;
import com.ibpush.service.BasePushConnectionHandler;
import com.ibpush.service.EndpointUtils;
import com.ibpush.service.PushConnectParams;
import com.ibpush.service.PushJobSchedulerService;

import ui.dialog.DialogSuppressionStore;

import encoding.StringEncoder;

import app.lorvavia.support.LorvaViaPlatformAccessor;

import login.LoginMessage;

import app.navigation.NavigationHub;

import app.push.PushNotificationHandler;
import app.push.PushRegistrationManager;

import text.StringUtils;

import utils.MacAddressProvider;
import utils.StringSplitter;
import utils.TextUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PushConnectionHandler extends BasePushConnectionHandler {

    public PushConnectionHandler(Context ctx) {
        super(ctx);
    }

    public static String describeState(Context ctx) {
        // Builds a one-line diagnostic from the feature flag and two stored endpoint values: the
        // last one published and the one currently registered.
        boolean enabled = PushRegistrationManager.isIbPushEnabled();
        LorvaViaPlatformAccessor acc = new LorvaViaPlatformAccessor(ctx);
        return String.format("IBPush feature is %s & last published Endpoint '%s', registered Endpoint %s", enabled ? "ON" : "OFF", acc.getString("LastSentGcmRegistrationId"), acc.getString("GcmRegistrationId"));
    }

    public static String describeFullState(Context context) {
        // Adds the SDK level and the battery-optimization exemption state to the text from
        // describeState.
        return String.format("%s, API=%s, Ignore-Battery-Optimization state=%s", describeState(context), Build.VERSION.SDK_INT, isIgnoringBatteryOptimizations(context));
    }

    public static String getStringOrEmpty(JSONObject jsonObject, String name) {
        // Any failure, such as a missing key or a null object, returns the empty string instead of
        // throwing.
        try {
            return jsonObject.getString(name);
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isRegistrationValid(Context ctx, boolean lastValid) {
        // lastValid picks which endpoint is checked: the last published one when true, the
        // currently registered one when false. The result is false whenever the feature is off,
        // regardless of the endpoint.
        boolean enabled = PushRegistrationManager.isIbPushEnabled();
        LorvaViaPlatformAccessor acc = new LorvaViaPlatformAccessor(ctx);
        String endpoint = acc.getString(lastValid ? "LastSentGcmRegistrationId" : "GcmRegistrationId");
        return enabled && EndpointUtils.isValidEndpoint(endpoint);
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        boolean res;
        // If the check throws, the error is logged and true is returned, so callers treat the app
        // as already exempt and do not prompt.
        try {
            PowerManager pwMngr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            res = pwMngr.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (Throwable t) {
            PushJobSchedulerService.logError("Failed to check Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", t, "TwsPushConnectionHandler:");
            res = true;
        }
        return res;
    }

    public static boolean shouldPromptForPush(Context context, boolean lastValid) {
        // Prompts only when suppression id 140 is not set, the registration is valid, and the app
        // is not exempt. The checks run in that order and stop at the first one that fails.
        return !DialogSuppressionStore.isSuppressed(140)
                && isRegistrationValid(context, lastValid) && !isIgnoringBatteryOptimizations(context);
    }

    public static void requestIgnoreBatteryOptimizations(Activity activity, int requestCode) {
        // The system request is opened only when the app is not already exempt, and its result
        // returns to the activity under requestCode. Any failure is logged rather than thrown.
        try {
            if (!isIgnoringBatteryOptimizations(activity)) {
                Intent intent = new Intent();
                intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivityForResult(intent, requestCode);
            }
        } catch (Throwable t) {
            PushJobSchedulerService.logError("Failed to check Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", t, "TwsPushConnectionHandler:");
        }
    }

    @Override
    public void initialize() {
        // The platform is set up first, because the storage setup below reads its context from
        // NavigationHub. Storage is initialized only when no shared instance exists yet.
        NavigationHub.initPlatform(BaseTwsPlatform.PlatformContext.IBPush);
        if (SharedPersistentStorage.getInstance() == null) {
            AndroidPersistentStorage.init(NavigationHub.getInstance().getContext());
        }
        NavigationHub.start();
    }

    @Override
    public void storeFarmList(List farms) {
        // Farms are saved as one string joined with FixUtils.SEPARATOR, and getStoredFarms splits
        // that string back into a list.
        AppConfig.instance.setIbPushMsgsIds(TextUtil.join(farms, FixUtils.SEPARATOR));
    }

    public final JSONObject getIbllcObject(JSONObject jo) {
        // Returns null when jo has no readable ibllc object.
        try {
            return jo.getJSONObject("ibllc");
        } catch (Exception e) {
            return null;
        }
    }

    public void reconnectNow() {
        // A zero delay asks the base class to reconnect immediately.
        reconnectIn(0L);
    }

    public static String getPushString(JSONObject jo, String object) {
        return getStringOrEmpty(jo, object);
    }

    public static JSONObject fetchIbllcObject(PushConnectionHandler handler, JSONObject jo) {
        return handler.getIbllcObject(jo);
    }

    @Override
    public ConnectLogic getConnectionLogic() {
        return PushConnectionLogic.getInstance(NavigationHub.getInstance().getContext());
    }

    @Override
    public Class getServiceClass() {
        return TwsPushJobSchedulerService.class;
    }

    @Override
    public void onNoSuchFarm() {
        stop();
        // Suppression lasts suppressIntervalMillis from now. For example, a 6-hour interval set at
        // 10:00 gives a nextAttempt of 16:00, and the log shows both the hours and the formatted
        // time.
        long nextAttempt = System.currentTimeMillis() + suppressIntervalMillis;
        AppConfig.instance.setIbPushSuppressTime(nextAttempt);
        String str = String.format("onNoSuchFarm: suspended IBPush connect for %s hours. Next attempt happens after %s",
                TimeUnit.MILLISECONDS.toHours(suppressIntervalMillis),
                PushConnectParams.TIME_FORMAT.format(new Date(nextAttempt)));
        logEvent(str, true);
        PushJobSchedulerService.reschedule(getContext());
    }

    @Override
    public void onNoSuchFarmTimeout() {
        // A zero suppress time clears the suppression before connecting again.
        AppConfig.instance.setIbPushSuppressTime(0L);
        String str = String.format("onNoSuchFarmSuppressTimeOver: cleanup time-stamp");
        logEvent(str, true);
        connect();
    }

    @Override
    public void onAuthError(String txt) {
        stop();
        logEvent(String.format("onAuthError - removing SST & Endpoint due \"%s\"", txt), true);
        BaseClient c = BaseClient.getInstance();
        // Uses the client's controller when a client exists, otherwise a new SstAccessController.
        // Both reach the same live token storage through the final getPersistentStorage.
        SstAccessController tokenAccessor = (c != null) ? c.getSstAccessController() : null;
        if (tokenAccessor == null) {
            tokenAccessor = new SstAccessController();
        }
        tokenAccessor.clearTokenData();

        LorvaViaPlatformAccessor acc = new LorvaViaPlatformAccessor(NavigationHub.getInstance().getContext());
        // Both stored endpoints are set to null before registerForPushIfNeeded runs, so
        // registration starts with no endpoint.
        acc.putString("GcmRegistrationId", null);
        acc.putString("LastSentGcmRegistrationId", null);

        LorvaViaNotifier.registerForPushIfNeeded();
    }

    @Override
    public void onAuthCompleted() {
        // The debug notification is posted on the UI thread, and only when the
        // debug-in-notification-bar setting is on.
        if (AppConfig.instance.isIbPushDebugInNotificationBar()) {
            BaseTwsPlatform.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NotificationUtils.showDebugNotification("IntPushDispatcher", "IntPushDispatcher", "onAuthCompleted");
                }
            });
        }
    }

    @Override
    public void onDisconnect(final String msg) {
        if (AppConfig.instance.isIbPushDebugInNotificationBar()) {
            BaseTwsPlatform.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NotificationUtils.showDebugNotification("IntPushDispatcher", "onDisconnect", "fail: " + msg);
                }
            });
        }
    }

    @Override
    public PushConnectParams createPushRegistration() {
        BaseClient c = BaseClient.getInstance();
        // Uses the same fallback as onAuthError: the client's token controller if present,
        // otherwise a new one.
        TokenAccessor tokenAccessor = (c != null) ? c.getSstAccessController() : null;
        if (tokenAccessor == null) {
            tokenAccessor = new SstAccessController();
        }
        PushConnectParams res = new PushConnectParams();
        TokenData sst = tokenAccessor.readTokensFromPersistence();
        String farm = AppConfig.instance.getIbPushServiceFarm();
        String deviceStats = LoginMessage.getDeviceStats();
        // Device stats are encoded before they are placed in the parameters.
        deviceStats = StringEncoder.encode(deviceStats);
        // Also passes on the suppress time that onNoSuchFarm stored, or zero after
        // onNoSuchFarmTimeout, along with the farm, the token and the device identifiers.
        res.farm(farm).sstToken(sst).compositeKey(MacAddressProvider.getInstance().getCompositeKey())
        .deviceId(MacAddressProvider.getInstance().getDeviceId()).deviceStats(deviceStats)
        .suppressTime(AppConfig.instance.getIbPushSuppressTime());
        return res;
    }

    @Override
    public void onPushMessage(final String json) {
        AppLog.logInfo("onPushMessageJson() json=" + json);
        // Parsing and dispatch run on the UI thread. A null parse result is dropped without
        // logging, while a message with no ibllc object is logged as an error.
        BaseTwsPlatform.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.instance.isIbPushDebugInNotificationBar()) {
                    NotificationUtils.showDebugNotification("IntPushDispatcher", "IntPushDispatcher", "PushMessage: " + json);
                }
                JSONObject jo = PushNotificationHandler.parseJson(json);
                if (jo != null) {
                    // A missing title or message becomes an empty string, so dispatch still goes
                    // ahead.
                    final String title = getPushString(jo, "title");
                    final String push_alert = getPushString(jo, "message");
                    final JSONObject ibllcObject = fetchIbllcObject(PushConnectionHandler.this, jo);
                    if (ibllcObject != null) {
                        PushNotificationHandler.handlePushMessage(title, push_alert, ibllcObject);
                    } else {
                        AppLog.logError("processPushMessageJson: no json child object found: " + json, null);
                    }
                }
            }
        });

    }

    @Override
    public List getStoredFarms() {
        String s = AppConfig.instance.getIbPushMsgsIds();
        // An empty stored string gives an empty list; otherwise the split values are copied into a
        // new ArrayList that the caller may change.
        return StringUtils.isEmpty(s) ? new ArrayList() : new ArrayList(StringSplitter.split(s, FixUtils.SEPARATOR));
    }
}
