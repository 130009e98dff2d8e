package login;

/**
 * The credentials of the demo login by e-mail: the e-mail, its password (only where the demo asks
 * for one), the new-user label shown at entry, the consent flag (null: not answered; also whether
 * the consent dialog is shown) and how the e-mail logs in.
 */
public class UserCredentialsForDemoEmail {

    /** How the demo e-mail logs in: with the e-mail alone or with a password too. */
    public enum UserEmailLoginType {
        EMAIL_ONLY("e"), EMAIL_PASSWORD("p");

        private final String code;

        UserEmailLoginType(String code) {
            this.code = code;
        }

        public String code() {
            return code;
        }

        /** The type of the code; EMAIL_ONLY for none or an unknown one. */
        public static UserEmailLoginType findByCode(String code) {
            for (UserEmailLoginType t : values()) {
                if (t.code.equals(code)) {
                    return t;
                }
            }
            return EMAIL_ONLY;
        }
    }

    private final String email;
    private final String password;
    private final String newUserLabel;
    private Boolean showDialog;
    private final UserEmailLoginType loginType;
    /** The password typed again at sign-up; null when none was asked. */
    public String confirmPassword;

    public UserCredentialsForDemoEmail(String email, String password, String newUserLabel, Boolean showDialog, UserEmailLoginType loginType) {
        this.email = email;
        this.password = password;
        this.newUserLabel = newUserLabel;
        this.showDialog = showDialog;
        this.loginType = loginType;
    }

    /** The login type follows from the password: with one EMAIL_PASSWORD, else EMAIL_ONLY. */
    public UserCredentialsForDemoEmail(String email, String password, String newUserLabel, Boolean showDialog) {
        this(email, password, newUserLabel, showDialog, password != null ? UserEmailLoginType.EMAIL_PASSWORD : UserEmailLoginType.EMAIL_ONLY);
    }

    public String getEmail() {
        return email;
    }

    public String email() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public Boolean getShowDialog() {
        return showDialog;
    }

    /** The consent answer; null when not given. */
    public Boolean gdprAccepted() {
        return showDialog;
    }

    public void setGdprAccepted(Boolean accepted) {
        showDialog = accepted;
    }

    public String confirmPassword() {
        return confirmPassword;
    }

    public UserEmailLoginType getLoginType() {
        return loginType;
    }

    @Override
    public String toString() {
        return "UserCredentialsForDemoEmail[" + loginType + (newUserLabel != null ? ", new user" : "") + "]";
    }
}
