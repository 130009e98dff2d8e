package codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.IntConsumer;

/**
 * Copies a stream into an encoding stream (such as a Base64 one), reporting the bytes done.
 */
public class StreamCodec {

    private static final StreamCodec INSTANCE = new StreamCodec();

    public static StreamCodec getInstance() {
        return INSTANCE;
    }

    /** Writes all of in to out and flushes; progress gets the running byte count. */
    public int encode(InputStream in, OutputStream out, IntConsumer progress) throws IOException {
        byte[] buffer = new byte[8192];
        int total = 0;
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            total += n;
            progress.accept(total);
        }
        out.flush();
        return total;
    }
}
