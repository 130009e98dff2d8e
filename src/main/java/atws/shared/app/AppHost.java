package atws.shared.app;

import android.app.Activity;

import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.login.AuthHost;

import login.LoginSessionListener;
import login.UserCredentials;

import notifications.NotificationManager2;

/**
 * Host of the current activity, the login state and the UI thread.
 */
public interface AppHost extends LoginSessionListener {

  void reconnectWith(UserCredentials loginCredentials);

  /**
   * The async prompt, toast and wizard managers route all their UI work through this.
   */
  void postToUi(Runnable action);

  UserCredentials getLoginState();

  /**
   * Callers treat null as no current activity and skip showing anything.
   */
  Activity activity();

  void onAuthCode(app.auth.token.AuthCode tokenInfo);

  boolean isActive();

  /** The app's screens are not in front (the host is not active). */
  default boolean isPaused() {
    return !isActive();
  }

  void onLogoutRequested();

  void onB2fRoClick();

  ActivityHost.SubscriptionState getCurrentState();

  AuthHost getAuthHost();

  UserDemoMailConfirmation.State getUserDemoState(String demoUserName);

  void showDemoMailConfirmation(UserDemoMailConfirmation userDemoMailConfirmation);

  NotificationManager2 getDemoHandler();

  boolean isDemoMode();

  void onDsaAuth(com.connection.auth2.DsaAuthProcessor authProcessor);

  void onChallengeAuth(com.connection.auth2.AuthProcessor authProcessor);

  void onBingoAuth(com.connection.auth2.BingoAuthProcessor authProcessor);

  /** The login needs the stored permanent (or TST) tokens unlocked by the user. */
  void onPermanentTokenAuth(com.connection.auth2.PermanentTokenAuth auth);

  void onConnectionFailed();

  void onContactUsPin();

  boolean canTrade();

  boolean isTabletMode();

  void setAuthStatusListener(com.connection.auth2.AuthStatus.Listener listener);

  void onLoginActivityCreated(Activity activity);

  /** A token challenge of the backend (AuthCallback.onTokenReceived): the processor's kind picks who answers it. */
  @Override
  default void setCredentials(com.connection.auth2.AuthProcessor authProcessor) {
    if (authProcessor instanceof com.connection.auth2.TokenSelectAuthProcessor) {
      onFactorSelection((com.connection.auth2.TokenSelectAuthProcessor) authProcessor);
    } else if (authProcessor instanceof com.connection.auth2.DsaAuthProcessor) {
      onDsaAuth((com.connection.auth2.DsaAuthProcessor) authProcessor);
    } else if (authProcessor instanceof com.connection.auth2.BingoAuthProcessor) {
      onBingoAuth((com.connection.auth2.BingoAuthProcessor) authProcessor);
    } else {
      onChallengeAuth(authProcessor);
    }
  }
}
