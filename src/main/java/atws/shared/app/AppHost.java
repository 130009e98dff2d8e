package atws.shared.app;

import android.app.Activity;

import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.login.AuthHost;

import login.LoginSessionListener;
import login.UserCredentials;

import notifications.NotificationManager2;

import com.connection.auth2.ShortTokenHashes;

/**
 * Host of the current activity, the login state and the UI thread.
 */
public interface AppHost extends LoginSessionListener {

  void setLoginCredentials(UserCredentials loginCredentials);

  /**
   * The async prompt, toast and wizard managers route all their UI work through this.
   */
  void postToUi(Runnable action);

  UserCredentials getLoginState();

  /**
   * Callers treat null as no current activity and skip showing anything.
   */
  Activity activity();

  void handleTokens(ShortTokenHashes tokenInfo);

  boolean isActive();

  /** The app's screens are not in front (the host is not active). */
  default boolean isPaused() {
    return !isActive();
  }

  void onLogoutRequested();

  void onB2fRoClick();

  ActivityHost.SubscriptionState getSubscriptionState();

  AuthHost getAuthHost();

  UserDemoMailConfirmation.State getUserDemoState(String demoUserName);

  void showDemoMailConfirmation(UserDemoMailConfirmation userDemoMailConfirmation);

  NotificationManager2 getDemoHandler();

  boolean isDemoMode();
}
