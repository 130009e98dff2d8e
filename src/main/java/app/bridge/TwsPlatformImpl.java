/*
 * Creates, starts and tears down the single app platform object. init builds the instance, and
 * startInit registers a network receiver before running initPlatform on a background thread; that
 * thread then installs a screen receiver, sets the initialized flag and sends a local
 * PLATFORM_READY broadcast. Screen on/off, per-minute ticks and a count of started activities
 * drive the pause, resume and tick calls on appStateHandler and the inherited state monitor.
 * destroyApp unregisters receivers and runs shutdown only when init finished; shutdown stops the
 * connection logic, can send a logout, closes logging and clears the initialized flag.
 */
package app.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.activity.base.DebugHotKeyManager;
import atws.app.TwsApp;
import atws.shared.app.AppFlags;
import atws.shared.app.AppStartupHelper;
import atws.shared.app.AppWorkerThread;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.CrashHandler;
import atws.shared.app.MiscUrlsChecker;
import atws.shared.app.NetworkStateReciever;
import atws.shared.persistent.AndroidPersistentStorage;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.TempFileUtils;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PipUtils;

import app.navigation.DialogFactory;
import app.layouts.ColumnFactory;
import app.promo.PromotionPush;
import app.watchlist.sync.TimeoutGuard;
import app.watchlist.sync.WatchlistSyncHelper;

import com.connection.connect.BaseConnectLogic;

import control.AllowedFeatures;
import control.ConnectionController;
import control.LogoutReason;

import session.SessionCleaner;

import security.SecurityFlags;

import login.UserCredentials;

import text.StringUtils;

import utils.LogManager;
import utils.Logger2;
import utils.MacAddressProvider;

import java.util.Objects;

import strings.AppStrings;

import theme.ThemeSetup;

import colors.ColorUtils2;

import foreground.ForegroundListener;
import foreground.ForegroundTracker;

public class TwsPlatformImpl extends BaseTwsPlatform {
    /**
     * Set once by init; getInstance returns null until then.
     */
    public static TwsPlatformImpl instance;
    public volatile ScreenStateReceiver screenReceiver;
    public final NetworkStateReciever networkReceiver = new NetworkStateReciever();
    public final SubscriptionKeys appStateHandler = new SubscriptionKeys();
    /**
     * Set true on the init thread only after initPlatform and the screen receiver are done, and
     * false again at the end of shutdown; volatile so other threads reading isReady see the
     * change.
     */
    public static volatile boolean initialized;

    public static void setInitialized(boolean b) {
        initialized = b;
    }

    /**
     * The constructor registers the receiver, so creating one is enough to start receiving;
     * shutdown unregisters it and drops the reference.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {
        public ScreenStateReceiver() {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_TIME_TICK);
            getApp().registerReceiverCompat(this, filter, true);
        }

        public void unregister() {
            getApp().unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            // The filter only admits these three actions, so the action is not null here; each one
            // is checked on its own.
            String s = intent.getAction();
            if (s.equals(Intent.ACTION_SCREEN_OFF)) {
                Logger2.log("Screen is off", true);
                TwsPlatformImpl.this.onScreenOff();
            }
            if (s.equals(Intent.ACTION_SCREEN_ON)) {
                Logger2.log("Screen is on", true);
                TwsPlatformImpl.this.onScreenOn();
            }
            // ACTION_TIME_TICK arrives once a minute, so refreshSession runs every minute while
            // the receiver is registered.
            if (s.equals(Intent.ACTION_TIME_TICK)) {
                Logger2.debug("Tick");
                onTimeTick(TwsPlatformImpl.this);
            }
        }
    }

    public static TwsPlatformImpl getInstance() {
        return instance;
    }

    /**
     * Same as getInstance() but verifies that the instance != null
     */
    public static TwsPlatformImpl requireInstance() {
        // Throws NullPointerException if init has not run yet, instead of handing back null.
        final TwsPlatformImpl result = instance;
        return Objects.requireNonNull(result);
    }

    public static TwsApp getApp() {
        return getTwsApplication();
    }

    /**
     * Synchronized so that two concurrent calls cannot both create an instance; a repeat call only
     * logs and keeps the first instance.
     */
    public static synchronized void init(PlatformContext context) {
        if (instance != null) {
            Log.e("aTws", "Duplicate platform init call!");
            Logger2.error("Duplicate platform init call!");
            return;
        }
        instance = new TwsPlatformImpl(context);
        instance.startInit();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public TwsPlatformImpl(PlatformContext context) {
        super(context);
    }

    public final void startInit() {
        Log.i("aTws", "******* PLATFORM INIT**********");
        CrashHandler.setPlatform(this);
        final TwsApp twsApplication = getTwsApplication();

        // Registered on the calling thread before the init thread starts, so connectivity changes
        // during init are received; destroyApp unregisters it.
        twsApplication.registerReceiverCompat(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), true);
        Thread initThread = new Thread("Platform init") {
            @Override
            public void run() {
                // Any failure is logged and rethrown, which ends the init thread with initialized
                // still false and no ready broadcast sent.
                try {
                    initPlatform();
                    // The screen receiver is created only after initPlatform returns, and the
                    // ready flag and broadcast follow it.
                    setScreenReceiver(TwsPlatformImpl.this, new ScreenStateReceiver());
                    setInitialized(true);
                    Logger2.log("******* PLATFORM DONE**********", true);
                    LocalBroadcastManager.getInstance(getApp()).sendBroadcast(new Intent("atws.app.service.PLATFORM_READY"));
                } catch (Exception e) {
                    Logger2.exception("Platform init error: " + e, e);
                    throw new RuntimeException(e);
                }
            }
        };
        initThread.start();
    }

    public static TwsApp getTwsApplication() {
        return TwsApp.getInstance();
    }

    public static Context getAppContext() {
        TwsApp app = getTwsApplication();
        return app.getApplicationContext();
    }

    public static void setScreenReceiver(TwsPlatformImpl impl, ScreenStateReceiver receiver) {
        impl.screenReceiver = receiver;
    }

    public static void onTimeTick(TwsPlatformImpl impl) {
        impl.refreshSession();
    }

    public void onScreenOff() {
        // Records screen-off and clears the pending state on both the client handler and
        // SubscriptionKeys, then treats it like leaving the foreground.
        LoginSubscription h = ConnectionClient.getInstance2().getClientHandler();
        h.setScreenOn(false);
        h.setPendingState(null);
        SubscriptionKeys.setScreenOn(false);
        SubscriptionKeys.setPendingState(null);
        onBackground();
    }

    public void onScreenOn() {
        LoginSubscription h = ConnectionClient.getInstance2().getClientHandler();
        h.setScreenOn(true);
        SubscriptionKeys.setScreenOn(true);
        // Resumes only when an activity is current; otherwise the app stays paused until
        // onForeground runs.
        if (DialogFactory.getCurrentActivity() != null) {
            appStateHandler.resume();
            stateMonitor().resume();
        } else {
            Logger2.debug("Screen is turned on but aTws is in background");
        }
    }

    @Override
    public boolean isReady() {
        return initialized;
    }

    /**
     * Returns the state that initPlatform stored if there is one; before that it computes it from
     * the stored build id and the device id.
     */
    public static UpgradeState getUpgradeState() {
        return upgradeState() == null ?
                computeUpgradeState(AppConfig.instance.getBuildId(), MacAddressProvider.getInstance().getDeviceId()) :
                upgradeState();
    }

    /**
     * Example: prev null or "" gives NEW_USER; "a" and "a" give NORMAL; "a" and "b" give UPGRADE.
     */
    public static UpgradeState computeUpgradeState(String prevBuildId, String currentBuildId) {
        return StringUtils.isNullOrEmpty(prevBuildId) ? UpgradeState.NEW_USER :
                StringUtils.areEqual(prevBuildId, currentBuildId) ? UpgradeState.NORMAL :
                        UpgradeState.UPGRADE;
    }

    @Override
    public void initPlatform() {
        ColorUtils2.init();
        AppWorkerThread.init();
        super.initPlatform();
        ThemeSetup.apply();
        Context appContext = getAppContext();
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        BaseUIUtil.setDensity(metrics.density);
        ColumnFactory.register();
        // Read before setBuildId below overwrites it, otherwise the comparison would see the value
        // just written.
        String prevBuildId = AppConfig.instance.getBuildId();
        AppConfig.instance.setOsVersion(Build.VERSION.RELEASE);
        MacAddressProvider addrProvider = MacAddressProvider.getInstance();
        AppConfig.instance.setBuildId(addrProvider.getServerName());
        AppConfig.instance.setVersion("8.4.799");
        AppConfig.instance.setBuildDate("10/18/2024 19:37 PM");
        AppConfig.instance.setBuildBranch("build_1796_oca_support");
        UserCredentials.setCredentials(null);
        String currentBuildId = addrProvider.getDeviceId();
        setUpgradeState(computeUpgradeState(prevBuildId, currentBuildId));
        Logger2.info("upgradeState=" + upgradeState());
        // Only NEW_USER or UPGRADE is recorded, by its code name.
        if (upgradeState() != UpgradeState.NORMAL) {
            AppConfig.instance.lastUpgradeStateSet(upgradeState().codeName());
        }

        GuardedWebView.setAcceptFileSchemeCookies();

        DebugHotKeyManager.init();
        AndroidPersistentStorage.init(appContext);
        AppStartupHelper.init();
        LogManager.getInstance().open();
        LogManager.getInstance().start();
        AppFlags.load();
        BaseConnectLogic.getInstance().start();
        // Installs the callback that can later call initUseSsl on the login activity; the SSL
        // check for the host runs right after.
        SslInitHelper.installSslInitializer();
        MiscUrlsChecker.checkConmanSslForHost(null, true, null);
        registerPlatformDependentComponentsAtEnd();
        // Strings are loaded only when the provider reports a connection.
        if (MacAddressProvider.getInstance().isConnected()) {
            AppStrings.load();
        }

        TempFileUtils.deleteNewsTempFiles(appContext);
        BaseClient bc = BaseClient.getInstance();
        // BaseClient may not exist yet; the key store set-up is skipped in that case.
        if (bc != null) {
            bc.initKeyStore(appContext);
        }

        AppConfig.instance.applyUpgradeState(upgradeState());
        TooltipFactory.init();
        // The client handler is told last, after every step above has run.
        ConnectionClient.getInstance2().getClientHandler().onPlatformInitialized();
    }

    public final void refreshSession() {
        // appStateHandler ticks on every call. The state monitor ticks at once when the
        // subscription manager is initialized; otherwise it ticks after the watchlist export ends,
        // whether that export is cancelled or times out.
        appStateHandler.tick();
        if (ConnectionController.getInstance().getSubscriptionManager().isInitialized()) {
            stateMonitor().tick();
        } else {
            WatchlistSyncHelper.exportIfNeeded(true, new TimeoutGuard() {
                @Override
                public void onCancel() {
                    stateMonitor().tick();
                }

                @Override
                public void onTimeout() {
                    stateMonitor().tick();
                }
            });
        }
    }

    public void postInit() {
        Logger2.log("platformPostInit()", true);
        // Security flags are reset and reloaded only for a standard session.
        boolean fullInit = AllowedFeatures.isStandardSession();
        if (fullInit) {
            SecurityFlags.reset();
            SecurityFlags.load();
        }

        TwsApp.getInstance().setPendingAction(null);

        PromotionPush.registerForPush();

        // The listener always reports itself available and enabled, and runs its work on the
        // platform thread.
        ForegroundTracker.start(new ForegroundListener() {
            public boolean isAvailable() {
                return true;
            }

            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public void execute(Runnable runnable) {
                BaseTwsPlatform.runOnPlatformThread(runnable);
            }
        });
        Logger2.log("platformPostInit() FINISHED", true);
    }

    /** The user leaves the app: it is destroyed and its process ends, logging the client out when asked. */
    public void exit(boolean clientLogout) {
        // Always unconditional and always ends the process.
        destroyApp(true, true, clientLogout);
    }

    @Override
    public void destroyApp(boolean unconditional, boolean killVM, boolean clientLogout) {
        if (LogManager.getCoreLogger() != null) {
            Logger2.log(String.
                    format("TwsPlatform.destroyApp(unconditional=%s, killVM=%s, sendClientLogout=%s, initialized=%s) called", unconditional, killVM, clientLogout, initialized), true);
        }
        TwsApp app = getTwsApplication();
        // Unregistered on every call, since startInit registered it before the init thread
        // started.
        app.unregisterReceiver(networkReceiver);
        app.releaseResources();
        ForegroundTracker.stop();
        // Shutdown and the optional logout run only if init completed; otherwise only resources
        // are released.
        if (initialized) {
            Logger2.log("TwsPlatform.onDestroy called on running app", true);
            shutdown(clientLogout);
        }
        // The process is killed last, after shutdown has run.
        if (killVM) {
            BaseTwsPlatform.killVm();
        }
    }

    public final void shutdown(boolean sendClientLogout) {
        // The null check and reset keep a second shutdown from unregistering the receiver again.
        if (screenReceiver != null) {
            screenReceiver.unregister();
            screenReceiver = null;
        }

        BaseConnectLogic.getInstance().stop();
        SessionCleaner.clean();

        // A logout is sent only when the caller asks for one.
        if (sendClientLogout) {
            ConnectionClient client = ConnectionClient.getInstance2();
            // The logout ("LO") is sent before the connection is dropped; no redirect, and no
            // listener is told since the app is going away.
            client.getControl().logoutAndDisconnect(new LogoutReason().setNotify(false));
        }
        AppWorkerThread.shutdown();
        LogManager.getInstance().close();
        LogManager.release();
        SharedPersistentStorage.destroyInstance();
        // Cleared last, so isReady stays true until the teardown above has finished.
        setInitialized(false);
    }

    @Override
    public void onBackground() {
        super.onBackground();
        // In picture-in-picture mode the handler and monitor keep running; the foreground tracker
        // is still told.
        if (!PipUtils.isInPipMode()) {
            appStateHandler.pause();
            stateMonitor().pause();
        }
        ForegroundTracker.onBackground();
    }

    @Override
    public void onForeground() {
        super.onForeground();
        appStateHandler.resume();
        stateMonitor().resume();
        ForegroundTracker.onForeground();
    }

    /** How many activities of the app are started (between onStart and onStop). */
    private int m_startedActivities;

    /** An activity of the app started: the first one brings the app to the foreground. */
    public synchronized void start() {
        // Post-increment: going from 0 to 1 calls onForeground; going from 1 to 2 does nothing.
        if (m_startedActivities++ == 0) {
            onForeground();
        }
    }

    /** An activity of the app stopped: when none is left the app is in the background. */
    public synchronized void stop() {
        // The guard keeps an unmatched stop from taking the count below zero; only the change from
        // 1 to 0 calls onBackground.
        if (m_startedActivities > 0 && --m_startedActivities == 0) {
            onBackground();
        }
    }
}
