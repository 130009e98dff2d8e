/*
 * Runs as the Android application object for the trading app. onCreate wires one platform delegate
 * into the navigation, token, feature and delegate registries, then sets up configuration,
 * logging, alerts, language, resources and startup services in a fixed order, keeping any failure
 * in startupError instead of crashing. The static instance and the ready flag let other code reach
 * the app and check whether it is usable. Service binding, unbinding and receiver unregistering
 * are wrapped so that failures are logged rather than thrown. The push connection handler is
 * created, driven or stopped on a background thread by startOrStopIbPushService, and read through
 * getIbPushService, reconnectPush and getPushString.
 */
package atws.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import app.auth.token.AuthDialogController;
import app.bridge.AppPlatformBridge;
import app.bridge.ConnectionClient;
import app.bridge.PlatformDelegate;
import app.navigation.NavigationHub;
import app.resources2.AndroidPlatformLang;
import app.resources2.ResourceStrings;

import atws.shared.activity.login.LanguageManager;
import atws.shared.app.AllocationStateStore;
import atws.shared.app.Analytics;
import atws.shared.app.AppFlags;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.CrashHandler;
import atws.shared.app.CrashLogUploader;
import atws.shared.app.IncorrectStartupHandler;
import atws.shared.log.LogSystem;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ListSorter;

import reporting.CrashMonitor;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ibpush.service.IbPushService;
import com.ibpush.service.PushEvent;
import com.ibpush.service.PushJobSchedulerService;

import control.AllowedFeatures;

import features.Features;

import core.ActionsLoader;
import core.DelegateRegistry;
import core.IndexedStringBuilder;
import core.ListenerRegistry;

import preload.Preloader;

import push.connection.PushConnectionHandler;

import startup.StartupService;

import text.StringUtils;
import text.TokenStore;

import utils.AlertManager;
import utils.DefaultsHolder;
import utils.LogManager;
import utils.Logger2;

import strings.AppStrings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TwsApp extends Application {
  /**
   * Set in onCreate before any other startup step and again in its finally block, so it is
   * non-null after onCreate even when startup failed.
   */
  public static TwsApp instance;
  public PushConnectionHandler pushHandler;
  /**
   * Holds the throwable caught in onCreate; null means no startup step threw.
   */
  public Throwable startupError;

  /**
   * True once the app is usable; releaseResources sets it back to false, and isReady also requires
   * instance to be set.
   */
  public boolean ready;

  private Runnable pendingAction;

  /**
   * Thrown by checkFilesDir when the app's files directory cannot be listed; onCreate catches it
   * and stores it as the startup error.
   */
  public static class InvalidDataStateException extends RuntimeException {
  }

  @Override
  public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
    // A bind failure of any kind returns false instead of propagating, so callers see the same
    // result as a refused bind.
    boolean ret = false;
    try {
      ret = super.bindService(intent, serviceConnection, flags);
    } catch (Throwable e) {
      // Early in startup the app logger may not exist yet, so the failure goes to the Android log
      // instead.
      if (LogManager.getInstance() != null) {
        Logger2.logError("Failed to bind due to " + e.getMessage());
      } else {
        Log.e("atws", "Failed to bind due to " + e.getMessage());
      }
    }
    return ret;
  }

  @Override
  public boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection serviceConnection) {
    boolean ret = false;
    try {
      ret = super.bindService(intent, flags, executor, serviceConnection);
    } catch (Throwable e) {
      if (LogManager.getInstance() != null) {
        Logger2.logError("Failed to bind due to " + e.getMessage());
      } else {
        Log.e("atws", "Failed to bind due to " + e.getMessage());
      }
    }
    return ret;
  }

  public static boolean isReady() {
    return instance != null && instance.ready;
  }

  public static TwsApp getInstance() {
    // Throws NullPointerException when called before onCreate has set the instance; isReady is the
    // check that does not throw.
    return Objects.requireNonNull(instance);
  }

  /**
   * Alias for getInstance; i and getTwsApp below return the same object.
   */
  public static TwsApp instance() {
    return getInstance();
  }

  public static TwsApp i() {
    return getInstance();
  }

  public static TwsApp getTwsApp() {
    return getInstance();
  }

  /**
   * A correct start: the launcher has started the app in this process (see setStarted).
   */
  public static boolean isCorrStart() {
    return !IncorrectStartupHandler.isIncorrectStartup();
  }

  public void setReady(boolean ready) {
    this.ready = ready;
  }

  /**
   * The launcher has run in this process; an activity created before that is an incorrect startup.
   */
  public void setStarted(boolean started) {
    IncorrectStartupHandler.setStarted(started);
  }

  /** The intent to open after login; the session start clears it. */
  public void setPendingIntent(Intent intent) {
    BaseClient.getInstance().setPendingIntent(intent);
  }

  /** An action kept for after the platform's start; postInit clears it. */
  public void setPendingAction(Runnable action) {
    pendingAction = action;
  }

  /** The app is being destroyed: it is no longer ready, and the action kept for after the start is dropped. */
  public void releaseResources() {
    ready = false;
    pendingAction = null;
  }

  public final void createDefaultChannel() {
    Resources res = getResources();
    String channelName = res.getString(R.string.CHANNEL_DEFAULT_NAME);
    String description = res.getString(R.string.CHANNEL_DEFAULT_DESCRIPTION);
    // The channel id is "default". Creating a channel whose id already exists only updates its
    // name and description, so running this on every start adds no duplicates.
    NotificationChannel channel = new NotificationChannel("default", channelName, NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription(description);
    // Register the channel with the system
    NotificationManager notificationManager = getSystemService(NotificationManager.class);
    notificationManager.createNotificationChannel(channel);
  }

  public final void checkFilesDir() {
    File filesDir = new File(getApplicationContext().getFilesDir().getAbsolutePath());
    // listFiles returns null when the path is not a readable directory or an I/O error occurs. An
    // empty array passes, so only an unusable files directory fails startup.
    File[] list = filesDir.listFiles();
    if (list == null) {
      throw new InvalidDataStateException();
    }
  }

  public final void fetchAdvertisingIdIfNeeded() {
    // Runs only for Impact builds whose config has no ADID stored yet; once fetchAdvertisingId
    // saves one, later starts skip the lookup.
    if (AllowedFeatures.isImpactBuild() && AppConfig.instance != null && !StringUtils.isNotEmpty(AppConfig.instance.getAdid())) {
      TwsApp self = this;
      // getAdvertisingIdInfo blocks and may not be called on the main thread, so it runs on a
      // one-off thread. shutdown lets the queued task finish and then lets that thread end.
      ExecutorService executor = Executors.newSingleThreadExecutor();
      executor.execute(() -> self.fetchAdvertisingId());
      executor.shutdown();
    }
  }

  /**
   * A null info, an empty id or any exception from the lookup is logged as a failure and leaves
   * the stored ADID unchanged.
   */
  public final void fetchAdvertisingId() {
    try {
      AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
      if (idInfo != null) {
        String adid = idInfo.getId();
        if (StringUtils.isNotEmpty(adid)) {
          Logger2.logMessage("ADID = " + adid, true);
          AppConfig.instance.setAdid(adid);
          return;
        }
      }
      Logger2.logError("Failed to fetch ADID");
    } catch (Exception e) {
      Logger2.logError("Failed to fetch ADID due to " + e.getMessage());
    }
  }

  public final String currentProcessName() {
    return Application.getProcessName();
  }

  public IbPushService getIbPushService() {
    return pushHandler;
  }

  public void registerReceiverCompat(BroadcastReceiver receiver, IntentFilter intentFilter, boolean legacyExported) {
    // From API 33 a runtime receiver needs an explicit exported or not-exported flag, and
    // legacyExported chooses which; older versions use the plain call.
    if (Build.VERSION.SDK_INT >= 33) {
      int exportedFlag = legacyExported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED;
      registerReceiver(receiver, intentFilter, exportedFlag);
    } else {
      registerReceiver(receiver, intentFilter);
    }
  }

  public void reconnectPush() {
    if (pushHandler != null) {
      pushHandler.reconnectNow();
    }
  }

  /**
   * A missing handler gives a fixed explanatory message instead of null, so callers always get a
   * printable string.
   */
  public String getPushString(String key) {
    if (pushHandler != null) {
      return pushHandler.getValue(key);
    } else {
      return "No TwsPushConnectionHandler instance, probably IBPush is disabled";
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    Logger2.logDebug("TwsApp.onConfigurationChanged: newConfigLocales=" + newConfig.getLocales());
    // The language manager sees the new configuration before the base class applies it, and
    // checkLocaleMix runs afterwards against the updated state.
    LanguageManager.onAppConfigurationChanged(this);
    super.onConfigurationChanged(newConfig);
    LanguageManager.checkLocaleMix(this);
  }

  @Override
  public void onCreate() {
    try {
      Log.d("aTws", "TwsApp()");
      Log.d("aTws", "TwsApp.onCreate()");
      String currentProcessName = currentProcessName();
      String packageName = this.getPackageName();
      // A process whose name differs from the package name is only logged; startup continues.
      if (!StringUtils.areEqual(currentProcessName, packageName)) {
        Log.w("aTws", "TwsApp() started the process with non def name=" + currentProcessName + "; packageName=" + packageName);
      }
      TwsApp.instance = this;

      // One PlatformDelegate serves the navigation hub, the token store, the features and the
      // delegate registry, and all of them are set before BaseTwsPlatform.initialize and the later
      // steps run.
      PlatformDelegate platformDelegate = new PlatformDelegate();
      NavigationHub.setPlatformHub(platformDelegate);
      TokenStore.setDelegate(platformDelegate);
      Features.registerDelegate(platformDelegate);

      DelegateRegistry.register(platformDelegate);
      new CrashHandler();
      BaseTwsPlatform.initialize(this);
      ListenerRegistry.register();
      ActionsLoader.initialize();

      AllocationStateStore.init();
      Preloader.load();
      // AppConfig must exist before Features receives it and before the crash-on-init check reads
      // it.
      AppConfig.initInstance(this);
      Features.setAppConfig(AppConfig.instance);

      // A config switch that throws on purpose here, so the catch block below runs as for a real
      // startup crash.
      if (AppConfig.instance != null && AppConfig.instance.isCrashOnInit()) {
        throw new RuntimeException("Simulation of crash on init!");
      }
      LogSystem.initialize();
      AppFlags.init(this);
      AlertManager.enabled = true;
      AlertManager.setPlatform(new AppPlatformBridge());
      AlertManager.setSorter(new ListSorter());
      AppFlags.load();
      LanguageManager.onAppCreate(this);
      BaseUIUtil.setTabAppMode(false);
      AuthDialogController.initialize(this);
      ResourceStrings.init(this);
      // Throws InvalidDataStateException when the files directory is unusable; the remaining steps
      // are skipped and the error ends up in startupError.
      checkFilesDir();
      fetchAdvertisingIdIfNeeded();
      CrashMonitor.register(new CrashLogUploader());
      AppStrings.init(new AndroidPlatformLang());
      BaseTwsPlatform.startup();
      GuardedWebView.setAcceptFileSchemeCookies();
      DefaultsHolder.DEFAULT.apply();
      createDefaultChannel();
      IndexedStringBuilder.reset();
      ConnectionClient.getInstance();

      // White-label builds skip the startup service.
      if (AllowedFeatures.isNotWhiteLabel()) {
        StartupService.getInstance().start();
      }

    } catch (Throwable e) {
      startupError = e;
      Log.e("aTws", "TwsApp.onCreate() error", e);
      Map<String, String> crashData = new HashMap<>();
      // When the crash comes before AppConfig exists, the analytics method falls back to the fixed
      // tag "earlycr".
      String method = AppConfig.instance != null ? AppConfig.instance.getUname() : "earlycr";
      crashData.put(Analytics.Param.METHOD.id(), Analytics.formatMethod(method));
      crashData.put(Analytics.Param.ERROR.id(), "Uncaught exception in TwsApp.onCreate(): " + e);
      Analytics.report(Analytics.Event.CRASH, e, crashData);
    } finally {
      // super.onCreate runs whether or not startup failed. The instance is set here too in case
      // the failure came before the earlier assignment.
      TwsApp.instance = this;
      super.onCreate();
    }
  }

  @Override
  public void onTerminate() {
    Log.e("aTws", "TwsApp.onTerminate()");
    super.onTerminate();
  }

  public void startOrStopIbPushService(final PushEvent event) {
    // The push checks and handler work run off the calling thread; a throwable from any of them is
    // logged, not rethrown.
    BaseTwsPlatform.runInBackground(new Runnable() {
      @Override public void run() {
        try {
          // With a valid registration, the handler is created once and reused for each later
          // event. Without one, a running handler is stopped and dropped and scheduled push jobs
          // are cancelled, so no push work remains.
          if (PushConnectionHandler.isRegistrationValid(TwsApp.this, true)) {
            if (getPushHandler(TwsApp.this) == null) {
              TwsApp.setPushHandler(TwsApp.this, new PushConnectionHandler(TwsApp.this));
            }
            getPushHandler(TwsApp.this).handleEvent(event);
          } else {
            Logger2.logMessage("TwsApp.startOrStopIbPushService: DID NOT START:" + PushConnectionHandler.describeState(TwsApp.this), false);
            if (getPushHandler(TwsApp.this) != null) {
              getPushHandler(TwsApp.this).stop();
              TwsApp.setPushHandler(TwsApp.this, null);
            }
            PushJobSchedulerService.cancelScheduledJobs(TwsApp.this);
          }
        } catch (Throwable e) {
          Logger2.logException("Failed to manage IB Push service", e);
        }
      }
    });
  }

  /**
   * Static accessors over the instance's pushHandler field; the background push task reads and
   * replaces the handler only through them.
   */
  public static PushConnectionHandler getPushHandler(TwsApp instance) {
    return instance.pushHandler;
  }

  public static void setPushHandler(TwsApp instance, PushConnectionHandler pushHandler) {
    instance.pushHandler = pushHandler;
  }

  public Throwable getStartupError() {
    return startupError;
  }

  public void setStartupError(Throwable startupError) {
    this.startupError = startupError;
  }

  @Override
  public void unbindService(ServiceConnection conn) {
    // Unbinding a connection that is not bound throws IllegalArgumentException; here that and any
    // other failure are only logged.
    try {
      super.unbindService(conn);
    } catch (Throwable e) {
      Logger2.logError("Failed to unbind " + conn + " due to " + e.getMessage());
    }
  }

  @Override
  public void unregisterReceiver(BroadcastReceiver receiver) {
    try {
      // An unregistered receiver is likewise logged instead of thrown, so callers can unregister
      // without tracking whether registration happened.
      super.unregisterReceiver(receiver);
    } catch (Throwable th) {
      Logger2.logException("Failed to unregister BroadcastReceiver of type " + receiver.getClass(), th);
    }
  }
}
