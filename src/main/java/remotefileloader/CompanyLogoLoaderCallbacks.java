package remotefileloader;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the loaders that keep remote files (logos, videos) in app storage, with a stored record
 * of each file. A file is used while fresh; its record is touched on each use, and an expired or
 * missing file is reported as not cached. Registered callbacks hear of each file that loads.
 */
public abstract class CompanyLogoLoaderCallbacks {

    /** Hears that the file for a key (e.g. a conid) has loaded into the given path. */
    public interface LogoLoadCallback {
        void onLoaded(String key, String path);
    }

    private final String m_name;
    private final int m_version;
    private final PageConfigListener m_listener;
    private final Map<String, AppState> m_cache = new ConcurrentHashMap<>();

    public CompanyLogoLoaderCallbacks(String name, int version, PageConfigListener listener) {
        m_name = name;
        m_version = version;
        m_listener = listener;
    }

    /** A remote video has arrived; the loader stores it and runs onFinished. */
    public abstract void videoLoaded(String pageId, String streamId, String contractSymbol, byte[] data, Runnable onFinished);

    public abstract boolean isExpired(AppState state);

    /** Looks up the stored record of the file and hands it to the callback. */
    public abstract void loadMetaData(String id, String mime, FileSink callback);

    public abstract void updateAccessTime(AppState state);

    /**
     * Hands the record of a fresh cached file to the sink, touching it; an expired or missing file
     * gives an empty list.
     */
    public void findCached(String id, String mime, FileSink sink) {
        AppState known = m_cache.get(id);
        if (known != null && !isExpired(known)) {
            updateAccessTime(known);
            sink.onLoaded(Collections.singletonList(known));
            return;
        }
        loadMetaData(id, mime, files -> {
            AppState state = files == null || files.isEmpty() ? null : files.get(0);
            if (state == null || isExpired(state)) {
                m_cache.remove(id);
                sink.onLoaded(Collections.<AppState>emptyList());
            } else {
                m_cache.put(id, state);
                updateAccessTime(state);
                sink.onLoaded(Collections.singletonList(state));
            }
        });
    }

    /** Tells the registered callbacks that the file for the key is there. */
    public void notifyLoaded(String key, String path) {
        if (m_listener != null) {
            m_listener.onLoaded(key, path);
        }
    }

    /** Forgets the records held in memory; the stored ones stay. */
    public void clearCache() {
        m_cache.clear();
    }

    @Override
    public String toString() {
        return m_name + " v" + m_version;
    }
}
