/*
 * Appends timestamped text lines to one app-private file per instance. The constructor opens the
 * file in append mode, and each write formats one line, writes it and flushes. A failed open
 * leaves the stream null, and a failed write closes it; after either, writes are dropped until
 * reopen() assigns a new stream. Subclasses supply the timestamp format and the current file name.
 */
package atws.shared.log;

import android.content.Context;
import android.util.Log;

import app.navigation.NavigationHub;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Calendar;

public abstract class FileLog extends BaseLog {
    public final String fileName;
    /**
     * The same Calendar is handed to formatTimestamp on every line, so it is state shared by all
     * writes of this log.
     */
    public final Calendar calendar = Calendar.getInstance();
    public FileOutputStream stream; // the log stream of the current log file

    public FileLog(String fileName) {
        this.fileName = fileName;
        // fileName is assigned before this call because open() reads it through getFileName().
        open();
    }

    @Override
    public void close() {
        closeStream();
    }

    public final void closeStream() {
        if (stream != null) {
            try {
                stream.close();
            } catch (Throwable t) {
                Log.e("aTws", "Exception when closing the log stream", t);
            }

            stream = null;
        }
    }

    public String getFileName() {
        return fileName;
    }

    public abstract String formatTimestamp(long time, Calendar calendar);

    public void open() {
        reopen(true);
    }

    public FileOutputStream openOutput(String logFileName, boolean append) {
        FileOutputStream stream;
        try {
            Context ctx = NavigationHub.getPortfolioIntents().getApplication().getApplicationContext();
            Log.i("aTws", "Log file name: " + logFileName + "; append=" + append);
            // MODE_APPEND keeps the existing content; 0 is private mode, which truncates the file
            // when it is opened.
            stream = ctx.openFileOutput(logFileName, append ? Context.MODE_APPEND : 0);
        } catch (FileNotFoundException e) {
            Log.e("aTws", "Exception when opening internal log file", e);
            stream = null;
        }
        return stream;
    }

    public void reopen(boolean append) {
        stream = openOutput(getFileName(), append);
    }

    @Override
    public void writeNow(String msg) {
        writeLine(msg, System.currentTimeMillis());
    }

    @Override
    public void writeTimed(String msg, long time) {
        writeLine(msg, time);
    }

    @Override
    public void writeTimedAlways(String msg, long time) {
        writeLine(msg, time);
    }

    @Override
    public void writeWithException(String msg, Throwable ex, long time) {
        writeLine(msg, time);
        if (ex != null) {
            writeLine(stackTraceOf(ex), -1L); // -1 to avoid the timestamp
        }
    }

    public static String stackTraceOf(Throwable t) {
        return Log.getStackTraceString(t);
    }

    public final void writeLine(String msg, long time) {
        if (stream != null) {
            try {
                StringBuilder buffer = new StringBuilder();
                // A time of -1 omits the bracketed timestamp; otherwise the line reads
                // "[<formatted time>] msg" followed by a newline.
                if (time != -1L) {
                    buffer.append('[').append(formatTimestamp(time, calendar)).append("] ");
                }
                buffer.append(msg).append('\n');

                byte[] buf = buffer.toString().getBytes();
                stream.write(buf);
                // Flushing after every line pushes the bytes to the file before the next call,
                // rather than leaving them buffered.
                stream.flush();
            } catch (Throwable t) {
                Log.e("aTws",
                        "Exception when writing to the log stream; further logging to the stream is disabled",
                        t);

                // Once the stream is null, later writeLine calls do nothing until reopen assigns a
                // new stream.
                closeStream();
            }
        }
    }

    public abstract String getCurrentFileName();
}
