package control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import account.Account;
import app.tagging.FieldTags;
import com.connection.connect.ConnectionParams;
import com.connection.connect.Connection;
import messages.BaseRequest;
import messages.FixMessage;
import messaging.HeartbeatCallback;

@RunWith(RobolectricTestRunner.class)
public class ConnectionControllerTest {

    /**
     * A backend on this machine answers the request; the reply reaches the request's callback.
     */
    @Test
    public void replyGoesToTheCallbackOfItsRequest() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            Thread backend = new Thread(() -> {
                try (Socket s = server.accept()) {
                    String text = new String(Connection.readFrame(new DataInputStream(s.getInputStream())), StandardCharsets.UTF_8);
                    FixMessage request = FixMessage.parse(text);
                    BaseRequest reply = new BaseRequest(request.getType());
                    reply.setRequestId(request.getRequestId());
                    reply.add(FieldTags.USER_NAME.create("demo"));
                    Connection.writeFrame(new DataOutputStream(s.getOutputStream()), reply.getBytes());
                    s.getInputStream().read();
                } catch (Exception ignored) {
                }
            });
            backend.start();
            ConnectionController controller = ConnectionController.getInstance();
            controller.connect(new ConnectionParams(null, server.getInetAddress().getHostAddress(), server.getLocalPort(), null, false));
            assertTrue(controller.isConnected());

            CountDownLatch got = new CountDownLatch(1);
            AtomicReference<String> user = new AtomicReference<>();
            controller.sendMessage(new BaseRequest("pi"), (HeartbeatCallback) m -> {
                user.set(FieldTags.USER_NAME.getString(m.getFields()));
                got.countDown();
            });

            assertTrue(got.await(5, TimeUnit.SECONDS));
            assertEquals("demo", user.get());
            controller.dropConnection();
        }
    }

    @Test
    public void logoutDropsSessionDataUnlessKept() throws Exception {
        ConnectionController c = ConnectionController.getInstance();
        c.getAllocationDataHolder().applyMessage(FixMessage.parse("8000=A\u0001" + FieldTags.ACCOUNT_ID.getTag() + "=U1\u0001"));
        ConnectionController.setSelectedAccount(c, new Account("U1"));

        c.logoutAndDisconnect(new LogoutReason().setKeepData(true));
        assertEquals("U1", c.getCurrentAccount().getId());

        c.logoutAndDisconnect(new LogoutReason());
        assertNull(c.getCurrentAccount());
        assertTrue(c.getAllocationDataHolder().getAllocations().isEmpty());
    }

    @Test
    public void requestWithoutConnectionFails() {
        ConnectionController.getInstance().dropConnection();
        AtomicReference<String> reason = new AtomicReference<>();
        ConnectionController.getInstance().sendMessage(new BaseRequest("pi"), new HeartbeatCallback() {
            @Override
            public void onMessage(FixMessage message) {
            }

            @Override
            public void onFail(String r) {
                reason.set(r);
            }
        });
        assertEquals("not connected", reason.get());
    }
}
