package images;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import download.Downloader;

/**
 * Loads an image file (e.g. the white-labelled logo) from its url. The call blocks, so callers run it off the UI
 * thread; the callback gets the bytes, or null bytes and the error text.
 */
public final class ImageLoader {

    private static final int TIMEOUT_MS = 15000;

    private ImageLoader() {
    }

    public static void load(Context context, String url, Downloader.Callback callback) {
        byte[] bytes = null;
        String error = null;
        try {
            bytes = download(url);
        } catch (IOException e) {
            error = e.toString();
        }
        callback.onLoaded(bytes, url, error);
    }

    static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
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
}
