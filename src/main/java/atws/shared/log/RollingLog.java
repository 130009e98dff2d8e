package atws.shared.log;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.stream.Stream;

/**
 * A log over a few numbered files ("aTws_rolling_000001.log", ...): when the current file passes {@link #MAX_SIZE}
 * the next one is started and the oldest beyond {@link #MAX_FILES} is deleted, so the log keeps the latest lines
 * in bounded space. The numbers grow with time, so the files' names sort oldest first.
 */
public class RollingLog extends FileLog {
    public static final String PREFIX = "aTws_rolling_";
    public static final long MAX_SIZE = 512 * 1024;
    public static final int MAX_FILES = 4;

    private int m_seq; // set by the first open (which runs in the super constructor), kept after

    public RollingLog() {
        super(PREFIX);
    }

    @Override
    public String getFileName() {
        if (m_seq <= 0) {
            m_seq = Math.max(1, lastSeq());
        }
        return name(m_seq);
    }

    @Override
    public String getCurrentFileName() {
        return LogFactory.filePath(getFileName());
    }

    @Override
    public String formatTimestamp(long time, Calendar calendar) {
        return LogFactory.formatTimestamp(time, calendar);
    }

    /** The existing files of the log, full paths. */
    public Stream<String> listFiles() {
        File[] files = dir().listFiles((d, n) -> n.startsWith(PREFIX));
        return files == null ? Stream.empty() : Stream.of(files).map(File::getAbsolutePath);
    }

    @Override
    public void writeNow(String msg) {
        super.writeNow(msg);
        rollIfFull();
    }

    @Override
    public void writeTimed(String msg, long time) {
        super.writeTimed(msg, time);
        rollIfFull();
    }

    @Override
    public void writeTimedAlways(String msg, long time) {
        super.writeTimedAlways(msg, time);
        rollIfFull();
    }

    @Override
    public void writeWithException(String msg, Throwable ex, long time) {
        super.writeWithException(msg, ex, time);
        rollIfFull();
    }

    private void rollIfFull() {
        try {
            if (stream == null || stream.getChannel().size() < MAX_SIZE) {
                return;
            }
        } catch (IOException e) {
            return;
        }
        closeStream();
        m_seq++;
        new File(dir(), name(m_seq - MAX_FILES)).delete();
        reopen(false);
    }

    private static String name(int seq) {
        return String.format(java.util.Locale.US, "%s%06d.log", PREFIX, seq);
    }

    private static File dir() {
        return new File(LogFactory.filePath(""));
    }

    private static int lastSeq() {
        int last = 0;
        File[] files = dir().listFiles((d, n) -> n.startsWith(PREFIX) && n.endsWith(".log"));
        if (files != null) {
            for (File f : files) {
                try {
                    last = Math.max(last, Integer.parseInt(f.getName().substring(PREFIX.length(), f.getName().length() - 4)));
                } catch (NumberFormatException e) {
                    // not one of ours
                }
            }
        }
        return last;
    }
}
