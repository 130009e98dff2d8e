package atws.shared.app;

import androidx.fragment.app.FragmentActivity;

import android.app.Activity;

import account.session.UserSession;
import app.auth.token.AccessResultHandler;
import app.navigation.NavigationHub;
import login.UserCredentials;

/**
 * After an auto-logout's drop, hears whether the session's stored tokens (the read-only PST or the TST) are confirmed
 * (BaseClient.authenticate: unlocked by the user where they must be, else handed on at once). Confirmed, the
 * auto-logout ends and the session connects again with them; refused or cancelled, the timer's logout runs.
 */
public class TokenConfirmationListener extends AccessResultHandler {

    public final AutoLogoutTimerTask task;
    public final UserSession session;

    public TokenConfirmationListener(AutoLogoutTimerTask task, UserSession session) {
        super(session != null && session.getUser() != null ? session.getUser().tokens() : null, currentActivity());
        this.task = task;
        this.session = session;
        if (session != null && session.getUser() != null) {
            setUserId(session.getUser().getLogin());
        }
    }

    private static FragmentActivity currentActivity() {
        Activity activity = NavigationHub.getCurrentActivity();
        return activity instanceof FragmentActivity ? (FragmentActivity) activity : null;
    }

    @Override
    public void handleResult(UserCredentials newCreds) {
        if (session == null || newCreds == null || newCreds == UserCredentials.NULL_CREDENTIALS || !newCreds.hasTokenData()) {
            AutoLogoutMgr.getLogger().log("Token not confirmed: logout", true);
            task.logoutByTimer(false);
            return;
        }
        AutoLogoutMgr.getLogger().log("Token confirmed: the session connects again with it", true);
        AutoLogoutMgr.setCurrentState(AutoLogoutMgr.STATE.NONE);
        BaseClient client = task.client;
        client.setSession(session.withTokens(newCreds.tokens()), true);
        BaseClient.getControl().connect(client.getConnection());
    }
}
