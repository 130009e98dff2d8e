package atws.activity.login;

/**
 * The second factor authentication screen, which completes a login in place.
 */
public interface AuthenticationView extends AuthenticationAwareActivity {
}
