package download;

/**
 * Downloads of remote files.
 */
public class Downloader {

    /** Receives a download: the bytes (null on failure), the URL and the error text (null on success). */
    public interface Callback {
        void onLoaded(byte[] bytes, String url, String error);
    }
}
