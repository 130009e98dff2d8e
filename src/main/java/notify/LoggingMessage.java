/*
 * Builds an outbound "LM" logging request. create prepares the request, then adds a severity code,
 * the message and optional stacktrace and extra fields.
 */
package notify;

import app.tagging.FieldTags;

import messages.BaseRequest;

public class LoggingMessage extends BaseRequest {
    public LoggingMessage() {
        super("LM");
    }

    /**
     * The message field is always added, even when null; only severity, stacktrace and extra are
     * skipped when null.
     */
    public static LoggingMessage create(String message, String stacktrace, String extra, Severity severity) {
        LoggingMessage loggingMessage = new LoggingMessage();
        loggingMessage.prepareRequest();
        if (severity != null) {
            loggingMessage.add(FieldTags.SEVERITY.withValue(severity.code()));
        }
        loggingMessage.add(FieldTags.MESSAGE.withValue(message));
        if (stacktrace != null) {
            loggingMessage.add(FieldTags.STACKTRACE.withValue(stacktrace));
        }
        if (extra != null) {
            loggingMessage.add(FieldTags.EXTRA.withValue(extra));
        }
        return loggingMessage;
    }

    /**
     * Each severity travels as the one-letter code returned by code().
     */
    public enum Severity {
        WARNING("W"),
        ERROR("E"),
        CRITICAL("C"),
        INFO("I");
        
        private final String m_code;

        private Severity(String code) {
            this.m_code = code;
        }

        public String code() {
            return this.m_code;
        }
    }
}
