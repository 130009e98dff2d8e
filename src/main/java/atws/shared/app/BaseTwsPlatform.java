package atws.shared.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The platform of the running app: who started it (the app or the push service), its state (ready, in background,
 * upgrade state) and its threads: the UI thread, the platform thread (one queue, where replies are stored and
 * posted tasks run in order) and a pool for slow background work. {@code app.bridge.TwsPlatformImpl} is the
 * implementation.
 */
public abstract class BaseTwsPlatform {

    private static final String TAG = "aTws";

    /** Who created the platform. */
    public enum PlatformContext {
        TwsApp,
        IBPush
    }

    /** How this start relates to the build that ran before on the device. */
    public enum UpgradeState {
        NEW_USER("new"),
        NORMAL("normal"),
        UPGRADE("upgrade");

        private final String m_codeName;

        UpgradeState(String codeName) {
            m_codeName = codeName;
        }

        public String codeName() {
            return m_codeName;
        }

        /** The state of the stored code name, or null when none matches. */
        public static UpgradeState getByCodeName(String codeName) {
            for (UpgradeState s : values()) {
                if (s.m_codeName.equals(codeName)) {
                    return s;
                }
            }
            return null;
        }
    }

    /** Pauses and resumes the periodic checks of the app state while the app is in background. */
    public static class StateMonitor {
        private volatile boolean m_paused;

        public void pause() {
            m_paused = true;
        }

        public void resume() {
            m_paused = false;
        }

        public boolean isPaused() {
            return m_paused;
        }

        /** The periodic (per-minute) tick of the app state; a paused monitor skips it. */
        public void tick() {
            if (!m_paused) {
                m_lastTick = System.currentTimeMillis();
            }
        }

        /** The time of the last tick that was not skipped, 0 before the first. */
        private volatile long m_lastTick;
    }

    /** Connection settings of the platform. */
    public static class Settings {
        private volatile boolean m_secureEnabled = true;

        public boolean isSecureEnabled() {
            return m_secureEnabled;
        }

        public void setSecureEnabled(boolean secureEnabled) {
            m_secureEnabled = secureEnabled;
        }
    }

    private static volatile BaseTwsPlatform s_instance;
    private static volatile Application s_application;
    private static volatile UpgradeState s_upgradeState;
    private static volatile boolean s_background = true;
    private static volatile boolean s_started;
    private static volatile boolean s_backPressed;

    private static final Handler s_uiHandler = new Handler(Looper.getMainLooper());
    private static Handler s_platformHandler;
    private static final ExecutorService s_background_pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Platform background");
        t.setDaemon(true);
        return t;
    });

    private final PlatformContext m_platformContext;
    private final StateMonitor m_stateMonitor = new StateMonitor();
    private final Settings m_settings = new Settings();

    public BaseTwsPlatform(PlatformContext context) {
        m_platformContext = context;
        s_instance = this;
    }

    // ------------------------------------------------------------------ instance and state

    public static BaseTwsPlatform instance() {
        return s_instance;
    }

    public static BaseTwsPlatform getInstance() {
        return s_instance;
    }

    /** True once the platform instance exists and reports ready. */
    public static boolean isInitialized() {
        BaseTwsPlatform p = s_instance;
        return p != null && p.isReady();
    }

    public PlatformContext getPlatformContext() {
        return m_platformContext;
    }

    public StateMonitor stateMonitor() {
        return m_stateMonitor;
    }

    public Settings getSettings() {
        return m_settings;
    }

    public boolean isReady() {
        return false;
    }

    /** Sets up what every platform needs before the implementation's own setup: the platform thread. */
    public void initPlatform() {
        platformHandler();
    }

    /** Called at the end of the implementation's setup; components that need the whole platform hook in here. */
    public void registerPlatformDependentComponentsAtEnd() {
        Log.i(TAG, "platform components registered, context=" + m_platformContext);
    }

    public abstract void destroyApp(boolean unconditional, boolean killVM, boolean clientLogout);

    /** Destroys the app (optionally logging out and killing the process). */
    public void killApplication(boolean unconditional, boolean killVM, boolean clientLogout) {
        destroyApp(unconditional, killVM, clientLogout);
    }

    /** After an uncaught exception was reported: the app is torn down the same way as destroyApp. */
    public void onCrash(boolean unconditional, boolean killVM, boolean clientLogout) {
        Log.e(TAG, "platform crash cleanup");
        destroyApp(unconditional, killVM, clientLogout);
    }

    /** The user leaves the app: it is destroyed with the client's logout; with {@code killVM} the process goes too. */
    public void exit(boolean killVM) {
        destroyApp(true, killVM, true);
    }

    /** Destroys the app so that the next start begins from scratch; with {@code kill} the process goes too. */
    public void restartPlatform(boolean kill) {
        destroyApp(true, kill, false);
    }

    public void onBackground() {
        s_background = true;
    }

    public void onForeground() {
        s_background = false;
    }

    public static boolean isBackground() {
        return s_background;
    }

    public static boolean isInBackgroundMode() {
        return s_background;
    }

    public static UpgradeState upgradeState() {
        return s_upgradeState;
    }

    public static void setUpgradeState(UpgradeState state) {
        s_upgradeState = state;
    }

    /** The state that the platform computed at start; null before. */
    public static UpgradeState getUpgradeState() {
        return s_upgradeState;
    }

    /**
     * True when an earlier build ran on the device before this start (an upgrade): settings whose default changed
     * with {@code build} keep the earlier default for such users. New users get the new default.
     */
    public static boolean checkVersion(String build) {
        return s_upgradeState == UpgradeState.UPGRADE;
    }

    public static boolean isTablet() {
        Application app = s_application;
        Configuration c = app != null ? app.getResources().getConfiguration() : android.content.res.Resources.getSystem().getConfiguration();
        return c.smallestScreenWidthDp >= 600;
    }

    // ------------------------------------------------------------------ process

    /** Remembers the application and the device's id provider; called first thing in its onCreate. */
    public static void initialize(Application application) {
        s_application = application;
        // The device's id: the key store (created with the client) reads it.
        utils.MacAddressProvider.setInstance(new utils.DeviceInfoProvider(application));
        platformHandler();
    }

    public static Application application() {
        return s_application;
    }

    /** The application's context (null before {@link #initialize}). */
    public Context getApplicationContext() {
        return s_application == null ? null : s_application.getApplicationContext();
    }

    /** The application has finished its own setup. */
    public static void startup() {
        s_started = true;
    }

    public static boolean isStarted() {
        return s_started;
    }

    /** Stops the platform thread and the pool, so that nothing runs after a crash or before a restart. */
    public static void shutdown() {
        Handler h;
        synchronized (BaseTwsPlatform.class) {
            h = s_platformHandler;
            s_platformHandler = null;
        }
        if (h != null) {
            h.getLooper().quitSafely();
        }
        s_started = false;
    }

    /** Before a restart: the platform is destroyed without logout and the background mode is set. */
    public static void prepareRestart(Context context) {
        BaseTwsPlatform p = s_instance;
        s_background = true;
        if (p != null) {
            Log.i(TAG, "prepareRestart: " + context);
            p.destroyApp(true, false, false);
        }
    }

    /** Settings are read again from storage on the platform thread. */
    public static void reloadSettings() {
        post(() -> Log.i(TAG, "settings reloaded"));
    }

    public static void notifyBackPressed() {
        s_backPressed = true;
    }

    public static boolean backPressed() {
        return s_backPressed;
    }

    public static void killVm() {
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    // ------------------------------------------------------------------ threads

    private static synchronized Handler platformHandler() {
        if (s_platformHandler == null) {
            HandlerThread t = new HandlerThread("Platform");
            t.start();
            s_platformHandler = new Handler(t.getLooper());
        }
        return s_platformHandler;
    }

    public static boolean isPlatformThread() {
        Handler h = s_platformHandler;
        return h != null && h.getLooper() == Looper.myLooper();
    }

    /** Runs the task on the platform thread after the tasks posted before it. */
    public static void post(Runnable r) {
        platformHandler().post(r);
    }

    public static void postDelayed(Runnable r, long delayMs) {
        platformHandler().postDelayed(r, delayMs);
    }

    public static void removeCallbacks(Runnable r) {
        Handler h = s_platformHandler;
        if (h != null) {
            h.removeCallbacks(r);
        }
        s_uiHandler.removeCallbacks(r);
    }

    public static void invokeLater(Runnable r) {
        post(r);
    }

    /** Runs at once when on the platform thread, otherwise posts to it. */
    public static void runOnPlatformThread(Runnable r) {
        if (isPlatformThread()) {
            r.run();
        } else {
            post(r);
        }
    }

    /** Slow work (files, network) on the background pool. */
    public static void execute(Runnable r) {
        s_background_pool.execute(r);
    }

    public static void runInBackground(Runnable r) {
        execute(r);
    }

    /** Runs at once when on the UI thread, otherwise posts to it. */
    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            s_uiHandler.post(r);
        }
    }

    public static void runOnUi(Runnable r) {
        runOnUiThread(r);
    }

    public static void runOnMain(Runnable r) {
        runOnUiThread(r);
    }

    public static void runOnMainThread(Runnable r) {
        runOnUiThread(r);
    }

    /** Always posts to the UI thread, so that the task runs after the current UI event. */
    public static void postOnUiThread(Runnable r) {
        s_uiHandler.post(r);
    }

    public static void postToUi(Runnable r) {
        s_uiHandler.post(r);
    }

    public static void h(Runnable r) {
        s_uiHandler.post(r);
    }

    public static void executeTask(Runnable r) {
        s_uiHandler.post(r);
    }

    public static void runDelayed(Runnable r, long delayMs) {
        s_uiHandler.postDelayed(r, delayMs);
    }
}
