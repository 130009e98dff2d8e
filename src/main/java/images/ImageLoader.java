package images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import download.Downloader;
import utils.ResultCallback;

/**
 * Loads an image file (e.g. the white-labelled logo) from its url. The call blocks, so callers run it off the UI
 * thread; the callback gets the bytes, or null bytes and the error text.
 */
public final class ImageLoader {

    private static final int TIMEOUT_MS = 15000;

    /** The image link of a discover container item, beside its display_name and container_id. */
    public static final String KEY_IMAGE_URL = "image_url";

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

    /**
     * Loads the image of a discover container item: downloads and decodes it off the UI thread, and reports the
     * bitmap (null if it can't be decoded) or the error text on the main thread.
     */
    public static void load(Context context, JSONObject item, final ResultCallback<Bitmap> callback) {
        final String url = item.optString(KEY_IMAGE_URL, null);
        final Handler main = new Handler(Looper.getMainLooper());
        if (url == null || url.isEmpty()) {
            main.post(() -> callback.onFailure("no " + KEY_IMAGE_URL + " in " + item));
            return;
        }
        new Thread(() -> {
            try {
                byte[] bytes = download(url);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                main.post(() -> callback.onSuccess(bitmap));
            } catch (IOException e) {
                main.post(() -> callback.onFailure(e.toString()));
            }
        }, "ImageLoader").start();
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
