package db;

/** The news that a login has completed, posted to the login helper; tells whether it was an implicit login. */
public class LoginEvent {
    private final boolean m_impLogin;

    private LoginEvent(boolean impLogin) {
        m_impLogin = impLogin;
    }

    public static LoginEvent of(boolean impLogin) {
        return new LoginEvent(impLogin);
    }

    public boolean impLogin() { return m_impLogin; }

    @Override
    public String toString() { return "LoginEvent[impLogin=" + m_impLogin + "]"; }
}
