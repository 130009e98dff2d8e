package logsettings;

import utils.Logger2;

/**
 * Log settings.
 */
public class LogSettings {

    /** Verbose (extended) logging is on. */
    public static boolean isVerbose() {
        return Logger2.extLogEnabled();
    }
}
