package atws.activity.login;

/**
 * A screen that completes a login in place: it is told when the authentication succeeded, and
 * whether it was opened from the login screen, in which case the login goes on to the app.
 */
public interface AuthenticationAwareActivity {

    void onAuthenticationOk();

    boolean fromLoginActivity();
}
