/*
 * Defines login failure reasons as log messages that carry a numeric code, a localized long
 * message, a short message, a reportable flag, optional details and an optional recovery URL.
 * Shared constants cover the common failures, and several aliases point at the same instances.
 * fromAuthErrorCode maps an authentication protocol error code to a constant or to a new reason.
 * The constructors chain down to the five-argument one, which sets the final fields. isReportable
 * combines the flag with the code and the message, so silent-coded or empty-message reasons are
 * never reported.
 */
package control;

import com.connection.auth2.AuthenticationProtocol;

import l10n.L10N;
import text.LogMessage;
import text.StringUtils;
import utils.Logger2;

/**
 * Describes a login failure reason.
 */
public class LoginFailureReason extends LogMessage {
  /**
   * Code 90 with an empty message: isReportable returns false for it on the flag, the code and the
   * message checks alike.
   */
  public static final LoginFailureReason silent = new LoginFailureReason(90, "", "silent", false);
  /** The login was aborted (e.g. the user left it): like silent, nothing to report. */
  public static final LoginFailureReason aborted = new LoginFailureReason(90, "", "aborted", false);

  /**
   * Each localized message is looked up once, at class initialization, and stored in the constant.
   */
  public static final LoginFailureReason unknown =
      new LoginFailureReason(100, L10N.getString(L10N.UNKNOWN_ERROR), "unknown");
  public final static LoginFailureReason readOnlyFailed =
      new LoginFailureReason(200, L10N.getString(L10N.READ_ONLY_LOGIN_FAILED), "read-only failed");
  public static final LoginFailureReason tstFailed =
      new LoginFailureReason(201, L10N.getString(L10N.TST_LOGIN_FAILED), "TST failed");
  public static final LoginFailureReason generalLoginFailed =
      new LoginFailureReason(301, L10N.getString(L10N.GENERAL_LOGIN_FAILED), "General Login Failed");
  public static final LoginFailureReason invalidCredentials =
      new LoginFailureReason(300, L10N.getString(L10N.INVALID_USERNAME_OR_PASSWORD), "invalid username or pwd");
  public static final LoginFailureReason concurrentSession =
      new LoginFailureReason(400, L10N.getString(L10N.DISCONNECTED_BY_CONCURRENT_SESSION), "disconnected by concurrent session");
  public static final LoginFailureReason connectionLost =
      new LoginFailureReason(500, L10N.getString(L10N.CONNECTION_LOST), "connection lost");
  public static final LoginFailureReason secureConnectFailed =
      new LoginFailureReason(510, L10N.getString(L10N.SECURE_CONNECT_FAILED), "secure connect failed");
  public static final LoginFailureReason certificateInvalid =
      new LoginFailureReason(520, L10N.getString(L10N.CERTIFICATE_NOT_VALID), "certificate is not valid");
  public static final LoginFailureReason certificateExpired =
      new LoginFailureReason(530, L10N.getString(L10N.CERTIFICATE_EXPIRED), "certificate expired");
  /** The login failed (the failure that the forgot-password link goes with). */
  public static final LoginFailureReason CONN_FAILED = generalLoginFailed;
  /** No failure to report (the login was left or ended on purpose). */
  public static final LoginFailureReason NO_REASON = silent;
  /** The connection to the backend failed. */
  public static final LoginFailureReason CONNECTION_ERROR = connectionLost;
  /**
   * Set only through the five-argument constructor; the silent and aborted constants pass false,
   * and every other constructor passes true.
   */
  public final boolean reportable;
  public final String details;
  /** Where the user can mend the failure (e.g. reset the password); null without one. */
  public String url;

  /**
   * Always reportable. url is assigned after delegation because the chained constructors leave it
   * null.
   */
  public LoginFailureReason(int errCode, String longMsg, String shortMsg, String details, String url) {
    this(errCode, longMsg, shortMsg, true, details);
    this.url = url;
  }

  /**
   * Create a new reason from another one, prefixing its message.
   */
  public LoginFailureReason(LogMessage reason, String prefix) {
    // A null reason falls back to unknown's code and short message, and the message becomes just
    // the prefix; e.g. prefix "Retry: " with a null reason gives code 100 and message "Retry: ".
    this(
        reason == null ? unknown.getCode() : reason.getCode(),
        prefix + ((reason == null) ? "" : reason.getMessage()),
        (reason == null) ? unknown.getShortMessage() : reason.getShortMessage(),
        true
    );
  }

  /**
   * Uses code 100, the same code as unknown, with the given text as both the long and the short
   * message.
   */
  public LoginFailureReason(String message) {
    this(100, message, message, true);
  }

  /**
   * message becomes the long message and longMsg the short one. fromAuthErrorCode passes the
   * localized text first and an auth: tag second.
   */
  public LoginFailureReason(String message, String longMsg) {
    this(100, message, longMsg, true);
  }


  public LoginFailureReason(int errCode, String longMsg, String shortMsg) {
    this(errCode, longMsg, shortMsg, true);
  }

  /**
   * Leaves details null.
   */
  public LoginFailureReason(int errCode, String longMsg, String shortMsg, boolean reportable) {
    this(errCode, longMsg, shortMsg, reportable, null);
  }

  public LoginFailureReason(int errCode, String longMsg, String shortMsg, boolean reportable, String details) {
    super(errCode, longMsg, shortMsg);
    this.reportable = reportable;
    this.details = details;
  }

  /**
   * Protocol codes map to shared constants where one exists. The four code-specific cases build a
   * fresh reportable reason with code 100 on each call. TST_LOGIN_FAILED falls through to SILENT
   * and yields silent. A null code throws NullPointerException from the switch.
   */
  public static LoginFailureReason fromAuthErrorCode(AuthenticationProtocol.AuthenticationErrorCode errCode) {
    switch (errCode) {
      case DISCONNECTED_BY_CONCURRENT:
        return LoginFailureReason.concurrentSession;
      case READ_ONLY_LOGIN_FAILED:
        return LoginFailureReason.readOnlyFailed;
      case TST_LOGIN_FAILED:
      case SILENT:
        return silent;
      case INCORRECT_SECURITY_CODE:
        return new LoginFailureReason(L10N.getString(L10N.INCORRECT_SECURITY_CODE), "auth:incorrect security code");
      case INCORRECT_MOBILE_AUTH_APP_CODE:
        return new LoginFailureReason(L10N.getString(L10N.INCORRECT_MOBILE_AUTH_APP_CODE), "auth:incorrect security code");
      case SECURE_CODE_CARD_HAS_EXPIRED:
        return new LoginFailureReason(L10N.getString(L10N.SECURITY_CODE_CARD_EXPIRED), "auth:security code card hs expired");
      case INTERNAL_ERROR:
        return new LoginFailureReason(L10N.getString(L10N.AUTH_INTERNAL_ERROR), "auth:internal error");
      // Any other code is logged and then ends in unknown at the return after the switch.
      default:
        Logger2.err("ErrorReason: unknown error code=" + errCode);
        break;
    }
    return unknown;
  }

  /**
   * All three conditions must hold: the reportable flag, a code other than silent's 90, and a
   * non-empty message. So aborted, which shares code 90, fails as well, and a custom reason built
   * with code 90 is never reported even when its flag is true.
   */
  @Override
  public boolean isReportable() {
    return reportable
        && getCode() != silent.getCode()
        && !StringUtils.isEmpty(getMessage());
  }

  /**
   * Null unless a constructor that takes details received a value.
   */
  @Override
  public String getDetails() {
    return details;
  }
}
