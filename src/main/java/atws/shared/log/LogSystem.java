/*
 * Owns the app's log sinks and packs their files into an upload archive. A main log and a rolling
 * log back the tertiary and secondary sinks, and a separate buffer sink is primary. An optional
 * log backs the optional sink only when push is enabled at construction. accepts() closes the
 * logs, concatenates the rolling files and the optional file into one tar entry, then reopens
 * every log for appending.
 */
package atws.shared.log;

import android.content.Context;
import android.util.Log;

import app.navigation.NavigationHub;

import app.push.PushRegistrationManager;

import app.resources2.ResourceStrings;

import resources.StringIds;

import text.Log2;

import utils.LogManager;
import utils.LogSink;
import utils.Logger2;
import utils.TarWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class LogSystem extends LogManager {
    public final FileLog mainLog;
    public final FileLog optionalLog;
    public final LogSink bufferLog = new DebugFlags();
    public static final byte[] skipMarker = "\n\n\n...\n// Skipping content due to large size\n...\n\n\n".getBytes();
    public final RollingLog rollingLog = new RollingLog();

    public LogSystem() {
        mainLog = LogFactory.createMainLog();
        // The push setting is read once here; later changes neither create nor drop the optional
        // log.
        optionalLog = isExtendedEnabled() ? LogFactory.createOptionalLog() : null;
    }

    public static void initialize() {
        // A second call only warns, so the first LogSystem and the loggers it handed to Log2 stay
        // in place.
        if (LogManager.getInstance() != null) {
            Logger2.logWarning("Logging sub-system is already initialized!");
            return;
        }
        LogManager.setInstance(new LogSystem());
        Log2.setCoreLogger(LogManager.getCoreLogger());
        Log2.setExtendedLogger(LogManager.getExtendedLogger());
    }

    public final void appendFiles(OutputStream os, List<String> fileNames) throws IOException {
        int fileIdx = 0;
        try {
            while (fileIdx < fileNames.size()) {
                File file = new File(fileNames.get(fileIdx));
                // The first file gets a bare header, and each later one is preceded by a
                // separator. For two files the output is: header A, contents of A, separator,
                // header B, contents of B.
                copyStream(os, new ByteArrayInputStream(String.format((fileIdx == 0) ? "// Appending file: %s\n\n\n\n" : "\n\n\n...\n// Appending file: %s\n\n\n\n", file.getName()).getBytes()));
                long len = file.length();
                Log.i("aTws", "add to log file " + file.getName() + "; len=" + len);
                copyStream(os, new FileInputStream(file));
                fileIdx++;
            }
            os.flush();
        } finally {
            // The output stream is closed even on failure, so callers cannot write to it
            // afterwards.
            os.close();
        }
    }

    public final void uploadConcatenated(String logFileName, TarWriter tarWriter, List<String> fileNames) throws IOException {
        InputStream is;
        long fsize;

        // The concatenation first goes to a temporary file in the app files directory. If creating
        // or filling that file throws, the same files are concatenated again into a byte array in
        // memory.
        File concatFile = getLogFile("logUploadConcat.tmp");

        try {
            OutputStream os = new FileOutputStream(concatFile);
            appendFiles(os, fileNames);
            is = new FileInputStream(concatFile);
            fsize = concatFile.length();
        } catch (IOException e) {
            Log.e("aTws", "can not create concat file for log upload: " + e, e);
            OutputStream os = new ByteArrayOutputStream();
            appendFiles(os, fileNames);
            byte[] bytes = ((ByteArrayOutputStream) os).toByteArray();
            is = new ByteArrayInputStream(bytes);
            fsize = bytes.length;
        }
        // The stream and byte count from whichever branch succeeded are written as one tar entry
        // named logFileName.
        tarWriter.writeEntryDefault(is, fsize, logFileName);

        // Deleted only after the entry is written; on the in-memory path the file may not exist,
        // and delete then just returns false.
        concatFile.delete();
    }

    public final void copyStream(OutputStream os, InputStream is) throws IOException {
        try {
            // Copies in 512-byte chunks until end of stream, always closes the input and leaves
            // the output open.
            byte[] buf = new byte[512];
            int readCount;
            while ((readCount = is.read(buf)) != -1) {
                os.write(buf, 0, readCount);
            }
        } finally {
            is.close();
        }
    }

    public final File getLogFile(String logFileName) {
        Context ctx = NavigationHub.getPortfolioIntents().getApplication().getApplicationContext();

        String logFileFullPath = new File(ctx.getFilesDir().getAbsolutePath(), logFileName).getAbsolutePath();
        return new File(logFileFullPath);
    }

    @Override
    public void reportUncaught(Thread thread, Throwable crash) {

        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        defaultHandler.uncaughtException(thread, crash);
    }

    @Override
    public boolean accepts(TarWriter tarWriter) {
        // The whole close, read and reopen sequence runs under the manager's lock.
        synchronized (getLock()) {
            try {
                close();

                // Natural order sorts the rolling file names as strings, so their order in the
                // bundle depends on how those names are built.
                final List<String> fileNames = rollingLog.listFiles()
                        .sorted(Comparator.naturalOrder())
                        .collect(Collectors.toList());

                if (optionalLog != null) {
                    String optionalLogFileName = optionalLog.getCurrentFileName();
                    fileNames.add(optionalLogFileName);
                }

                uploadConcatenated("aTws.log", tarWriter, fileNames);
                return true;
            } catch (IOException e) {
                Log.e("aTws", ResourceStrings.getString(StringIds.log_bundle_error), e);
                return false;
            } finally {
                // Runs on success and failure alike, reopening every log in append mode so logging
                // resumes in the same files.
                rollingLog.reopen(true);
                mainLog.reopen(true);
                if (optionalLog != null) {
                    optionalLog.reopen(true);
                }
            }
        }
    }

    @Override
    public LogSink getSecondarySink() {
        return rollingLog;
    }

    @Override
    public LogSink getTertiarySink() {
        return mainLog;
    }

    @Override
    public LogSink getOptionalSink() {
        return optionalLog;
    }

    @Override
    public LogSink getPrimarySink() {
        return bufferLog;
    }

    @Override
    public boolean isExtendedEnabled() {
        return PushRegistrationManager.isPushEnabled();
    }
}
