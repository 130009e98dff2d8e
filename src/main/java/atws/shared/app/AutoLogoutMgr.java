/*
 * Runs the session timers on top of TimeoutWatchdog. onResume marks the app as in background and,
 * for a client without a secure session, starts either a connection-drop timer or an auto-logout
 * timer. A drop sets the shared state to DROP_CONNECTION, schedules the auto-logout for the time
 * that remains and closes the connection on the worker thread. stop cancels the timer and, if the
 * connection had been dropped, sets the pending logout flag and restores the session. State and
 * flags are static, volatile or atomic, so every instance and thread sees one session status,
 * which AutoLogoutTimerTask reads and moves on when the logout timer fires.
 */
package atws.shared.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.connection.connect.Connection;

import atws.shared.persistent.AppConfig;
import atws.shared.persistent.AppPersistentStore;

import config.SessionDefaults;

import control.ConnectionController;

import login.LoginReply;

import protocol.ProtocolMessage;

import app.navigation.NavigationHub;

import utils.Logger;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tracks the session while the app is paused: drops the connection and logs the user out
 * when the corresponding timers expire.
 */
public class AutoLogoutMgr extends TimeoutWatchdog {

  public static final Logger logger = new Logger("Autologout: ");

  /**
   * NONE means no logout is in progress; any other value makes isLogoutInProgress true.
   */
  public static volatile STATE state = STATE.NONE;

  /**
   * Set by stop after a drop; consumeLogoutFlag reads and clears it in one atomic step, so only
   * one caller ever sees true.
   */
  public static final AtomicBoolean pendingLogoutFlag = new AtomicBoolean();
  /**
   * A one-shot request: getDropTimeoutMillis reads it and startDropTimer clears it right after.
   */
  public static boolean extendedDropTimeout;
  public static volatile boolean inBackground;
  public static volatile boolean loginLaunched;
  public int timeoutSeconds;

  public static void enableExtendedDropTimeout() {
    extendedDropTimeout = true;
  }

  public static boolean isConnected() {
    return getTradingController() != null && getTradingController().isSecureSession();
  }

  public static boolean isConnectionDropped() {
    return state == STATE.DROP_CONNECTION;
  }

  public static void resetConnection() {
    getTradingController().getConnectionValue().close();
  }

  public static void restoreSession() {
    if (!getTradingController().getConnectionValue().isOpen()) {
      getActiveAccount().setConnectionListener(ProtocolMessage.create(null, "RESTORE", 0));
    }
  }

  public static boolean isOtherLogout() {
    return state == STATE.OTHER_LOGOUT;
  }

  public static boolean consumeLogoutFlag() {
    return pendingLogoutFlag.getAndSet(false);
  }

  public static void launch(Context ctx) {
    launchWithIntent(ctx, null);
  }

  public static void launchWithIntent(Context ctx, Intent lastIntent) {
    // Guards against starting the login screen twice; only resetState clears the flag.
    if (!loginLaunched) {
      loginLaunched = true;
      Intent loginIntent = createLogoutIntent(false);
      if (lastIntent != null) {
        loginIntent.putExtra("atws.activity.login.startIntent", lastIntent);
      }
      ctx.startActivity(loginIntent);
    }
  }

  /** A logout runs already (a dropped connection, another logout or a token confirmation). */
  public static boolean isLogoutInProgress() {
    return state != STATE.NONE;
  }

  /** After a logout the login screen starts again, with the intent to go on to after the login. */
  public static void restart(Context ctx, Intent lastIntent) {
    launchWithIntent(ctx, lastIntent);
  }

  public static void setState(STATE newState) {
    state = newState;
  }

  public static void runPerformLogout(AutoLogoutMgr mgr) {
    mgr.performLogout();
  }

  public static Logger getLogger() {
    return logger;
  }

  public static AtomicBoolean getPendingLogoutFlag() {
    return pendingLogoutFlag;
  }

  public static STATE getState() {
    return state;
  }

  public static void setCurrentState(STATE newState) {
    state = newState;
  }

  public static boolean isRoDowngradeAllowed(BaseClient client) {
    return allowRoDowngrade(client);
  }

  public static boolean isTstOnAutoLogoutAllowed(BaseClient client) {
    return allowTstOnAutoLogout(client);
  }

  @Override
  public void stop() {
    // Read before super.stop() so that it reflects whether a timer was running while the app was
    // away.
    boolean wasPaused = isRunning();

    inBackground = false;
    long elapsed = elapsed();
    tick();
    super.stop();

    // A dropped connection needs a fresh session, while a live one away for more than 5000 ms is
    // only pinged to confirm that the link still works.
    if (isConnectionDropped()) {
      pendingLogoutFlag.set(true);
      performLogout();
    } else if (wasPaused && elapsed > 5000) {
      ConnectionController.getInstance().trySendPingMessage();
    }
  }

  @Override
  public void tick() {
    super.tick();
    logger.log("Tick", true);
  }

  @Override
  public void cancel() {
    super.cancel();
    logger.log("Stop", true);
  }

  public synchronized void onResume() {
    inBackground = true;
    // A timer that is already running keeps going, so repeated calls never stack timers.
    if (isRunning()) {
      return;
    }

    final BaseClient client = getActiveAccount();
    boolean connected = isConnected();
    if (!connected && client != null && !ConnectionController.isLegacyMode()) {
      Connection connection = getTradingController().getConnectionValue();
      // The drop timer is used only for a busy client with heartbeats enabled; every other case
      // goes straight to the auto-logout schedule with nothing elapsed.
      if (connection != null && client.isBusy() && getTradingController().getSubscriptionManager().isHeartbeatEnabled()) {
        startDropTimer(connection.isOpen(), "Connection dropped by timer");
      } else {
        scheduleAutoLogout(client, 0);
      }
    }
  }

  public final void startDropTimer(boolean dropASync, final String dropMsg) {
    // The value is in milliseconds, which is why the log divides by 1000.
    final long dropTimeSec = getDropTimeoutMillis();
    extendedDropTimeout = false;

    logger.log("Connection drop timer set for " + dropTimeSec / 1000 + " sec", true);
    // When asynchronous, the drop waits for the timeout and a tick is posted at the same delay.
    // Otherwise the drop happens now, and the timeout is passed as the time already elapsed.
    if (dropASync) {
      start(dropTimeSec, () -> dropConnectionDelayed(dropTimeSec, dropMsg));
      BaseTwsPlatform.postDelayed(this::tick, dropTimeSec);
    } else {
      dropConnection(dropTimeSec, dropMsg);
    }

  }

  public long getDropTimeoutMillis() {
    // An override takes precedence over the session timeout. For example, 120 s with no override
    // gives 120000 ms, which the extended flag raises to 300000, and a zero timeout without the
    // flag gives 4000.
    long dropTimeoutMillis = TimeUnit.SECONDS.toMillis(dropTimeoutSecondsOverride != null ? dropTimeoutSecondsOverride : timeoutSeconds);
    if (extendedDropTimeout) {
      return Math.max(5 * 60 * 1000L, dropTimeoutMillis);
    }
    // a zero timeout falls back to a short fixed delay
    return dropTimeoutMillis == 0 ? 4000L : dropTimeoutMillis;
  }

  public final void dropConnectionDelayed(long delayedTime, String dropMsg) {
    dropConnection(delayedTime, dropMsg);
  }

  public final void dropConnection(long delayedTime, String dropMsg) {
    // Neither a second drop nor a drop during token confirmation is allowed, so the state can't be
    // overwritten while those are in progress.
    if (isConnectionDropped()) {
      logger.log("Connection is already dropped", true);
      return;
    }

    if (state == STATE.WAITING_FOR_TOKEN_CONFIRMATION) {
      logger.log("Waiting for token confirmation, can't drop connection", true);
      return;
    }

    state = STATE.DROP_CONNECTION;
    logger.log(dropMsg, true);
    NavigationHub.getReplayIntents().cancelReplay();
    BaseClient client = getActiveAccount();

    if (!client.isOffline()) {
      logger.log("Checking for autologout...", true);
      // The delay is counted against the auto-logout period, so the logout fires after the
      // remaining time rather than the full period.
      scheduleAutoLogout(client, delayedTime);
    }

    BaseClient.getInstance().getLoginSteps().clearCache();
    AppWorkerThread appWorkerThread = AppWorkerThread.getInstance();
    if (appWorkerThread != null) {
      // The close runs on the worker thread and is skipped if no worker thread exists yet.
      appWorkerThread.execute(AutoLogoutMgr::resetConnection);
    }
  }

  public void onLoginResult(LoginReply loader) {
    // Kept for the next getDropTimeoutMillis call.
    this.timeoutSeconds = loader.sessionTimeout();

    // A login that finished while in background, with no timer running and no logout in progress,
    // starts the timers as onResume would.
    if (inBackground && !isRunning() && state == STATE.NONE) {
      logger.log("Logged in in paused state!", true);
      onResume();
    }
  }

  public final void scheduleAutoLogout(final BaseClient client, final long elapsed) {
    Runnable logoutTimerTask = new AutoLogoutTimerTask(this, client);
    // Seamless or restricted sessions use the default minutes and ignore
    // autoLogoutMinutesOverride. For example, with 15 minutes and 240000 ms elapsed, the timer is
    // set to 660000 ms, logged as 660 sec.
    if (client.isSeamlessPassed() || client.isLoginRestricted()) {
      final long autoLogout = SessionDefaults.autoLogoutMinutes * 60000L - elapsed;
      logger.log("Auto logout timer set for " + autoLogout / 1000 + " sec", true);
      start(autoLogout, logoutTimerTask);
    } else {
      // the timer is started only while the client is busy
      if (client.isBusy()) {
        final long autoLogout = getAutoLogoutMinutes() * 60000L - elapsed;
        logger.log("Auto logout timer set for " + autoLogout / 1000 + " sec", true);
        start(autoLogout, logoutTimerTask);
      }
    }
  }

  /**
   * Posts a check that drops the connection if the app is still in background.
   *
   * @return true if the check was posted
   */
  public boolean scheduleBackgroundCheck() {
    if (!inBackground) {
      return false;
    }
    BaseTwsPlatform.post(() -> dropConnectionIfBackground());
    return true;
  }

  public final void dropConnectionIfBackground() {
    // The current timer is cancelled first, then the drop runs immediately, with the full drop
    // timeout counted as already elapsed.
    if (inBackground && !isConnectionDropped()) {
      cancel();
      startDropTimer(false, "Connection down while being in background");
    }
  }

  public final void performLogout() {
    // Clears the logout state first; restoreSession then sends RESTORE only if the connection is
    // not open.
    state = STATE.NONE;
    AppWorkerThread.post(AutoLogoutMgr::restoreSession);
  }

  public static boolean allowRoDowngrade(BaseClient client) {
    return client.isBusy() && !client.isOffline() && getSettings().hasReadOnlyUser() && getSettings().getReadOnlyTokenStorage().isRoDowngradeEnabled();
  }

  /**
   * @return true if transition to tst is allowed
   */
  public static boolean allowTstOnAutoLogout(BaseClient client) {
    return client.isBusy() && client.getSettings().isTstLoginPossible();
  }

  public static Application getApplication() {
    return NavigationHub.getPortfolioIntents().getApplication();
  }

  public static Intent createLogoutIntent(boolean addWasForeground) {
    Intent loginIntent;
    // The login activity is opened directly for addWasForeground or the welcome-screen setting;
    // otherwise the regular launch intent is used. FLAG_ACTIVITY_NEW_TASK is required when
    // starting an activity from a non-activity context.
    if (addWasForeground || AppConfig.instance.isRtaoWelcomeScreen()) {
      loginIntent = new Intent(getApplication(), NavigationHub.getLaunchIntents().getLoginActivityClass());
    } else {
      loginIntent = NavigationHub.getLaunchIntents().createIntent(getApplication());
    }
    loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    loginIntent.setAction(Intent.ACTION_MAIN);
    return loginIntent;

  }

  public static int getAutoLogoutMinutes() {
    return autoLogoutMinutesOverride == null ? SessionDefaults.autoLogoutMinutes : autoLogoutMinutesOverride;
  }

  public static void resetState() {
    // Also clears loginLaunched, so the next launch starts the login screen again.
    state = STATE.NONE;
    loginLaunched = false;
  }

  public static enum STATE {NONE, OTHER_LOGOUT, DROP_CONNECTION, WAITING_FOR_TOKEN_CONFIRMATION}

  /**
   * A null override means the session defaults apply.
   */
  public static Integer autoLogoutMinutesOverride = null;
  public static Integer dropTimeoutSecondsOverride = null;

  public static BaseClient getActiveAccount() {
    return BaseClient.getInstance();
  }

  public static ConnectionController getTradingController() {
    return ConnectionController.getInstance();
  }

  public static AppPersistentStore getSettings() {
    return NavigationHub.getPersistentStore();
  }

}
