package auth;

import java.io.Serializable;

/**
 * The authorization code of a Zenith (DH) REST login that an auto-login intent carries
 * ("atws.paid.auto.login.dh.auth_code"): the code and when it expires (0: no expiry given).
 */
public class DhAuthCode implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String code;
    public final long expiresAtMillis;

    public DhAuthCode(String code, long expiresAtMillis) {
        this.code = code;
        this.expiresAtMillis = expiresAtMillis;
    }

    /** A code is there and has not expired. */
    public boolean isValid() {
        return code != null && !code.isEmpty() && (expiresAtMillis == 0 || System.currentTimeMillis() < expiresAtMillis);
    }

    @Override
    public String toString() {
        return "DhAuthCode[" + (isValid() ? "valid" : "invalid") + "]";
    }
}
