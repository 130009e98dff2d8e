/*
 * Makes starting screens and dialogs wait for a read-write session and carries each request across
 * the switch from read-only access. The constructor registers a local broadcast receiver for the
 * upgrade action. When an upgrade intent carries this instance's subscription key and the screen
 * is visible, handleIntent passes it to dispatchRoRwUpgrade, which starts the activity class or
 * shows the dialog named in its extras. The static startAllowed chooses, for each call, between a
 * direct fallback and starting the main activity. The fallback hands the intent to the switch
 * logic or runs the callback. Starting the main activity stores the target intent or callback as
 * pending in BaseClient.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.shared.app.BaseClient;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PipUtils;
import atws.shared.util.ResultCallback;

import com.connection.auth2.AuthenticationHandler;

import app.navigation.NavigationHub;

import ssoserver.ServerRequest;

import text.Logger;
import text.StringUtils;

import utils.Logger2;
import utils.OptionalValue;
import utils.TaggedLogger;

public class RoRwSwitchLogic2 implements RoRwSwitchLogic {

    /**
     * getLogTag is called during field initialization, before any subclass constructor body has
     * run.
     */
    public final Logger logger = new TaggedLogger(getLogTag() + "@" + hashCode());
    public final String subscriptionKey;
    public final Runnable onProviderAbsent = () -> logProviderAbsent();
    public OptionalValue<RoRwSwitchContext> contextProvider;
    public BroadcastReceiver receiver;
    /**
     * Set on every received upgrade broadcast to whether its originator matched this instance's
     * key, even when the screen was not visible.
     */
    public boolean handled;

    public RoRwSwitchLogic2(final RoRwSwitchContext context) {
        contextProvider = OptionalValue.of(context);
        // This key marks this screen as the originator, and incoming broadcasts are compared with
        // it.
        subscriptionKey = context.createSubscriptionKey().getKey();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                contextProvider.ifPresentOrElse(
                        c -> onRoRwUpgrade(intent, context, c),
                        this::logReceiverAbsent);
            }

            public final void logReceiverAbsent() {
                logger.err(".BroadcastReceiver.onReceive. Context provider is absent");
            }

            public final void onRoRwUpgrade(final Intent intent, final Context context, RoRwSwitchContext c) {
                String recipient = intent.getStringExtra("atws.base.RO_RW.originator");
                ActivityStateMask states = c.states();
                // Broadcasts from other screens are ignored. A matching broadcast is acted on only
                // while the screen is visible; otherwise it is logged and dropped.
                if (StringUtils.isEqual(recipient, subscriptionKey)) {
                    if (states.isVisible()) {
                        RoRwSwitchLogic2.this.handleIntent(context, intent);
                    } else {
                        Logger2.logWarning(String.format("onRoRwUpgrade:provider \"%s\" handled RO-RW switch but skipped due current state=\"%s\"", c.getActivity(), states));
                    }
                }
                handled = StringUtils.isEqual(recipient, subscriptionKey);
            }
        };
        LocalBroadcastManager broadcastManager = LocalBroadcastManager
                .getInstance(NavigationHub.getPortfolioIntents().getPlatform().getApplicationContext());
        IntentFilter filter = new IntentFilter("atws.RO_RW_UPGRADE_ACTION");
        broadcastManager.registerReceiver(receiver, filter);
    }

    public static void startActivity(RoRwSwitchContext context, Intent intent, Integer requestCode) {
        startActivityWithBundle(context, intent, requestCode, null);
    }

    public static void startActivityWithBundle(RoRwSwitchContext context, Intent intent, Integer requestCode,
            Bundle bundle) {
        try {
            // The intent must name an explicit component. Its class, extras, flags, request code
            // and optional bundle are repacked into a switch intent tagged with the context's
            // subscription key.
            Class<?> clazz = Class.forName(intent.getComponent().getClassName());
            Bundle startExtrasBundle = intent.getExtras();
            RoRwSwitchLogic switchLogic = context.roRwSwitchLogic();
            int flags = intent.getFlags();
            intent = RoRwSwitchContext.createSwitchIntent(
                    clazz,
                    startExtrasBundle,
                    context.createSubscriptionKey().getKey(),
                    flags,
                    requestCode,
                    bundle);
            // On the fallback path this switch intent goes to handleIntent on the context's switch
            // logic. Otherwise it is stored as BaseClient's pending intent while the main activity
            // starts.
            startAllowed(
                    context.getActivity(),
                    null,
                    null,
                    intent,
                    switchLogic);
        } catch (ClassNotFoundException e) {
            Logger2.logError("RoRwSwitchLogic.startActivity due class was not found in start Intent. " + e.getMessage());
        }
    }

    /**
     * Starts the main activity with the auto-approval relogin extra and no pending intent or
     * callback. It returns true in every case, including a null context.
     */
    public static boolean startFullAuth(Context context) {
        try {
            if (context != null) {
                Intent intent = createRoRwIntent(context, null, null);
                intent.putExtra("atws.app.auto.approval.relogin", true);
                // start full auth procedure
                context.startActivity(intent);
            } else {
                Logger2.logError("Unable to start full auth procedure due to missing caller activity!");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.logException(e);
        }
        return true;
    }

    /**
     * The read-only session goes back to full (read-write) access: the switch starts, and the callback runs with the
     * context once the session is resumed (at once when no switch is possible).
     */
    public static boolean resumeSession(Activity activity, ResultCallback<Context> onResumed) {
        return startActivityFromActivity(activity, onResumed);
    }

    public static boolean startActivityFromActivity(Activity activity, ResultCallback<Context> offlineCallback) {
        return startAllowedFromContext(activity, null, offlineCallback);
    }

    public static boolean startAllowedFromContext(Context context, ServerRequest offlineSsoRequest,
            ResultCallback<Context> offlineCallback) {
        return startAllowed(
                context,
                offlineSsoRequest,
                offlineCallback,
                null,
                null);
    }

    public static boolean startAllowed(Context context, ServerRequest offlineSsoRequest,
            ResultCallback offlineCallback, Intent targetIntent, RoRwSwitchLogic roRwLogicLogic) {
        boolean isOfflineMode = BaseClient.getInstance().isOffline();
        boolean isTstActive = AuthenticationHandler.isTstToken();
        // Three cases take the fallback and return false: offline with a valid SSO request, online
        // without a TST token, and online with a token but no SSO request. Online with a token and
        // a request, the switch starts. Offline without a valid request, it also starts. The
        // method returns true in both of those, even when NameNotFoundException is caught and
        // logged. For example, online with the token active and a null request falls back.
        if (isOfflineMode) {
            if (offlineSsoRequest != null && offlineSsoRequest.isValid()) {
                notifyFallback(context, offlineCallback, targetIntent, roRwLogicLogic);
                return false;
            }
        } else {
            if (!isTstActive) {
                notifyFallback(context, offlineCallback, targetIntent, roRwLogicLogic);
                return false;
            } else if (offlineSsoRequest == null) {
                notifyFallback(context, offlineCallback, targetIntent, roRwLogicLogic);
                return false;
            }
        }

        try {
            context.startActivity(createRoRwIntent(context, targetIntent, offlineCallback));
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.logException(e);
        }
        return true;
    }

    public static Intent createRoRwIntent(Context context, Intent targetIntent,
            ResultCallback offlineCallback) throws PackageManager.NameNotFoundException {
        // The main activity is resolved through the main package's context. A target intent takes
        // priority over the callback as the pending item in BaseClient.
        Context mainPackageContext = context.createPackageContext(BaseUIUtil.packageName, 0);
        Intent roRwIntent = new Intent(mainPackageContext, NavigationHub.getLaunchIntents().getMainActivity());
        if (targetIntent != null) {
            BaseClient.getInstance().setPendingIntent(targetIntent);
        } else {
            if (offlineCallback != null) {
                BaseClient.getInstance().setPendingOrder(offlineCallback);
            }
        }
        roRwIntent.putExtra("atws.activity.transparent", true);
        // Carries PipUtils.isCurrentActivity for the caller as the started-from-video-task extra.
        roRwIntent.putExtra("atws.activity.video.extra_started_from_video_task", PipUtils.isCurrentActivity(context));
        return roRwIntent;
    }

    public static void notifyFallback(Context context, ResultCallback offlineCallback,
            Intent targetIntent, RoRwSwitchLogic switchLogic) {
        // The switch logic takes precedence: the callback runs only when no switch logic is given,
        // and nothing happens when both are null.
        if (switchLogic != null) {
            switchLogic.handleIntent(context, targetIntent);
        } else {
            if (offlineCallback != null) {
                offlineCallback.onResult(context);
            }
        }
    }

    public static void startActivityDeferred(Intent intent, RoRwSwitchContext ctx) {
        startActivityWithBundle(ctx, intent, null, null);
    }

    public static void startActivityForResultDeferred(Intent intent, Integer id, RoRwSwitchContext ctx) {
        startActivityWithBundle(ctx, intent, id, null);
    }

    public static void startActivityForResultWithBundleDeferred(Intent intent, Integer id, Bundle b,
            RoRwSwitchContext ctx) {
        startActivityWithBundle(ctx, intent, id, b);
    }

    public void startActivityLater(Intent intent) {
        // After release the provider is empty, so these deferred calls only log an error.
        contextProvider.ifPresentOrElse(ctx -> startActivityDeferred(intent, ctx), onProviderAbsent);
    }

    public void startActivityForResultLater(Intent intent, Integer id) {
        contextProvider.ifPresentOrElse(ctx -> startActivityForResultDeferred(intent, id, ctx), onProviderAbsent);
    }

    public void startActivityForResultWithBundleLater(Intent intent, Integer id, Bundle b) {
        contextProvider.ifPresentOrElse(ctx -> startActivityForResultWithBundleDeferred(intent, id, b, ctx),
                onProviderAbsent);
    }

    // The forms that screens call: each starts its intent once the session is read-write (switching to it first
    // when needed); a null intent only asks for read-write access, and the screen acts in dispatchRoRwUpgrade.

    public void launch(Intent intent) {
        startOrRequest(intent);
    }

    public void startActivity(Intent intent) {
        startOrRequest(intent);
    }

    public void startIntent(Intent intent) {
        startOrRequest(intent);
    }

    public void openActivity(Intent intent) {
        startOrRequest(intent);
    }

    public void startInRwMode(Intent intent) {
        startOrRequest(intent);
    }

    public void startActivityRWMode(Intent intent) {
        startOrRequest(intent);
    }

    public void A(Intent intent) {
        startOrRequest(intent);
    }

    public void start(Intent intent) {
        startOrRequest(intent);
    }

    public void transmit(Intent intent) {
        startOrRequest(intent);
    }

    public void switchToReadWrite(Intent intent) {
        startOrRequest(intent);
    }

    /**
     * The int request code is boxed and routed like the other deferred starts.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        startActivityForResultLater(intent, requestCode);
    }

    public void showDialogLater(int dialogId) {
        showDialogInRwMode(dialogId);
    }

    /**
     * A null intent only sends an upgrade request. Any other intent goes through
     * startActivityWithBundle.
     */
    private void startOrRequest(Intent intent) {
        if (intent == null) {
            requestRoRwUpgrade(null);
        } else {
            startActivityLater(intent);
        }
    }

    public void requestRoRwUpgrade(Bundle bundle) {
        contextProvider.ifPresentOrElse(ctx -> sendRoRwUpgradeIntent(bundle, ctx),
                this::logRoRwSwitchProviderNull);
    }

    public boolean isHandled() {
        return handled;
    }

    @Override
    public final boolean handleIntent(Context context, Intent intent) {
        // A context that is not an Activity is replaced by the provider's activity. With neither,
        // false is returned without dispatching.
        Context actualContext = context instanceof Activity
                ? context
                : contextProvider.map(RoRwSwitchContext::getActivity).orElse(null);
        return actualContext != null && processIntent((Activity) actualContext, intent);
    }

    /** The switch intent reaches the screen: dispatchRoRwUpgrade acts on it. */
    public boolean processIntent(Activity activity, Intent intent) {
        return dispatchRoRwUpgrade(activity, intent);
    }

    public void release() {
        // Unregisters from the same application-context broadcast manager used in the constructor.
        // The receiver is nulled afterwards, so a second call skips this step.
        if (receiver != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager
                    .getInstance(NavigationHub.getPortfolioIntents().getPlatform().getApplicationContext());
            broadcastManager.unregisterReceiver(receiver);
        }
        contextProvider = OptionalValue.empty();
        receiver = null;
    }

    /** The screen is destroyed: the same as {@link #release()}. */
    public void destroy() {
        release();
    }

    public final void logProviderAbsent() {
        logger.err(".startActivityRwMode. Context provider is absent");
    }

    public final void startRwModeDialog(int dialogId, RoRwSwitchContext ctx) {
        // The dialog intent is tagged with this instance's key and passed with this as the switch
        // logic, so on the fallback path it reaches this instance's handleIntent.
        Activity activity = ctx.getActivity();
        if (activity != null) {
            startAllowed(
                    activity,
                    null,
                    null,
                    RoRwSwitchContext.createDialogIntent(subscriptionKey, dialogId),
                    this);
        }
    }

    public final void logRoRwSwitchProviderNull() {
        logger.err(".startRoRwSwitch: Context provider is null");
    }

    public String getLogTag() {
        return name();
    }

    public String name() {
        return "RoRwSwitchLogic";
    }

    public final void sendRoRwUpgradeIntent(Bundle bundle, RoRwSwitchContext ctx) {
        Activity activity = ctx.getActivity();
        if (activity != null) {
            Intent intent = new Intent("atws.RO_RW_UPGRADE_ACTION");

            // A caller's bundle is modified in place: the originator key is written into it before
            // it becomes the extras.
            if (bundle != null) {
                bundle.putString("atws.base.RO_RW.originator", subscriptionKey);
                intent.putExtras(bundle);
            } else {
                intent.putExtra("atws.base.RO_RW.originator", subscriptionKey);
            }

            // On the fallback path this intent goes straight to handleIntent. Otherwise it is kept
            // as BaseClient's pending intent while the main activity starts.
            startAllowed(
                    activity,
                    null,
                    null,
                    intent,
                    this);
        }
    }

    public void showDialogInRwMode(int dialogId) {
        contextProvider.ifPresentOrElse(ctx -> startRwModeDialog(dialogId, ctx),
                this::logShowDialogProviderNull);
    }

    public final void logShowDialogProviderNull() {
        logger.err(".showDialogInRwMode: Context provider is null");
    }

    public boolean dispatchRoRwUpgrade(Activity app, Intent intent) {
        logger.log("onRoRwUpgrade app = " + app + " intent = " + intent);
        if (intent != null) {
            String className = intent.getStringExtra("atws.base.RO_RW.activityclass");
            if (StringUtils.isNotEmpty(className)) {
                try {
                    Class<?> clazz = Class.forName(className);
                    Intent localIntent = new Intent();
                    localIntent.setClass(app, clazz);
                    Bundle bundle = intent.getBundleExtra("atws.base.RO_RW.activitybundle");
                    if (bundle != null) {
                        localIntent.putExtras(bundle);
                    }
                    localIntent.setFlags(intent.getFlags());
                    // Integer.MIN_VALUE marks a missing request code, and the target is then
                    // started plainly. A code of 5, for example, starts it for result with 5.
                    int requestCode = intent.getIntExtra("atws.base.RO_RW.startForResultCode", Integer.MIN_VALUE);
                    if (requestCode == Integer.MIN_VALUE) {
                        app.startActivity(localIntent);
                    } else {
                        app.startActivityForResult(localIntent, requestCode);
                    }
                } catch (ClassNotFoundException e) {
                    logger.err(" can't process intent. Class was not found for name " + className);
                }
                // A class-name extra ends dispatch with true, even when the class cannot be found
                // and only an error is logged.
                return true;
            }
            // Without a class name, a dialog id extra shows that dialog, with MIN_VALUE meaning no
            // dialog. An intent with neither extra returns false.
            int dialogId = intent.getIntExtra("atws.base.RO_RW.dialogId", Integer.MIN_VALUE);
            if (dialogId != Integer.MIN_VALUE) {
                app.showDialog(dialogId);
                return true;
            }
        }
        return false;
    }
}
