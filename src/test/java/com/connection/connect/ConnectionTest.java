package com.connection.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import messages.FixMessage;

public class ConnectionTest {

    /** A message without a type from the backend ends the link, and the listener hears it once. */
    @Test
    public void unreadableMessageEndsTheLink() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
            Thread backend = new Thread(() -> {
                try (Socket s = server.accept()) {
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    Connection.writeFrame(out, "8000=A\u00011=x\u0001".getBytes(StandardCharsets.UTF_8));
                    Connection.writeFrame(out, "1=x\u0001".getBytes(StandardCharsets.UTF_8));
                    s.getInputStream().read();
                } catch (IOException ignored) {
                }
            });
            backend.start();
            List<Object> heard = new CopyOnWriteArrayList<>();
            CountDownLatch down = new CountDownLatch(1);
            Connection c = new Connection(new ConnectionParams(null, loopback.getHostAddress(), server.getLocalPort(), null, false),
                    new Connection.Listener() {
                        @Override
                        public void onMessage(FixMessage message) {
                            heard.add(message.getType());
                        }

                        @Override
                        public void onDisconnected(DisconnectError error) {
                            heard.add(error);
                            down.countDown();
                        }
                    });
            c.open();

            assertTrue(down.await(5, TimeUnit.SECONDS));
            assertEquals("A", heard.get(0));
            assertTrue(heard.get(1).toString().contains("bad message"));
            assertFalse(c.isConnected());
            assertFalse(c.send(new messages.BaseRequest("v")));
            assertEquals(2, heard.size());
        }
    }

    @Test
    public void frameLongerThanTheLimitIsABrokenStream() {
        byte[] header = {0x7f, 0, 0, 0};
        try {
            Connection.readFrame(new ByteArrayInputStream(header));
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("bad frame length"));
        }
    }
}
