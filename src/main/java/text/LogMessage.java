package text;

/**
 * A coded message for the user (long text) and the log (short text), such as a login failure.
 */
public class LogMessage {

    /** The code of a message made from texts alone. */
    public static final int DEFAULT_CODE = 100;
    /** The code of a silent failure, which is never shown. */
    public static final int SILENT_CODE = 90;
    /** The code of a session ended by a competing login. */
    public static final int COMPETING_SESSION_CODE = 400;

    public final int code;
    public final String message;
    public final String shortMessage;

    public LogMessage(int code, String message, String shortMessage) {
        this.code = code;
        this.message = message;
        this.shortMessage = shortMessage;
    }

    public LogMessage(String message, String shortMessage) {
        this(DEFAULT_CODE, message, shortMessage);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int code() {
        return getCode();
    }

    public String message() {
        return getMessage();
    }

    public String getShortMessage() {
        return shortMessage;
    }

    public String getFatalActionType() {
        return getShortMessage();
    }

    public String getTitle() {
        return getShortMessage();
    }

    public boolean isReportable() {
        return true;
    }

    public boolean isFatalAction() {
        return isReportable();
    }

    /** Extra details; here none. */
    public String getDetails() {
        return null;
    }

    /** The link the message offers, carried in its details. */
    public String getLink() {
        return getDetails();
    }

    /** Shown to the user when it has a text and is not silent. */
    public boolean isShowable() {
        return code != SILENT_CODE && StringUtils.isNotEmpty(getMessage());
    }

    /** A silent failure leaves the authentication state as it is. */
    public boolean skipsAuthState() {
        return code == SILENT_CODE;
    }

    /** A competing session ended this one. */
    public boolean isCompetitionCleared() {
        return code == COMPETING_SESSION_CODE;
    }

    @Override
    public String toString() {
        return "[" + code + "] " + shortMessage + ": " + message;
    }
}
