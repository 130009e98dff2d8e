package files;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import remotefileloader.CompanyLogoLoaderCallbacks.LogoLoadCallback;
import utils.Logger;

/**
 * Loads images by file name from a base URL that a links request supplies, and keeps them in a
 * FileSink. A kept file is answered from there; otherwise the request waits for the base URL (the
 * first one asks for it) and the download. Callbacks get the bitmap, or null when loading failed,
 * on the main thread; listeners hear of each file stored.
 */
public abstract class AbstractStorage {

    /** Receives a loaded image, or null. */
    public interface Callback {
        void onResult(Bitmap image);
    }

    public static final int TIMEOUT_MS = 30000;

    public volatile String baseUrl;

    private final Map<String, List<Callback>> m_pending = new HashMap<>();
    private final List<LogoLoadCallback> m_listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService m_executor = Executors.newSingleThreadExecutor();
    private final Handler m_main = new Handler(Looper.getMainLooper());
    private Logger m_logger;
    private boolean m_linksRequested;

    public abstract String getName();

    public synchronized Logger logger() {
        if (m_logger == null) {
            m_logger = new Logger(getName());
        }
        return m_logger;
    }

    public Logger getLogger() {
        return logger();
    }

    /** Where the files go; the shared download folder unless a loader names another. */
    public FileSink getSettings() {
        return FileSinkImpl.getInstance();
    }

    public FileSink getSink() {
        return getSettings();
    }

    /** Asks for the base URL; the answer goes to setBaseUrl and onLinksLoaded. */
    public void loadLinks() {
        logger().warning("no source for the base URL");
    }

    public void requestBaseUrl() {
        loadLinks();
    }

    public void setBaseUrl(String url) {
        baseUrl = url;
    }

    public String buildUrl(String fileName) {
        return baseUrl + fileName;
    }

    /** Asks for the base URL unless it is there or asked for. */
    public void load() {
        synchronized (this) {
            if (baseUrl != null || m_linksRequested) {
                return;
            }
            m_linksRequested = true;
        }
        requestBaseUrl();
    }

    /** Forgets the base URL and the waiting requests (their callbacks get nothing). */
    public synchronized void clear() {
        baseUrl = null;
        m_linksRequested = false;
        m_pending.clear();
    }

    /** The base URL has arrived (or not): the waiting files are fetched, or failed. */
    public void onLinksLoaded() {
        List<String> names;
        synchronized (this) {
            m_linksRequested = false;
            names = new ArrayList<>(m_pending.keySet());
        }
        for (String name : names) {
            if (baseUrl != null) {
                download(name);
            } else {
                deliver(name, null, null);
            }
        }
    }

    public void onLinksReady() {
        onLinksLoaded();
    }

    public void preloadImage(String fileName) {
        loadImage(fileName, 0, null);
    }

    /** Loads the image; the request id only tells requests apart in logs. */
    public void loadImage(final String fileName, int requestId, Callback callback) {
        final File file = getSink().fileFor(fileName);
        if (file.isFile()) {
            if (callback != null) {
                m_executor.execute(() -> {
                    final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                    m_main.post(() -> callback.onResult(bitmap));
                });
            }
            return;
        }
        boolean first;
        synchronized (this) {
            List<Callback> waiting = m_pending.get(fileName);
            first = waiting == null;
            if (first) {
                waiting = new ArrayList<>();
                m_pending.put(fileName, waiting);
            }
            if (callback != null) {
                waiting.add(callback);
            }
        }
        if (baseUrl == null) {
            load();
        } else if (first) {
            download(fileName);
        }
    }

    private void download(final String fileName) {
        m_executor.execute(() -> {
            File file = getSink().fileFor(fileName);
            String url = buildUrl(fileName);
            try {
                byte[] bytes = fetch(url);
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(bytes);
                }
                deliver(fileName, file, BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            } catch (IOException e) {
                logger().err("download of " + url + " failed: " + e.getMessage());
                deliver(fileName, null, null);
            }
        });
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    private void deliver(final String fileName, final File file, final Bitmap bitmap) {
        final List<Callback> waiting;
        synchronized (this) {
            waiting = m_pending.remove(fileName);
        }
        m_main.post(() -> {
            if (waiting != null) {
                for (Callback callback : waiting) {
                    callback.onResult(bitmap);
                }
            }
            if (file != null) {
                for (LogoLoadCallback listener : m_listeners) {
                    listener.onLoaded(fileName, file.getPath());
                }
            }
        });
    }

    public void addListener(LogoLoadCallback listener) {
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public void removeListener(LogoLoadCallback listener) {
        m_listeners.remove(listener);
    }

    public void addCallback(LogoLoadCallback listener) {
        addListener(listener);
    }

    public void removeCallback(LogoLoadCallback listener) {
        removeListener(listener);
    }

    public void subscribe(LogoLoadCallback listener) {
        addListener(listener);
    }

    public void unsubscribe(LogoLoadCallback listener) {
        removeListener(listener);
    }

    public void register(LogoLoadCallback listener) {
        addListener(listener);
    }

    public void unregister(LogoLoadCallback listener) {
        removeListener(listener);
    }
}
