/*
 * Uploads a bundle with the whole request built in memory first: readAll drains the archive stream
 * and buildBody joins the text fields and the file part into one byte array. Because the length is
 * then known, uploadStream streams it with a fixed length in about ten chunks, calling progress
 * after each. It then checks the response code. The connection is disconnected in a finally block,
 * whether the upload succeeds or throws.
 */
package upload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a log bundle to the upload server: one multipart/form-data POST with the fields name,
 * comment and network ("public" or "private") and the archive as the file part "bundle".
 */
public abstract class AbstractStorage {

    /**
     * Used for both the connect timeout and the read timeout: one minute each.
     */
    private static final int TIMEOUT_MS = 60000;

    /**
     * Reads the whole archive, posts it and reports progress in tenths while the body is written.
     * Any answer but 2xx, like a failed connection, throws IOException.
     */
    public static void uploadStream(String url, String bundleName, InputStream archive, String comment,
                                    boolean isPublicNetwork, ChartAdapter progress) throws IOException {
        // A boundary made per call from the clock's nanoseconds in hex; the same string goes into
        // the Content-Type header and every part delimiter.
        String boundary = "----bundle" + Long.toHexString(System.nanoTime());
        byte[] body = buildBody(boundary, bundleName, readAll(archive), comment, isPublicNetwork);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The exact body length is declared, so HttpURLConnection sends a Content-Length
            // header and streams the chunks instead of buffering them again.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = connection.getOutputStream()) {
                // chunk is the ceiling of length/10, and at least 1. For 100 bytes, chunk is 10,
                // giving ten writes that report 1 to 10. For 25 bytes, chunk is (25+9)/10 = 3,
                // giving nine writes with the last reporting 9.
                int chunk = Math.max(1, (body.length + 9) / 10);
                for (int offset = 0, step = 1; offset < body.length; offset += chunk, step++) {
                    out.write(body, offset, Math.min(chunk, body.length - offset));
                    if (progress != null) {
                        progress.onProgress(Math.min(step, 10));
                    }
                }
            }
            // The response code is read only after the output stream is closed by
            // try-with-resources, so the server has the full body.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("Upload to " + url + " failed: HTTP " + code);
            }
        } finally {
            connection.disconnect();
        }
    }

    static byte[] buildBody(String boundary, String bundleName, byte[] archive, String comment, boolean isPublicNetwork)
            throws IOException {
        // The buffer starts at the archive size plus 512 bytes to leave room for the part headers.
        ByteArrayOutputStream body = new ByteArrayOutputStream(archive.length + 512);
        field(body, boundary, "name", bundleName);
        field(body, boundary, "comment", comment);
        field(body, boundary, "network", isPublicNetwork ? "public" : "private");
        // A null bundle name becomes the file name bundle.tar, while the name field itself is sent
        // empty.
        String fileName = (bundleName == null ? "bundle" : bundleName) + ".tar";
        write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"bundle\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        body.write(archive);
        // The closing delimiter ends with "--", which tells the server that no more parts follow.
        write(body, "\r\n--" + boundary + "--\r\n");
        return body.toByteArray();
    }

    private static void field(ByteArrayOutputStream body, String boundary, String name, String value) throws IOException {
        // A null value is sent as an empty field, not as the text null.
        write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + (value == null ? "" : value) + "\r\n");
    }

    private static void write(ByteArrayOutputStream body, String text) throws IOException {
        // All header and field text is encoded as UTF-8; the archive bytes are written unchanged.
        body.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until end of stream; the stream is not closed here, so the caller still owns it.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
