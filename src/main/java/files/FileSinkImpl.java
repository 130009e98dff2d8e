package files;

import java.io.File;

/**
 * Keeps downloaded files in the "downloads" folder of the temporary directory, which on Android
 * is the app's own cache directory.
 */
public class FileSinkImpl implements FileSink {

    private static final FileSinkImpl INSTANCE = new FileSinkImpl(new File(System.getProperty("java.io.tmpdir"), "downloads"));

    private final File m_dir;

    public FileSinkImpl(File dir) {
        m_dir = dir;
    }

    public static FileSinkImpl getInstance() {
        return INSTANCE;
    }

    public static FileSinkImpl instance() {
        return INSTANCE;
    }

    @Override
    public File fileFor(String name) {
        if (!m_dir.isDirectory()) {
            m_dir.mkdirs();
        }
        return new File(m_dir, name.replace('/', '_'));
    }
}
