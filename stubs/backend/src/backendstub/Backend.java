// Stand-in for the broker backend (issue 11): a plain local server that speaks the app's wire (stubs/backend/WIRE.md):
// 4-byte length frames of "tag=value" fields, 8000 = message type, 8001 = request id echoed in replies. It holds a small
// state of its own (the users it is started with, their accounts, the orders the app placed, the subscribed records) and
// answers from that state and from the request; market data are derived from the contract id asked for. A request type
// it does not serve gets an ERROR_TEXT reply under the request's id. Start: java backendstub.Backend <port> <user:password>...
// (its web pages, WebPages, on port + 1)
package backendstub;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.tagging.FieldTags;

public class Backend implements Closeable {
    static final int TYPE = 8000;
    static final int REQUEST_ID = 8001;
    static final char SOH = '\u0001';
    /** The product code of the protocol header (stored tokens are derived with it). */
    static final long PC = 123456789L;

    private final ServerSocket server;
    final Map<String, String> users;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "backend-ticker");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean closed;

    public Backend(int port, Map<String, String> users) throws IOException {
        this.users = users;
        server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Accepts connections on a thread of its own; each connection is a Session. */
    public Backend start() {
        Thread accept = new Thread(() -> {
            while (!closed) {
                try {
                    Session session = new Session(this, server.accept());
                    sessions.add(session);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "backend-accept");
        accept.setDaemon(true);
        accept.start();
        ticker.scheduleAtFixedRate(() -> {
            for (Session s : sessions) {
                s.tick();
            }
        }, 1, 1, TimeUnit.SECONDS);
        return this;
    }

    @Override
    public void close() throws IOException {
        closed = true;
        ticker.shutdownNow();
        server.close();
        for (Session s : sessions) {
            s.close();
        }
    }

    void remove(Session session) {
        sessions.remove(session);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> users = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            users.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        Backend backend = new Backend(Integer.parseInt(args[0]), users).start();
        WebPages web = new WebPages(backend.getPort() + 1).start();
        System.out.println("backend stand-in on 127.0.0.1:" + backend.getPort() + ", its web pages on " + web.hostPort()
                + " (-Dbackend=127.0.0.1:" + backend.getPort() + " -Dbackend.web=" + web.hostPort() + ")");
    }

    /** One message: its type, request id and fields in order (tag, value). */
    static class Message {
        final List<int[]> tags = new ArrayList<>();
        final List<String> values = new ArrayList<>();

        static Message parse(String text) {
            Message m = new Message();
            for (String field : text.split(String.valueOf(SOH))) {
                int eq = field.indexOf('=');
                if (eq > 0) {
                    m.add(Integer.parseInt(field.substring(0, eq)), field.substring(eq + 1));
                }
            }
            return m;
        }

        static Message reply(String type, Message request) {
            Message m = new Message().add(TYPE, type);
            String id = request == null ? null : request.get(REQUEST_ID);
            return id == null ? m : m.add(REQUEST_ID, id);
        }

        Message add(int tag, Object value) {
            tags.add(new int[]{tag});
            values.add(String.valueOf(value));
            return this;
        }

        Message add(FieldTags.FieldTagType tag, Object value) {
            return value == null ? this : add(tag.getTag(), value);
        }

        String get(int tag) {
            for (int i = 0; i < tags.size(); i++) {
                if (tags.get(i)[0] == tag) {
                    return values.get(i);
                }
            }
            return null;
        }

        String get(FieldTags.FieldTagType tag) {
            return get(tag.getTag());
        }

        String type() {
            return get(TYPE);
        }

        byte[] bytes() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < tags.size(); i++) {
                sb.append(tags.get(i)[0]).append('=').append(values.get(i)).append(SOH);
            }
            return sb.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    /** One connection of the app: reads its frames and answers each request. */
    static class Session extends Thread {
        private final Backend backend;
        private final Socket socket;
        private final DataOutputStream out;
        /** Subscribed records: SERVER_ID -> conid. */
        final Map<String, Long> records = new ConcurrentHashMap<>();
        private volatile long tick;
        /** The init login message (its request id carries the login's replies) and the exchange in progress. */
        private Message login;
        private AuthExchange auth;

        Session(Backend backend, Socket socket) throws IOException {
            super("backend-session");
            setDaemon(true);
            this.backend = backend;
            this.socket = socket;
            out = new DataOutputStream(socket.getOutputStream());
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    int length = in.readInt();
                    byte[] bytes = new byte[length];
                    in.readFully(bytes);
                    answer(Message.parse(new String(bytes, StandardCharsets.UTF_8)));
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            backend.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        synchronized void send(Message m) throws IOException {
            byte[] bytes = m.bytes();
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }

        void answer(Message request) throws IOException {
            String type = request.type();
            if ("HB".equals(type)) {
                send(Message.reply("HB", request));
            } else if ("CX".equals(type) || "TM".equals(type)) {
                return;
            } else if ("LO".equals(type)) {
                close();
            } else if ("A".equals(type)) {
                startLogin(request);
            } else if ("XA".equals(type)) {
                authenticate(request);
            } else if ("v".equals(type)) {
                subscribe(request);
            } else if (request.get(REQUEST_ID) != null) {
                send(Message.reply(type, request).add(FieldTags.ERROR_TEXT, "not served by the backend stand-in: " + type));
            }
        }

        /**
         * The init login message: the protocol header ("NS", AUTH = version 22, XYZ exchange, auth bytes in "XA", long
         * passwords allowed) under the login's request id, which carries every later step of the login.
         */
        private void startLogin(Message request) throws IOException {
            login = request;
            auth = new AuthExchange(backend.users);
            send(Message.reply("NS", login).add(FieldTags.AUTH, "22;1;1;0;0;0;0;1;" + PC + ";0"));
        }

        /** Auth bytes of the login (AUTH_DATA, Base64): the exchange's answers, then the login reply once it is finished. */
        private void authenticate(Message request) throws IOException {
            if (auth == null) {
                send(Message.reply("A", request).add(FieldTags.MESSAGE_TEXT, "no login in progress"));
                return;
            }
            // The app's "XA" carries its auth message without the "#%#%" mark (its length first); the answers go without both.
            byte[] framed = java.util.Base64.getDecoder().decode(request.get(FieldTags.AUTH_DATA));
            byte[] bytes = java.util.Arrays.copyOfRange(framed, 4, framed.length);
            for (byte[] answer : auth.onMessage(bytes)) {
                send(Message.reply("XA", login).add(FieldTags.AUTH_DATA, java.util.Base64.getEncoder().encodeToString(answer)));
            }
            if (!auth.isFinished()) {
                return;
            }
            if (!auth.isPassed()) {
                send(Message.reply("A", login).add(FieldTags.MESSAGE_TEXT, "Invalid user name or password."));
                auth = null;
                return;
            }
            String user = auth.getUser();
            String account = accountOf(user);
            send(Message.reply("A", login).add(FieldTags.LOGIN_SUCCEEDED, 1).add(FieldTags.USER_NAME, user)
                    .add(FieldTags.DISPLAY_NAME, user).add(FieldTags.ACCOUNTS, account)
                    .add(FieldTags.SESSION_ID, Long.toHexString(System.nanoTime())).add(FieldTags.SERVER_VERSION, "stand-in")
                    .add(FieldTags.USER_TYPE, 0).add(FieldTags.HEARTBEAT_INTERVAL, 30).add(FieldTags.MAX_SUBSCRIPTIONS, 100)
                    .add(FieldTags.PERMISSIONS, 0).add(FieldTags.SESSION_TIMEOUT, 3600).add(FieldTags.BASE_CURRENCY, "USD")
                    .add(FieldTags.SNAPSHOT_TIMEOUT, 60).add(FieldTags.HEARTBEAT_TIMEOUT, 90).add(FieldTags.REFRESH_TIMEOUT, 60)
                    .add(FieldTags.LOGIN_TIMESTAMP, System.currentTimeMillis()));
            send(Message.reply("al", login).add(FieldTags.ACCOUNT_ID, account).add(FieldTags.ACCOUNT_ALIAS, account)
                    .add(FieldTags.IS_DEFAULT_ACCOUNT, 1).add(FieldTags.STATUS, 0));
            auth = null;
        }

        /** The one account of a user: "U" and seven digits taken from the user name. */
        static String accountOf(String user) {
            return String.format("U%07d", Math.abs(user.hashCode() % 10_000_000));
        }

        /** "v": S adds the record (SERVER_ID, CONIDEX) and sends its data at once, U drops it. */
        private void subscribe(Message request) throws IOException {
            String serverId = request.get(FieldTags.SERVER_ID);
            String conidEx = request.get(FieldTags.CONIDEX);
            if (serverId == null) {
                return;
            }
            if ("U".equals(request.get(FieldTags.SUBSCRIPTION_MODE)) || conidEx == null) {
                records.remove(serverId);
                return;
            }
            long conid = Long.parseLong(conidEx.split("@")[0].replaceAll("[^0-9]", "0"));
            records.put(serverId, conid);
            send(quote(serverId, conid, tick++));
        }

        /** Sends each subscribed record's data once more (the backend's market data stream). */
        void tick() {
            long now = tick++;
            try {
                for (Map.Entry<String, Long> e : records.entrySet()) {
                    send(quote(e.getKey(), e.getValue(), now));
                }
            } catch (IOException e) {
                close();
            }
        }

        /** The record's data: prices derived from the contract id, moving a little with each tick. */
        static Message quote(String serverId, long conid, long tick) {
            double base = 10 + conid % 990;
            double last = Math.round(base * (1 + 0.01 * Math.sin(tick / 5.0)) * 100) / 100.0;
            return new Message().add(TYPE, "v").add(FieldTags.SERVER_ID, serverId)
                    .add(FieldTags.LAST_PRICE, last)
                    .add(FieldTags.BID_PRICE, Math.round((last - 0.01) * 100) / 100.0)
                    .add(FieldTags.ASK_PRICE, Math.round((last + 0.01) * 100) / 100.0)
                    .add(FieldTags.CLOSE_PRICE, base)
                    .add(FieldTags.CHANGE, Math.round((last - base) * 100) / 100.0);
        }
    }
}
