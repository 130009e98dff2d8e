package utils;

/**
 * A coded message (text.LogMessage) whose flag says whether it is reported.
 */
public class LogMessage extends text.LogMessage {

    public final boolean reportable;

    public LogMessage(int code, String message, String shortMessage, boolean reportable) {
        super(code, message, shortMessage);
        this.reportable = reportable;
    }

    public LogMessage(String message, String shortMessage) {
        this(DEFAULT_CODE, message, shortMessage, true);
    }

    @Override
    public boolean isReportable() {
        return reportable;
    }
}
