/*
 * Runs a one-shot server on loopback that answers the first framed request with a reply of three
 * CONID groups. It checks that a COMMON UPortfolio request through the shared ConnectionController
 * turns only the groups holding POSITION into rows. The server copies the request's type and id
 * onto its reply, then blocks on read until the client closes. The test polls size() because the
 * reply arrives on another thread.
 */
package control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.connection.connect.Connection;
import com.connection.connect.ConnectionParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.tagging.FieldTags;
import messages.BaseRequest;
import messages.FixMessage;
import portfolio.PositionRecord;
import uportfolio.UPortfolio;
import uportfolio.UPortfolioType;

/**
 * A portfolio asks through the connection ("P"); the answer's groups from CONID become its rows, a group that holds no
 * POSITION is no row.
 */
@RunWith(RobolectricTestRunner.class)
public class PortfolioRequestsTest {

    @Test
    public void thePortfolioRowsAreTheAnswersPositionGroups() throws Exception {
        // Port 0 takes any free port; a backlog of 1 is enough for the single client.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            Thread backend = new Thread(() -> {
                try (Socket s = server.accept()) {
                    FixMessage request = FixMessage.parse(new String(Connection.readFrame(new DataInputStream(s.getInputStream())),
                            StandardCharsets.UTF_8));
                    BaseRequest reply = new BaseRequest(request.getType());
                    // Copying the request id lets the controller match the reply to the
                    // portfolio's request.
                    reply.setRequestId(request.getRequestId());
                    // Each CONID opens a group. The first has a symbol and a POSITION, the second
                    // has no POSITION and so gives no row, and the third has a negative POSITION.
                    reply.add(FieldTags.CONID.create("265598"));
                    reply.add(FieldTags.SYMBOL.create("AAPL"));
                    reply.add(FieldTags.POSITION.create("10"));
                    reply.add(FieldTags.CONID.create("8314"));
                    reply.add(FieldTags.SYMBOL.create("IBM"));
                    reply.add(FieldTags.CONID.create("756733"));
                    reply.add(FieldTags.SYMBOL.create("SPY"));
                    reply.add(FieldTags.POSITION.create("-5"));
                    Connection.writeFrame(new DataOutputStream(s.getOutputStream()), reply.getBytes());
                    // Blocks until the client closes, keeping the socket open while the reply is
                    // read.
                    s.getInputStream().read();
                } catch (Exception ignored) {
                }
            });
            backend.start();
            ConnectionController controller = ConnectionController.getInstance();
            controller.connect(new ConnectionParams(null, server.getInetAddress().getHostAddress(), server.getLocalPort(), null, false));

            UPortfolio portfolio = UPortfolio.forType(UPortfolioType.COMMON);
            // Every argument past the 50 and 0 is null; the request goes out over the connection
            // the controller just opened.
            portfolio.request(null, 50, 0, null, null, null, null, null, null, null, null, null, null, null, null);
            // Polls every 10 ms up to 500 times, about 5 seconds, and stops as soon as any row
            // arrives.
            for (int i = 0; i < 500 && portfolio.size() == 0; i++) {
                TimeUnit.MILLISECONDS.sleep(10);
            }

            List<PositionRecord> rows = portfolio.getPositions();
            // Two rows, not three, because the middle group lacks POSITION; row order follows the
            // reply.
            assertEquals(2, rows.size());
            assertEquals("AAPL", rows.get(0).getSymbol());
            // The position stays the text sent, "10".
            assertEquals("10", rows.get(0).getPosition());
            assertEquals("SPY", rows.get(1).getSymbol());
            assertTrue(portfolio.isSubscribed());
            // The controller is shared, so its link is dropped before the server socket closes.
            controller.dropConnection();
        }
    }
}
