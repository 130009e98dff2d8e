/*
 * Logs the session out in a way chosen by the disconnect reason. logoutWithParams maps each
 * DisconnectReason to an applyLogout call with three flags: go to login, close the connection and
 * restore. It then clears the stored read-only data or the stored token when the failure reason
 * asks for it. applyLogout passes its flags to the shared BaseClient on every call, and clears the
 * client's tokens only when the connection is closed, using an auth state taken from the params.
 */
package atws.shared.app;

import atws.shared.persistent.AppPersistentStore;

import com.connection.auth2.AuthState;
import com.connection.auth2.MobileAuthParams;

import control.ConnectionController;
import control.DisconnectReason;
import control.LoginFailureReason;

import app.navigation.NavigationHub;

import text.LogMessage;

import utils.Logger2;
import utils.StringUtils;

public abstract class LogoutHelper {

  /**
   * Uses a new default MobileAuthParams.
   */
  public static void logoutWithOptions(DisconnectReason dr, final boolean toLogin, LogMessage reason) {
    logoutWithParams(dr, toLogin, reason, new MobileAuthParams());
  }

  public static void logoutWithParams(DisconnectReason dr, final boolean toLogin, LogMessage reason, MobileAuthParams params) {
    logLogoutReason(dr, toLogin);

    // Login and secure-session state are read before any logout step runs, so the AUTH_ERROR,
    // ERROR and interruption branches see the session as it was.
    BaseClient client = getSessionState();
    boolean wasLoggedIn = client.isLoggedIn();
    boolean wasSecure = ConnectionController.getInstance().isSecureSession();

    if (DisconnectReason.MESSAGE_TIMEOUT == dr) {
      logoutWithoutRestore(toLogin, params);
    } else if (DisconnectReason.AUTH_ERROR == dr) {
      applyLogout(toLogin || wasLoggedIn || wasSecure, true, false, params, dr);
    } else if (DisconnectReason.AUTO_LOGOUT == dr) {
      applyLogout(toLogin, false, true, params, dr);
    } else if (DisconnectReason.REGULAR == dr) {
      applyLogout(toLogin, false, true, params, dr);
    } else if (DisconnectReason.PDF_NOT_ALLOWED == dr) {
      applyLogout(toLogin, false, true, params, dr);
    } else if (DisconnectReason.NO_LOGOFF_MESSAGE_TO_CCP == dr) {
      applyLogout(toLogin, false, false, params, dr);
    } else if (DisconnectReason.COMPETITION_CANCEL == dr || DisconnectReason.INTERRUPTED == dr) {
      logoutWithoutRestore(toLogin || wasLoggedIn, params);
    } else if (DisconnectReason.ERROR == dr) {
      // Closes the connection unless the reason is secureConnectFailed, and never restores.
      applyLogout(toLogin || wasLoggedIn || wasSecure, reason != LoginFailureReason.secureConnectFailed,
                  false,
                  params, dr);
    } else if (DisconnectReason.SSL_SWITCH == dr) {
      logoutWithoutRestore(true, params);
    } else if (DisconnectReason.TST_ST_EXPIRED == dr) {
      applyLogout(false, false, false, params, dr);
    } else if (DisconnectReason.WEBAPP_REQUESTED == dr) {
      applyLogout(toLogin, false, true, params, dr);
    } else if (AppStartupParamsMgr.isDefaultLogoutEnabled()) {
      applyLogout(toLogin, false, true, params, dr);
    }

    // These cleanups depend only on the failure reason and run after whichever branch was taken,
    // or when none was.
    if (reason == LoginFailureReason.readOnlyFailed) {
      AppPersistentStore persistence = getAppPersistentStore();
      persistence.clearReadOnlyData();
    }

    if (reason == LoginFailureReason.tstFailed) {
      getAppPersistentStore().getTokenStorage().clearToken();
    }
  }

  public static void logoutWithoutRestore(boolean toLogin, MobileAuthParams params) {
    applyLogout(toLogin, false, false, params, null);
  }

  /**
   * toLogin and restore go to BaseClient.loginInternal together with the reason, which is null
   * when reached through logoutWithoutRestore; closeConnection decides whether tokens are cleared.
   */
  public static void applyLogout(boolean toLogin, boolean closeConnection, boolean restore, MobileAuthParams params,
                                 DisconnectReason dr) {
    getSessionState().loginInternal(toLogin, restore, dr);

    if (closeConnection) {
      LogMessage reason = params != null ? params.getLogMessage() : null;
      boolean skipAuthState = reason != null && reason.skipsAuthState();
      // The auth state falls back to NONE when params are null or the log message skips auth
      // state; a competition-cleared message overrides it with CLEARED.
      AuthState authState = params != null && !skipAuthState ? params.getAuthState() : AuthState.NONE;

      if (reason != null && reason.isCompetitionCleared()) {
        BaseClient.getInstance().clearTokens(AuthState.CLEARED);
        Logger2.log("LogoutManager.doLogoutAndPauseReadOnly due competition cleared ST token", true);
      } else {
        BaseClient.getInstance().clearTokens(authState);
      }
    }
  }

  public static void logLogoutReason(DisconnectReason dr, boolean toLogin) {
    Logger2.log(StringUtils.concat(
      "Logging out due to :", dr, " [toLogin=", String.valueOf(toLogin), "]"), true);
  }

  public static BaseClient getSessionState() {
    return BaseClient.getInstance();
  }

  /**
   * Shortcut that returns to login with reason unknown, so neither reason-based cleanup runs.
   */
  public static void logoutDefault(DisconnectReason dr) {
    logoutWithOptions(dr, true, LoginFailureReason.unknown);
  }

  public static AppPersistentStore getAppPersistentStore() {
    return NavigationHub.getPersistentStore();
  }
}
