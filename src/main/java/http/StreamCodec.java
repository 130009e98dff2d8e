package http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The coding of the objects the app keeps in the cloud storage: GZIP, written on upload and read back
 * on download.
 */
public final class StreamCodec {
    private static final StreamCodec s_instance = new StreamCodec();

    private StreamCodec() {
    }

    public static StreamCodec getInstance() {
        return s_instance;
    }

    public OutputStream encodeStream(OutputStream out) throws IOException {
        return new GZIPOutputStream(out);
    }

    public InputStream decodeStream(InputStream in) throws IOException {
        return new GZIPInputStream(in);
    }
}
