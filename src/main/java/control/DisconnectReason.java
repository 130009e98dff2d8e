/*
 * Defines the fixed set of reasons a session can be disconnected for. Each reason is a shared
 * constant built from an integer code and a text label through the base type. Callers compare
 * against these constants. The aliases further down point at the same instances rather than new
 * ones, so an alias and its target are one object. The constructor is public, so more reasons can
 * be created outside this class.
 */
package control;

import text.CodedEnum;

/**
 * Each reason pairs an integer code with a text label. The codes here run 1 to 20 and each is used
 * once, so a new reason should take an unused code.
 */
public class DisconnectReason  extends CodedEnum {
    public static final DisconnectReason REGULAR = new DisconnectReason(1, "regular");
    public static final DisconnectReason AUTO_LOGOUT = new DisconnectReason(2, "auto_logout");
    public static final DisconnectReason AUTH_ERROR = new DisconnectReason(3, "auth_error");
    public static final DisconnectReason ERROR = new DisconnectReason(4, "error");
    public static final DisconnectReason COMPETITION_CANCEL = new DisconnectReason(5, "competition_cancell");
    public static final DisconnectReason MESSAGE_TIMEOUT = new DisconnectReason(6, "message_timeout");
    public static final DisconnectReason INTERRUPTED = new DisconnectReason(7, "interrupted");
    public static final DisconnectReason SSL_SWITCH = new DisconnectReason(8, "ssl_switch");
    public static final DisconnectReason PDF_NOT_ALLOWED = new DisconnectReason(9, "pdf_not_allowed");
    public static final DisconnectReason TST_ST_EXPIRED = new DisconnectReason(10, "tst_st_expired");
    public static final DisconnectReason EMAIL_VERIFY_STARTUP_MODE = new DisconnectReason(11, "email_verify_startup_mode");
    public static final DisconnectReason WEBAPP_REQUESTED = new DisconnectReason(12, "webapp_requested");
    public static final DisconnectReason DEPOSIT_FUNDS_STARTUP_MODE = new DisconnectReason(13, "deposit_funds_startup_mode");
    public static final DisconnectReason FINISH_APPLICATION_STARTUP_MODE = new DisconnectReason(14, "finish_application_startup_mode");
    public static final DisconnectReason FINISH_OTHER_SSO_STARTUP_MODE = new DisconnectReason(15, "finish_other_sso_startup_mode");
    public static final DisconnectReason OPTION_EXPIRATION_STARTUP_MODE = new DisconnectReason(16, "option_expiration_startup_mode");
    public static final DisconnectReason PROMOTION_NOTIFICATION = new DisconnectReason(17, "promotion_notofocation");
    public static final DisconnectReason NO_LOGOFF_MESSAGE_TO_CCP = new DisconnectReason(18, "no_logoff_message_to_ccp");
    public static final DisconnectReason TRADES_STARTUP_MODE = new DisconnectReason(19, "trades_startup_mode");
    /** The backend asked for a new connection: the session is logged out, then connects again. */
    public static final DisconnectReason RECONNECT = new DisconnectReason(20, "reconnect");
    /** The names the login flow gives the reasons above. */
    public static final DisconnectReason LOGOUT = REGULAR;
    /**
     * Each alias shares its target's instance, so LOGIN_ERROR == ERROR holds, and both carry code
     * 4 and the same label. Comparing by identity therefore treats an alias and its target alike.
     */
    public static final DisconnectReason LOGIN_ERROR = ERROR;
    public static final DisconnectReason USE_SSL = SSL_SWITCH;
    public static final DisconnectReason COMPETITION = COMPETITION_CANCEL;
    public static final DisconnectReason LOGIN_CANCELLED = INTERRUPTED;
    public static final DisconnectReason LOGOUT_KEEP_TOKENS = NO_LOGOFF_MESSAGE_TO_CCP;

    /**
     * The code and label go straight to the base type. Nothing here checks that a code is unused,
     * so keeping codes distinct is left to whoever adds a reason.
     */
    public DisconnectReason(int reasonCode, String description) {
        super(reasonCode, description);
    }

    @Override
    public String toString() {
        // String conversion yields the label from the base type. Logging or concatenating a reason
        // therefore prints its label text.
        return getLabel();
    }
}
