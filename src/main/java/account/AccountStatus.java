package account;

/**
 * The state the backend gives an account: 0 is enabled, anything else is not.
 */
public class AccountStatus {
    public final int code;

    public AccountStatus(int code) {
        this.code = code;
    }

    public boolean isEnabled() {
        return code == 0;
    }
}
