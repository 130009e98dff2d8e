/*
 * Runs when the auto-logout timer fires. If the connection was dropped and a read-only or TST
 * login is allowed, it moves the shared state to WAITING_FOR_TOKEN_CONFIRMATION and starts
 * authentication with a TokenConfirmationListener; otherwise it logs out with reason AUTO_LOGOUT.
 */
package atws.shared.app;

import account.session.UserSession;

import com.connection.auth2.AuthenticationHandler;

import control.DisconnectReason;
import control.LoginFailureReason;

public class AutoLogoutTimerTask implements Runnable {

  public final AutoLogoutMgr mgr;
  public final BaseClient client;

  public AutoLogoutTimerTask(AutoLogoutMgr mgr, BaseClient client) {
    this.mgr = mgr;
    this.client = client;
  }

  public static void runLogoutByTimer(AutoLogoutTimerTask task, boolean byTimeout) {
    task.logoutByTimer(byTimeout);
  }

  public final void logoutByTimer(boolean byTimeout) {
    AutoLogoutMgr.getLogger().log("By timer", true);
    // Setting OTHER_LOGOUT first makes isOtherLogout and isLogoutInProgress true before the logout
    // itself runs.
    AutoLogoutMgr.setCurrentState(AutoLogoutMgr.STATE.OTHER_LOGOUT);
    LogoutHelper.logoutWithOptions(DisconnectReason.AUTO_LOGOUT, byTimeout, LoginFailureReason.unknown);
  }

  @Override
  public void run() {
    AutoLogoutMgr.getLogger().log("State: " + AutoLogoutMgr.getState().name() + " (" + AutoLogoutMgr.getState().ordinal() + ")" +
        " allowRoDowngrade: " + AutoLogoutMgr.isRoDowngradeAllowed(client) +
        " allowTstOnAutoLogout: " + AutoLogoutMgr.isTstOnAutoLogoutAllowed(client), true);

    if (AutoLogoutMgr.getState() == AutoLogoutMgr.STATE.DROP_CONNECTION && (AutoLogoutMgr.isRoDowngradeAllowed(client) || AutoLogoutMgr.isTstOnAutoLogoutAllowed(client))) {
      // Set before authenticating, so dropConnection refuses to drop the connection while
      // confirmation is pending.
      AutoLogoutMgr.setCurrentState(AutoLogoutMgr.STATE.WAITING_FOR_TOKEN_CONFIRMATION);
      AutoLogoutMgr.getLogger().log("Allowed to use RO(PST) or TST", true);

      // The auth keys are cleared before a new authentication starts.
      AuthenticationHandler.resetAuthKeys();

      // the token manager is taken before authentication starts
      final UserSession tokenManger = client.getTokenManager();

      client.getAuthenticator().authenticate(new TokenConfirmationListener(this, tokenManger));
    } else {
      logoutByTimer(false);
    }
  }
}
