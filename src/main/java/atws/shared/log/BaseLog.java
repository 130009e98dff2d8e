/*
 * Base log sink that either gates a write on an enabled flag or always writes, and sends every
 * write to one of four abstract writer methods. log() writes only while enabled. logIfEnabledOr
 * also writes when the caller passes isDebug. logWithException and logTimed always write.
 */
package atws.shared.log;

import android.util.Log;

import atws.shared.persistent.AppConfig;

import utils.LogSink;

public abstract class BaseLog extends LogSink {

    public boolean enabled;

    public BaseLog() {
        enabled = true;                    // start as enabled then override with settings later
    }

    public abstract void writeNow(String msg);

    public abstract void writeTimed(String msg, long time);

    public abstract void writeTimedAlways(String msg, long time);

    public abstract void writeWithException(String msg, Throwable ex, long time);

    @Override
    public void applyConfig() {
        // If the config singleton does not exist yet, the flag keeps its current value (true after
        // construction) and only a platform error is logged.
        AppConfig config = AppConfig.instance;
        if (config == null) {
            Log.e("aTws", "applyConfig(): Config system is not initialized yet");
        } else {
            enabled = config.isExtendedLog();
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void log(String msg) {
        if (isEnabled()) {
            writeNow(msg);
        }
    }

    @Override
    public void logWithException(String msg, Throwable ex, long time) {
        writeWithException(msg, ex, time);
    }

    @Override
    public void logIfEnabledOr(String msg, boolean isDebug, long time) {
        if (isEnabled() || isDebug) {
            writeTimed(msg, time);
        }
    }

    @Override
    public void logTimed(String msg, long time) {
        writeTimedAlways(msg, time);
    }
}
