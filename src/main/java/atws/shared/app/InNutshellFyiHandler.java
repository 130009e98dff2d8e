package atws.shared.app;

import android.app.Activity;

import atws.shared.fyi.FyiDialogHost;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import control.ConnectionController;

import db.FyiCounterUpdate;

import app.navigation.NavigationHub;

import messages.BaseRequest;

import atws.shared.fyi.FyiScreen;

import app.tagging.FieldTags;

import utils.DefaultsHolder;
import utils.DefaultsSettings;
import utils.Logger2;

/**
 * Keeps the FYI counter and decides when FYI is shown after login.
 */
public class InNutshellFyiHandler {

  /**
   * Guards showPending, reconnecting and fyiNeeded. counter is written outside it.
   */
  public final Object lock = new Object();
  /**
   * -1 until the first counter update and again after reset.
   */
  public int counter = -1;
  public boolean showPending;
  public boolean reconnecting;
  public boolean fyiNeeded;

  public static void notifyFyiCounter() {
    if (NavigationHub.isPlatformSet()) {
      FyiDialogHost host = NavigationHub.getFyiHub();
      if (host != null) {
        host.showFyi(NavigationHub.getCurrentActivity());
      }
    }
  }

  public void reset() {
    counter = -1;
    synchronized (lock) {
      showPending = false;
      reconnecting = false;
      fyiNeeded = false;
    }
  }

  public int getCounter() {
    return counter;
  }

  /**
   * Tries to display FYI on demand.
   *
   * @param ctx
   */
  public boolean checkShowFyi(Activity ctx) {
    return tryShowFyi(ctx, false);
  }

  /**
   * Tries to display FYI notification on demand.
   *
   * @param ctx
   * @param setFlagOnly
   */
  public final boolean tryShowFyi(Activity ctx, boolean setFlagOnly) {
    // setFlagOnly marks a show as pending first. A reconnect, a needed FYI or an FYI or bulletin
    // screen clears all three flags without showing. Otherwise the pending flag is consumed only
    // with a hub, an activity and a non-FyiScreen activity.
    boolean result = false;
    boolean onFyiActivity = ctx instanceof FyiScreen;
    boolean closeFyi = false;
    FyiDialogHost fyiHub = null;
    if (NavigationHub.isPlatformSet()) {
      fyiHub = NavigationHub.getFyiHub();
    }

    synchronized (lock) {
      if (setFlagOnly) {
        showPending = true;
      }

      if (showPending && (reconnecting || fyiNeeded || isFyiScreen(ctx))) {
        showPending = false;
        reconnecting = false;
        fyiNeeded = false;
      } else if (showPending && fyiHub != null && ctx != null && !onFyiActivity) {
        showPending = false;
        result = true;
      }

      closeFyi = fyiHub != null && result;

    }

    if (closeFyi) {
      DefaultsSettings defaults = DefaultsHolder.DEFAULT;
      // When both defaults are set, returns false even though the pending flag was already
      // consumed.
      if (!defaults.isPrimary() || !defaults.isSecondary()) {
        fyiHub.showFyi(ctx);
        return true;
      }
    }
    return false;
  }

  /**
   * FYI counter updated; shows FYI when the update asks for it.
   *
   * @param update
   */
  public void onFyiCounterUpdate(FyiCounterUpdate update) {
    counter = update.getCount();
    notifyFyiCounter();
    // While the SMS bottom sheet should show, the request is dropped rather than kept pending.
    if (update.isNeedsFyi() && !BaseClient.getInstance().shouldShowSmsBottomSheet()) {
      tryShowFyi(NavigationHub.getCurrentActivity(), true);
    }
  }

  public final boolean isReconnecting() {
    ConnectionController controller = ConnectionController.getInstance();
    long now = System.currentTimeMillis();
    PersistentStorage settings = UserPersistentStorage.getInstance();

    long lastLoginTime = 0;

    if (settings != null) {
      lastLoginTime = settings.getLastLoginTime();
    } else {
      Logger2.critical("%% InNutshellFyiCounterHandler no UserPersistentStorage");
    }

    long diff = now - lastLoginTime;

    // Timeout in seconds. 0 means 3600, i.e. 3,600,000 ms. A negative value makes every login
    // count as a reconnect.
    int fyiSessionTimeout = ConnectionController.getIdleTimeout(controller) == 0 ? 3600 : ConnectionController.getIdleTimeout(controller) / 1000;
    // Without storage, lastLoginTime stays 0, so diff is large and the login counts as new.
    boolean reconnecting = !(fyiSessionTimeout > 0 && diff > fyiSessionTimeout * 1000L);
    Logger2.info("lastLoginTime=" + lastLoginTime +
      "; now=" + now + "; diff=" + diff + "; fyiSessionTimeout=" + fyiSessionTimeout + "sec;  reconnecting=" + reconnecting);

    // Updated only for a new session, so reconnects inside the window do not extend it.
    if (!reconnecting && settings != null) {
      settings.setLastLoginTime(now);
    }
    return reconnecting;
  }

  /**
   * User logged on, try to figure out is this a reconnect or not.
   *
   * @param reconnectFlag
   */
  public boolean onLoginComplete(boolean reconnectFlag) {
    synchronized (lock) {
      reconnecting = reconnectFlag;
      // consumeLogoutFlag is called only when the controller is logged in, due to short-circuit
      // evaluation.
      fyiNeeded = ConnectionController.getInstance().isLoggedIn() && !AutoLogoutMgr.consumeLogoutFlag();
    }

    // Also updates the stored last login time when this is a new session.
    boolean showOnReconnect = isReconnecting();
    FyiSessionTask fyiSessionTask = FyiSessionTask.create(showOnReconnect);
    ConnectionController.getInstance().sendMessage(fyiSessionTask, null);
    return showOnReconnect;
  }

  public final boolean isFyiScreen(Activity ctx) {
    if (ctx != null && NavigationHub.isPlatformSet()) {
      Class[] screens = {NavigationHub.getLaunchIntents().getFyiClass(), NavigationHub.getLaunchIntents().getBulletinClass()};
      // Compares class names against both the FYI and bulletin screen classes; the main build's are pages of the
      // root activity, shown when its fragment extra names the notifications page; the impact build's is an activity.
      for (int i = 0; i < 2; i++) {
        if (screens[i] != null && screens[i].getName().equals(ctx.getClass().getName())
            && (ctx instanceof atws.activity.fyi.BaseNotificationActivity
                || atws.activity.fyi.NotificationFragment.class.equals(ctx.getIntent().getSerializableExtra("atws.root.fragment")))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Request that sends the reconnect flag of the FYI session.
   */
  public static class FyiSessionTask extends BaseRequest {

    public FyiSessionTask() {
      super("u");
    }

    public static FyiSessionTask create(boolean showNewAnnouncements) {
      FyiSessionTask task = new FyiSessionTask();
      task.prepareRequest();
      // A single byte, 1 or 0.
      task.addField(FieldTags.SHOW_NEW_ANNOUNCEMENTS.fromBytes(new byte[]{showNewAnnouncements ? (byte) 1 : 0}));
      return task;
    }

    @Override
    public void appendHeader(StringBuffer buf) {
      FieldTags.REQUEST_TYPE.appendTo(buf, "F");
    }
  }
}
