package com.connection.connect;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import atws.shared.app.SecureConnection;

import app.tagging.FieldTags;
import messages.BaseRequest;
import messages.FixMessage;
import messages.InvalidDataException;

/**
 * The socket to the backend. Each message travels in one frame: its length in bytes as a 4-byte
 * big-endian int, then the bytes (the message text of messages.FixMessage, UTF-8). A reader
 * thread hands each received message to the listener, and the end of the link once.
 */
public class Connection {
    /** Frames longer than this are taken for a broken stream. */
    public static final int MAX_FRAME = 16 * 1024 * 1024;
    public static final int CONNECT_TIMEOUT = 10000;

    public enum State {
        IDLE, CONNECTING, CONNECTED, DISCONNECTED
    }

    /** The state of the link and of the attempts to open it. */
    public static class LinkState {
        public volatile State state = State.IDLE;
        public int attempts;
        public String lastError;

        public State get() {
            return state;
        }

        /** Back to idle, attempts and error forgotten. */
        public void reset() {
            state = State.IDLE;
            clear();
        }

        /** Forgets the attempts and the error, after a successful login. */
        public void clear() {
            attempts = 0;
            lastError = null;
        }

        @Override
        public String toString() {
            return state + (lastError == null ? "" : " " + lastError) + " attempts=" + attempts;
        }
    }

    /** Measures how long the login takes. */
    public static class LoginTimer {
        public long start = System.currentTimeMillis();
        /** When the login ended (0: still running). */
        public long stop;

        public void reset() {
            start = System.currentTimeMillis();
            stop = 0;
        }

        public void start() {
            reset();
        }

        public void stop() {
            stop = System.currentTimeMillis();
        }

        public long elapsed() {
            return (stop != 0 ? stop : System.currentTimeMillis()) - start;
        }
    }

    public interface Listener {
        void onMessage(FixMessage message);

        void onDisconnected(DisconnectError error);
    }

    public final ConnectionParams params;
    public final Listener listener;
    public final LinkState connectState = new LinkState();
    public final LoginTimer loginTimer = new LoginTimer();
    private Socket socket;
    private ClientHandler clientHandler;
    private DataOutputStream out;
    private volatile boolean closed;
    private final Object disconnectLock = new Object();

    public Connection(ConnectionParams params, Listener listener) {
        this.params = params;
        this.listener = listener;
    }

    /**
     * Connects and starts reading; throws when the backend can't be reached.
     */
    public void open() throws IOException {
        connectState.state = State.CONNECTING;
        connectState.attempts++;
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(params.getHost(), params.getPort()), CONNECT_TIMEOUT);
            if (params.ssl) {
                SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, params.getHost(), params.getPort(), true);
                SSLParameters sslParams = tls.getSSLParameters();
                sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                tls.setSSLParameters(sslParams);
                tls.startHandshake();
                s = tls;
            }
        } catch (IOException e) {
            connectState.state = State.DISCONNECTED;
            connectState.lastError = e.toString();
            s.close();
            throw e;
        }
        socket = s;
        clientHandler = s instanceof SSLSocket ? new SecureConnection((SSLSocket) s) : new ClientHandler(s);
        out = new DataOutputStream(s.getOutputStream());
        connectState.state = State.CONNECTED;
        Thread reader = new Thread(this::readLoop, "Connection-reader " + params);
        reader.setDaemon(true);
        reader.start();
    }

    public boolean isConnected() {
        return connectState.state == State.CONNECTED;
    }

    public boolean isOpen() {
        return isConnected();
    }

    public LinkState getState() {
        return connectState;
    }

    public void setState(State state) {
        connectState.state = state;
    }

    /** The client end of the open link (a SecureConnection over TLS); null before open(). */
    public ClientHandler getClientHandler() {
        return clientHandler;
    }

    public LoginTimer getLoginTimer() {
        return loginTimer;
    }

    /**
     * Writes one frame; false when the link is down or the write fails.
     */
    public synchronized boolean send(OutgoingMessage message) {
        if (out == null || closed) {
            return false;
        }
        try {
            writeFrame(out, message.getBytes());
            return true;
        } catch (IOException e) {
            disconnect(new DisconnectError("write", e.toString(), true));
            return false;
        }
    }

    /**
     * Sends the token that authenticates the session, as an "AT" message.
     */
    public boolean sendAuthToken(String token) {
        BaseRequest request = new BaseRequest("AT");
        request.add(FieldTags.AUTH_DATA.create(token));
        return send(request);
    }

    /**
     * Closes the link without telling the listener.
     */
    public void close() {
        closed = true;
        connectState.state = State.DISCONNECTED;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void disconnect(DisconnectError error) {
        synchronized (disconnectLock) {
            if (closed) {
                return;
            }
            close();
        }
        listener.onDisconnected(error);
    }

    private void readLoop() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (!closed) {
                String text = new String(readFrame(in), StandardCharsets.UTF_8);
                try {
                    listener.onMessage(FixMessage.parse(text));
                } catch (InvalidDataException e) {
                    disconnect(new DisconnectError("read", "bad message: " + e.getMessage(), true));
                }
            }
        } catch (EOFException e) {
            disconnect(new DisconnectError("read", "closed by the backend", true));
        } catch (IOException e) {
            disconnect(new DisconnectError("read", e.toString(), true));
        }
    }

    public static void writeFrame(OutputStream out, byte[] bytes) throws IOException {
        DataOutputStream data = out instanceof DataOutputStream ? (DataOutputStream) out : new DataOutputStream(out);
        data.writeInt(bytes.length);
        data.write(bytes);
        data.flush();
    }

    /**
     * Reads one frame; a negative or too large length is a broken stream.
     */
    public static byte[] readFrame(InputStream in) throws IOException {
        DataInputStream data = in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in);
        int length = data.readInt();
        if (length < 0 || length > MAX_FRAME) {
            throw new IOException("bad frame length " + length);
        }
        byte[] bytes = new byte[length];
        data.readFully(bytes);
        return bytes;
    }
}
