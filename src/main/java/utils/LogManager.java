/*
 * Routes log calls to a set of sinks supplied by a subclass. Each logger method builds a LogTask
 * and passes it to enqueue; the task records the calling thread's name and the time, and its run
 * method formats the line and writes it to its sinks. The core logger writes to the primary and
 * secondary sinks, and the full logger adds the tertiary one. The extended logger, built only when
 * extended logging is enabled, pairs the primary sink with the optional one. setInstance starts
 * the worker and release stops it, and each construction replaces the three static loggers.
 */
package utils;

import control.ConnectionController;
import text.Logger;

/**
 * Log thread that passes log records on to its sinks.
 */
public abstract class LogManager extends LogWorker {

    /**
     * Published by setInstance and cleared by release. It is null before the first setInstance and
     * after release.
     */
    public static LogManager instance;

    /**
     * These loggers are inner-class instances, so their tasks write to the sinks of the LogManager
     * that built them, not to whichever instance is current later.
     */
    public static Logger coreLogger;
    public static Logger fullLogger;
    /**
     * Null when isExtendedEnabled returned false at construction.
     */
    public static Logger extendedLogger;

    public static Logger getCoreLogger() {
        return coreLogger;
    }

    /**
     * Needs an instance to have been set; otherwise the first line throws NullPointerException.
     */
    public static void release() {
        instance.stopWorker();
        instance = null;
    }

    public static String formatThrowable(Throwable ex) {
        // Passes the message, a ", class: " separator and the class name to StringHelper.concat.
        // The message may be null.
        return StringHelper.concat(ex.getMessage(), ", class: ", ex.getClass().getName());
    }

    /**
     * Prefix "WARN ", message "disk full" and thread "main" give "WARN [main]: disk full". A null
     * prefix gives "[main]: disk full", and a null message is appended as the text "null".
     */
    public static String formatLine(String prefix, String message, String thread) {
        StringBuffer tmp = prefix != null ? new StringBuffer(prefix) : new StringBuffer();
        tmp.append('[').append(thread).append("]: ").append(message);
        return tmp.toString();
    }

    public abstract boolean accepts(TarWriter tarWriter);

    public void flush() {
        // Only the optional sink is checked for null, here and in close, open and
        // registerCurrentThread. The first three sinks are used directly.
        getPrimarySink().flush();
        getSecondarySink().flush();
        getTertiarySink().flush();
        LogSink optional = getOptionalSink();
        if (optional != null) {
            optional.flush();
        }
    }

    public void close() {
        // Takes queueLock before writeLock, the same order as both register methods; code that
        // holds both must keep this order to avoid deadlock. drainQueue runs before any sink is
        // closed, so the sinks are still open while it runs.
        synchronized (queueLock()) {
            synchronized (writeLock()) {
                drainQueue();
                getSecondarySink().close();
                getTertiarySink().close();
                LogSink optional = getOptionalSink();
                if (optional != null) {
                    optional.close();
                }
            }
        }
    }

    /**
     * Lets each sink read its settings.
     */
    public void open() {
        getPrimarySink().applyConfig();
        getSecondarySink().applyConfig();
        getTertiarySink().applyConfig();
        LogSink optional = getOptionalSink();
        if (optional != null) {
            optional.applyConfig();
        }
    }

    public abstract boolean isExtendedEnabled();

    public abstract LogSink getPrimarySink();

    public abstract LogSink getSecondarySink();

    public abstract LogSink getTertiarySink();

    public abstract LogSink getOptionalSink();

    public LogManager() {
        // isExtendedEnabled is abstract and runs here, inside this super constructor, before any
        // subclass field initializers. Its answer fixes whether an extended logger exists.
        super(" LogThread");
        coreLogger = new LogSinkPair();
        fullLogger = new LogSinkTriple();
        extendedLogger = isExtendedEnabled() ? new LogSinkMixed() : null;
    }

    public static Logger getFullLogger() {
        return fullLogger;
    }

    public static Logger getExtendedLogger() {
        return extendedLogger;
    }

    public static LogManager getInstance() {
        return instance;
    }

    public static void setInstance(LogManager instance) {
        LogManager.instance = instance;
        // Starts the worker only after the field is published.
        LogManager.instance.startWorker();
    }

    public abstract static class LogTask implements Runnable {

        /**
         * Both fields are set when the task is created, on the thread that logged. The sinks
         * therefore receive the caller's thread name and time, not the worker's.
         */
        public final String threadName = Thread.currentThread().getName();
        public final long timestamp = System.currentTimeMillis();

    }

    /**
     * Reduces the one-argument err and log calls to the two-argument forms that each subclass
     * implements.
     */
    public abstract class BaseLogger implements Logger {

        @Override
        public String getErrorDetails(Throwable ex) {
            return formatThrowable(ex);
        }

        @Override
        public void err(String message) {
            // A message alone becomes err(message, null); an exception alone becomes err(null,
            // ex).
            err(message, null);
        }

        @Override
        public void err(Exception ex) {
            err(null, ex);
        }

        @Override
        public void log(String message) {
            // Plain log calls pass false as the second flag.
            log(message, false);
        }

        @Override
        public boolean logAll() {
            // logAll reads a connection setting, while extLogEnabled asks the primary sink.
            return ConnectionController.isExtLogEnabled();
        }

        @Override
        public boolean extLogEnabled() {
            return getPrimarySink().isExtendedLogEnabled();
        }

    }

    /**
     * Writes each entry to the primary and secondary sinks.
     */
    public class LogSinkPair extends BaseLogger {

        public LogSinkPair() {
        }

        @Override
        public void err(final String md, final Throwable cause) {
            enqueue(new LogTask() {
                @Override
                public void run() {
                    // With no message, the exception's own message is used: err(null, ex) with
                    // message "timeout" on thread "main" writes "ERR [main]: timeout". When a
                    // message is given, the cause is still passed to each sink.
                    String value = cause != null && md == null ? cause.getMessage() : md;
                    String text = formatLine("ERR ", value, threadName);
                    getPrimarySink().err(text, cause, timestamp);
                    getSecondarySink().err(text, cause, timestamp);
                }
            });
        }

        @Override
        public void warning(final String message) {
            enqueue(new LogTask() {
                @Override
                public void run() {
                    String text = formatLine("WARN ", message, threadName);
                    getPrimarySink().warning(text, timestamp);
                    getSecondarySink().warning(text, timestamp);
                }
            });
        }

        @Override
        public void log(final String message, final boolean im) {
            enqueue(new LogTask() {
                @Override
                public void run() {
                    String text = formatLine(null, message, threadName);
                    getPrimarySink().log(text, im, timestamp);
                    getSecondarySink().log(text, im, timestamp);
                }
            });
        }

        @Override
        public void debug(final String message) {
            enqueue(new LogTask() {
                @Override
                public void run() {
                    // Debug text goes to the sinks as given, without a prefix, thread name or
                    // timestamp.
                    getPrimarySink().debug(message);
                    getSecondarySink().debug(message);
                }
            });
        }

    }

    /**
     * Works like LogSinkPair but also writes every entry to the tertiary sink.
     */
    public class LogSinkTriple extends BaseLogger {

        public LogSinkTriple() {
        }

        @Override
        public void err(final String md, final Throwable cause) {
            enqueue(new LogTask() {
                @Override
                public void run() {
                    String value = cause != null && md == null ? cause.getMessage() : md;
                    String text = formatLine("ERR ", value, threadName);
                    getPrimarySink().err(text, cause, timestamp);
                    getSecondarySink().err(text, cause, timestamp);
                    getTertiarySink().err(text, cause, timestamp);
                }
            });
        }

        @Override
        public void warning(final String message) {
            enqueue(new LogTask() {
                @Override
                public void run() {
                    String text = formatLine("WARN ", message, threadName);
                    getPrimarySink().warning(text, timestamp);
                    getSecondarySink().warning(text, timestamp);
                    getTertiarySink().warning(text, timestamp);
                }
            });
        }

        @Override
        public void log(final String message, final boolean im) {
            enqueue(new LogTask() {
                @Override
                public void run() {
                    String text = formatLine(null, message, threadName);
                    getPrimarySink().log(text, im, timestamp);
                    getSecondarySink().log(text, im, timestamp);
                    getTertiarySink().log(text, im, timestamp);
                }
            });
        }

        @Override
        public void debug(final String message) {
            enqueue(new LogTask() {
                @Override
                public void run() {
                    getPrimarySink().debug(message);
                    getSecondarySink().debug(message);
                    getTertiarySink().debug(message);
                }
            });
        }

    }

    /**
     * Errors go only to the optional sink; warnings, plain lines and debug lines go to the primary
     * and optional sinks. getOptionalSink must return non-null while this logger is in use, since
     * no null check is made here.
     */
    public class LogSinkMixed extends BaseLogger {

        @Override
        public void err(final String md, final Throwable cause) {
            enqueue(new LogTask() {
                @Override
                public void run() {
                    String value = cause != null && md == null ? cause.getMessage() : md;
                    String text = formatLine("ERR ", value, threadName);
                    getOptionalSink().err(text, cause, timestamp);
                }
            });
        }

        @Override
        public void warning(final String message) {
            enqueue(new LogTask() {
                @Override
                public void run() {
                    String text = formatLine("WARN ", message, threadName);
                    getPrimarySink().warning(text, timestamp);
                    getOptionalSink().warning(text, timestamp);
                }
            });
        }

        @Override
        public void log(final String message, final boolean im) {
            enqueue(new LogTask() {
                @Override
                public void run() {
                    String text = formatLine(null, message, threadName);
                    getPrimarySink().log(text, im, timestamp);
                    getOptionalSink().log(text, im, timestamp);
                }
            });
        }

        @Override
        public void debug(final String message) {
            enqueue(new LogTask() {
                @Override
                public void run() {
                    getPrimarySink().debug(message);
                    getOptionalSink().debug(message);
                }
            });
        }

    }

    public void registerCurrentThread() {
        // Read before taking the locks, so the name is the caller's thread.
        final String threadName = Thread.currentThread().getName();
        synchronized (queueLock()) {
            synchronized (writeLock()) {
                // Pending tasks are written before the thread is registered with the tertiary sink
                // and, if present, the optional sink.
                drainQueue();
                getTertiarySink().registerThread(threadName);
                LogSink optional = getOptionalSink();
                if (optional != null) {
                    optional.registerThread(threadName);
                }
            }
        }
    }

    /**
     * Like registerCurrentThread, but registers the calling thread only with the secondary sink.
     */
    public void registerCurrentThreadBasic() {
        final String threadName = Thread.currentThread().getName();
        synchronized (queueLock()) {
            synchronized (writeLock()) {
                drainQueue();
                getSecondarySink().registerThread(threadName);
            }
        }
    }

}
