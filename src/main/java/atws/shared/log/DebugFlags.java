package atws.shared.log;

import android.util.Log;

/**
 * The log system's primary sink: every line goes to the device log (logcat, tag "aTws"), which the log bundle
 * includes; plain lines only while logging is enabled, errors and timed lines always.
 */
public class DebugFlags extends BaseLog {

    @Override
    public void writeNow(String msg) {
        Log.i("aTws", msg);
    }

    @Override
    public void writeTimed(String msg, long time) {
        Log.i("aTws", msg);
    }

    @Override
    public void writeTimedAlways(String msg, long time) {
        Log.w("aTws", msg);
    }

    @Override
    public void writeWithException(String msg, Throwable ex, long time) {
        Log.e("aTws", msg, ex);
    }
}
