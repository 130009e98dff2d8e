/*
 * Runs a local HTTP server that records the upload it receives and answers with a chosen status,
 * then checks the multipart body that AbstractStorage.uploadStream sends, its progress reports,
 * and that a server error becomes an IOException.
 */
package upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

public class LogUploadTest {

    /**
     * Set by start and stopped after each test.
     */
    private HttpServer server;

    private String start(int status, AtomicReference<String> received) throws IOException {
        // Port 0 lets the system pick a free port; the real one is read back when building the
        // url.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/upload", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                // The content type and the body are stored as one string split by a newline, so
                // one value carries both for the asserts.
                received.set(exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                        + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/upload";
    }

    @After
    public void stop() {
        if (server != null) {
            // Stopping with no delay frees the port before the next test.
            server.stop(0);
        }
    }

    @Test
    public void postsTheBundleAsMultipartAndReportsProgressToTen() throws IOException {
        AtomicReference<String> received = new AtomicReference<>();
        String url = start(200, received);
        List<Integer> progress = new ArrayList<>();
        AbstractStorage.uploadStream(url, "user1", new ByteArrayInputStream("TAR-DATA".getBytes(StandardCharsets.UTF_8)),
                "slow quotes", true, progress::add);
        String body = received.get();
        // The content type names a multipart boundary that separates the parts below.
        assertTrue(body.startsWith("multipart/form-data; boundary="));
        assertTrue(body.contains("name=\"comment\"\r\n\r\nslow quotes\r\n"));
        assertTrue(body.contains("name=\"network\"\r\n\r\npublic\r\n"));
        // The file part is named after the user and carries the stream's bytes as an octet stream.
        assertTrue(body.contains("filename=\"user1.tar\"\r\nContent-Type: application/octet-stream\r\n\r\nTAR-DATA\r\n"));
        // The last progress value reported is 10.
        assertEquals(Integer.valueOf(10), progress.get(progress.size() - 1));
    }

    @Test
    public void aServerErrorFailsTheUpload() throws IOException {
        String url = start(500, new AtomicReference<>());
        try {
            // A null comment and a null progress listener are both accepted here.
            AbstractStorage.uploadStream(url, "u", new ByteArrayInputStream(new byte[]{1}), null, false, null);
            fail("HTTP 500 must throw");
        } catch (IOException expected) {
            // The exception message carries the status code.
            assertTrue(expected.getMessage().contains("500"));
        }
    }
}
