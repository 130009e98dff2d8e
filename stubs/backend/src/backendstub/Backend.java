// Stand-in for the broker backend: a plain local server that speaks the app's wire (stubs/backend/WIRE.md):
// 4-byte length frames of "tag=value" fields, 8000 = message type, 8001 = request id echoed in replies. It holds a small
// state of its own (the users it is started with, their accounts, the orders the app placed, the subscribed records) and
// answers from that state and from the request; market data are derived from the contract id asked for. A request type
// it does not serve gets an ERROR_TEXT reply under the request's id. Start: java backendstub.Backend <port> <user:password>...
// (its web pages, WebPages, on port + 1); "user:password:applicant" starts a user whose account application is not complete,
// "user:password:FYI,APPLICANT" one whose session the backend allows those features (control.AllowedFeatures names),
// "user:password:cloud" one whose lists the session keeps in the cloud storage (RESTRICTIONS 4, backendstub.CloudFiles),
// "user:password:2fa" one who logs in with a second factor, a security device (AuthExchange.response),
// "user:password:competing" one logged in on another device (the login gets the competing session's notice),
// "user:password:expiring,TOKEN_HASHES" one whose password expires in 3 days (a reconnect's header tells so);
// "bulletin=title|message" posts a maintenance bulletin on the web pages' status service (WebPages.bulletins).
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

import org.json.JSONException;
import org.json.JSONObject;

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
    /** The "host:port" of the web pages stand-in (WebPages) that links point at; null = the app's own setting. */
    volatile String web;

    /** The users whose account application is not complete yet (the web pages' application status tells so). */
    final java.util.Set<String> applicants = ConcurrentHashMap.newKeySet();

    /** The shared demo account that every backend knows (the app's login.UserCredentials.DEMO_TWS logs in with it). */
    static final String DEMO_USER = "demo_tws";
    static final String DEMO_PASSWORD = "demo1234";

    public Backend(int port, Map<String, String> users) throws IOException {
        this.users = new ConcurrentHashMap<>(users);
        this.users.putIfAbsent(DEMO_USER, DEMO_PASSWORD);
        server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
    }

    /** The web pages stand-in's "host:port": as set, else the app's setting backend.web, else this port + 1. */
    String web() {
        return web != null ? web : System.getProperty("backend.web", "127.0.0.1:" + (getPort() + 1));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Starts the user as one whose account application is not complete yet. */
    public Backend applicant(String user) {
        applicants.add(user);
        return this;
    }

    /** The users whose sessions keep their lists in the cloud storage (the login reply's RESTRICTIONS bit 4). */
    final java.util.Set<String> cloudUsers = ConcurrentHashMap.newKeySet();

    /** The push channel's SST tokens that the backend gave (Base64, as the registration's TOKEN_INFO sends them), by user. */
    final Map<String, String> sstTokens = new ConcurrentHashMap<>();

    /**
     * Gives the user's device an SST token for its push channel (the magnitude of a positive number, as the app's
     * push.connection.SstAccessController.saveSstToken stores it); no request of the app asks for one yet.
     */
    public byte[] sst(String user) {
        byte[] token = new byte[32];
        new java.security.SecureRandom().nextBytes(token);
        token[0] = (byte) (1 + (token[0] & 0x3f));
        sstTokens.put(java.util.Base64.getEncoder().encodeToString(token), user);
        return token;
    }

    public Backend cloud(String user) {
        cloudUsers.add(user);
        return this;
    }

    /** The security device (its serial) of each user who logs in with a second factor. */
    final Map<String, String> devices = new ConcurrentHashMap<>();

    /**
     * The user logs in with a second factor: a security device whose serial is "SD" and the user's account digits;
     * it answers a challenge as AuthExchange.response computes it.
     */
    public Backend secondFactor(String user) {
        devices.put(user, "SD" + Session.accountOf(user).substring(1));
        return this;
    }

    /** The users logged in elsewhere (a session on another device, which the backend holds for them). */
    final java.util.Set<String> loggedInElsewhere = ConcurrentHashMap.newKeySet();

    /** Starts the user as one logged in on another device: the app's logins of that user compete with that session. */
    public Backend competing(String user) {
        loggedInElsewhere.add(user);
        return this;
    }

    /** The user was started as logged in on another device (the issue's flag): a login of that user competes. */
    boolean competes(String user) {
        return loggedInElsewhere.contains(user);
    }

    /** The maintenance bulletins posted on the broker's status service (title, HTML message, posted at ms), in order. */
    final List<String[]> bulletins = new CopyOnWriteArrayList<>();

    /** Posts a maintenance bulletin, which the web pages' status service (WebPages.bulletins) lists. */
    public Backend bulletin(String title, String message) {
        bulletins.add(new String[]{title, message, String.valueOf(System.currentTimeMillis())});
        return this;
    }

    /** The users started with two accounts (their own and a second one, accountOf's id + 1): the login lists both. */
    final java.util.Set<String> twoAccountUsers = ConcurrentHashMap.newKeySet();

    public Backend twoAccounts(String user) {
        twoAccountUsers.add(user);
        return this;
    }

    /** The features that the backend allows each user's sessions (names of control.AllowedFeatures). */
    private final Map<String, java.util.Set<String>> features = new ConcurrentHashMap<>();

    /** Allows the user's sessions these features (names of control.AllowedFeatures' features, e.g. FYI, APPLICANT). */
    public Backend allow(String user, String... names) {
        java.util.Set<String> allowed = features.computeIfAbsent(user, u -> ConcurrentHashMap.newKeySet());
        for (String name : names) {
            featureBit(name);
            allowed.add(name);
        }
        return this;
    }

    /**
     * The ALLOWED_FEATURES bitmap of the user (hexadecimal): bit n stands for the feature that the app's
     * control.AllowedFeatures registers with bit n (its FeatureBit).
     */
    String allowedFeatures(String user) {
        java.math.BigInteger bits = java.math.BigInteger.ZERO;
        for (String name : features.getOrDefault(user, java.util.Set.of())) {
            bits = bits.setBit(featureBit(name));
        }
        return bits.toString(16);
    }

    private static int featureBit(String name) {
        try {
            return ((control.FeatureBit) control.AllowedFeatures.class.getField(name).get(null)).getBit();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("no feature " + name + " in control.AllowedFeatures", e);
        }
    }

    /** The session key of each user's last passed login: the soft token with which a reconnect logs in (AuthExchange). */
    final Map<String, java.math.BigInteger> issued = new ConcurrentHashMap<>();

    /** When each user's password expires (epoch millis), for the users started with one about to expire. */
    final Map<String, Long> passwordExpiry = new ConcurrentHashMap<>();

    /** The user's password expires the given number of days from now (the start flag "expiring": 3). */
    public Backend expiring(String user, int days) {
        passwordExpiry.put(user, System.currentTimeMillis() + days * 24L * 60 * 60 * 1000);
        return this;
    }

    /**
     * The user whose kept soft token (issued) has one of the short hashes (TokenHashCalculator: the first 4 bytes of
     * SHA-1 of the token number, 8 hex digits, ';' between them) that a resume message carries; null for none.
     */
    String userOfTokenHashes(String hashes) {
        for (Map.Entry<String, java.math.BigInteger> e : issued.entrySet()) {
            byte[] digest = AuthExchange.sha1(AuthExchange.strip(e.getValue()));
            String hash = String.format("%02x%02x%02x%02x", digest[0], digest[1], digest[2], digest[3]);
            if (hashes != null && java.util.Arrays.asList(hashes.split(";")).contains(hash)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The session key (K of the login exchange) of the user's session logged in now; null when none is. */
    java.math.BigInteger sessionKey(String user) {
        for (Session s : sessions) {
            if (user != null && user.equalsIgnoreCase(s.user) && s.sessionKey != null) {
                return s.sessionKey;
            }
        }
        return null;
    }

    /** Drops the connections of the user's sessions, as a network failure would: the app sees its connection closed. */
    public void drop(String user) {
        for (Session s : sessions) {
            if (user.equalsIgnoreCase(s.user)) {
                s.close();
            }
        }
    }

    /** The user's password changes (as on another device): a password login needs the new one. */
    public void password(String user, String password) {
        users.put(user, password);
    }

    /** Whether a user logged in now is one whose account application is not complete. */
    boolean applicantLoggedIn() {
        for (Session s : sessions) {
            if (s.user != null && applicants.contains(s.user)) {
                return true;
            }
        }
        return false;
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

    /** The order book of each account (kept across the sessions of its user). */
    private final Map<String, OrderBook> books = new ConcurrentHashMap<>();

    OrderBook book(String account) {
        return books.computeIfAbsent(account, OrderBook::new);
    }

    /**
     * The option exercise page's exercise (WebPages, /tws.proxy/option/exercise): contracts of the option of conidEx
     * that the account holds, an option of the chain of a session of the account's user, exercised at its strike
     * (OrderBook.exercise); the sessions of that user get their portfolios again. The answer names the option's
     * position left, the underlying's position and the cash; an error where the account holds no such option.
     */
    JSONObject exercise(String account, String conidEx, double contracts) throws JSONException, IOException {
        OrderBook book = book(account);
        for (Session s : sessions) {
            String[] option = s.user == null || !(Session.accountOf(s.user).equals(account)
                    || twoAccountUsers.contains(s.user) && Session.secondAccountOf(s.user).equals(account))
                    ? null : s.chains.option(conidOf(conidEx));
            if (option == null) {
                continue;
            }
            double[] after = book.exercise(conidOf(conidEx), contracts, option[5], Double.parseDouble(option[2]), "C".equals(option[3]));
            if (after == null) {
                break;
            }
            for (Session other : sessions) {
                if (s.user.equals(other.user)) {
                    other.pushOrders(book);
                }
            }
            return new JSONObject().put("conidex", conidEx).put("exercised", contracts).put("position", after[0])
                    .put("underlying", option[5]).put("underlyingPosition", after[1]).put("cash", OrderBook.START_CASH - book.spent());
        }
        return new JSONObject().put("error", "no position of " + contracts + " in option " + conidEx + " to exercise in " + account);
    }

    /** The contracts asked for (popular companies, search), the alerts of each account, the notifications of each user. */
    final Contracts contracts = new Contracts();
    private final Map<String, Alerts> alerts = new ConcurrentHashMap<>();
    private final Map<String, Notifications> notifications = new ConcurrentHashMap<>();

    Alerts alerts(String account) {
        return alerts.computeIfAbsent(account, a -> new Alerts());
    }

    Notifications notifications(String user) {
        return notifications.computeIfAbsent(user, u -> new Notifications());
    }

    /** The contract id of "conid@exchange" (other characters read as 0). */
    static long conidOf(String conidEx) {
        return Long.parseLong(conidEx.split("@")[0].replaceAll("[^0-9]", "0"));
    }

    /** The contract's price around which its ticks move (its close): derived from its id. */
    static double basePrice(long conid) {
        return 10 + conid % 990;
    }

    /** The contract's price at the tick: derived from its id, moving a little with each tick. */
    static double price(long conid, long tick) {
        double base = basePrice(conid);
        return Math.round(base * (1 + 0.01 * Math.sin(tick / 5.0)) * 100) / 100.0;
    }

    void remove(Session session) {
        sessions.remove(session);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> users = new LinkedHashMap<>();
        Map<String, String[]> extras = new LinkedHashMap<>();
        List<String> bulletins = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("bulletin=")) {
                bulletins.add(args[i].substring(9));
                continue;
            }
            String[] parts = args[i].split(":", 3);
            users.put(parts[0], parts[1]);
            extras.put(parts[0], parts.length > 2 ? parts[2].split(",") : new String[0]);
        }
        Backend backend = new Backend(Integer.parseInt(args[0]), users).start();
        for (Map.Entry<String, String[]> e : extras.entrySet()) {
            for (String extra : e.getValue()) {
                if ("applicant".equals(extra)) {
                    backend.applicant(e.getKey());
                } else if ("competing".equals(extra)) {
                    backend.competing(e.getKey());
                } else if ("2fa".equals(extra)) {
                    backend.secondFactor(e.getKey());
                } else if ("cloud".equals(extra)) {
                    backend.cloud(e.getKey());
                } else if ("expiring".equals(extra)) {
                    backend.expiring(e.getKey(), 3);
                } else if ("twoaccounts".equals(extra)) {
                    backend.twoAccounts(e.getKey());
                } else {
                    backend.allow(e.getKey(), extra);
                }
            }
        }
        for (String bulletin : bulletins) {
            String[] parts = bulletin.split("\\|", 2);
            backend.bulletin(parts[0], parts.length > 1 ? parts[1] : parts[0]);
        }
        WebPages web = new WebPages(backend.getPort() + 1, backend).start();
        backend.web = web.hostPort();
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

        /** The values of a tag that the message repeats, in order. */
        List<String> getAll(int tag) {
            List<String> all = new ArrayList<>();
            for (int i = 0; i < tags.size(); i++) {
                if (tags.get(i)[0] == tag) {
                    all.add(values.get(i));
                }
            }
            return all;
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
        /** The logged-in user (null before the login passed), the session's id and its SSO tokens by service. */
        private volatile String user;
        /** The session key that the login's exchange derived (the app's session token), which the web sign-on checks. */
        private volatile java.math.BigInteger sessionKey;
        private String sessionId;
        private final Map<String, String> ssoTokens = new ConcurrentHashMap<>();
        /** The running subscriptions that the order book feeds ("OS", "TR", "RC"), by request id. */
        private final Map<String, Message> subscriptions = new ConcurrentHashMap<>();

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
            } else if ("CX".equals(type)) {
                subscriptions.remove(request.get(REQUEST_ID));
                alertLists.remove(request.get(REQUEST_ID));
                fyiSubscriptions.remove(request.get(REQUEST_ID));
                bookTraders.remove(request.get(REQUEST_ID));
            } else if ("TM".equals(type)) {
                return;
            } else if ("LO".equals(type)) {
                close();
            } else if ("A".equals(type)) {
                startLogin(request);
            } else if ("PR".equals(type)) {
                registerPush(request);
            } else if ("XA".equals(type)) {
                authenticate(request);
            } else if ("v".equals(type)) {
                subscribe(request);
            } else if ("WD".equals(type)) {
                webDriven(request);
            } else if ("B".equals(type)) {
                links(request);
            } else if ("SSO".equals(type) && user != null) {
                sso(request);
            } else if ("CU".equals(type)) {
                // the currencies the backend converts between; the account's base currency first
                send(Message.reply("CU", request).add(FieldTags.JSON_PAYLOAD,
                        "{\"currencies\":[\"USD\",\"EUR\",\"GBP\",\"CHF\",\"JPY\",\"CAD\"],\"base\":\"USD\",\"target\":\"EUR\"}"));
            } else if ("SF".equals(type)) {
                // the stand-in's scanners have no filters of their own
                send(Message.reply("SF", request).add(FieldTags.JSON_PAYLOAD, "[]"));
            } else if ("BT".equals(type) && user != null) {
                bookTraders.put(request.get(REQUEST_ID), request);
                send(bookLevels(request, tick));
            } else if (user != null && ("al".equals(type) || "pi".equals(type))) {
                accountInfo(type, request);
            } else if (user != null && served(type, request)) {
                return;
            } else if (("d".equals(type) || "OS".equals(type) || "TR".equals(type) || "RC".equals(type) || "PI".equals(type)
                    || "P".equals(type) || "SW".equals(type)
                    || "TD".equals(type) || "OR".equals(type) || "OP".equals(type) || "m".equals(type) || "s".equals(type))
                    && user != null) {
                orders(type, request);
            } else if (request.get(REQUEST_ID) != null) {
                System.err.println("backend stand-in: not served: " + new String(request.bytes(), StandardCharsets.UTF_8).replace(SOH, '|'));
                send(Message.reply(type, request).add(FieldTags.ERROR_TEXT, "not served by the backend stand-in: " + type));
            }
        }

        /** The alerts list requests ("Alerts") and FYI subscriptions ("FY" subscribe) that run, by request id. */
        private final Map<String, Message> alertLists = new ConcurrentHashMap<>();
        private final Map<String, Message> fyiSubscriptions = new ConcurrentHashMap<>();
        /** The book trader requests ("BT") that run, by request id. */
        private final Map<String, Message> bookTraders = new ConcurrentHashMap<>();

        /**
         * "BT": the book of CONIDEX for the account named, as the book trader shows it: the price levels a cent apart,
         * ten above and below the price now (the focused level) and each level where a working limit order of the
         * account rests, highest first; a level's bid and ask sizes are the remaining sizes of the account's working buy
         * and sell orders at it (the stand-in's order book holds no one else's), with their ids.
         */
        private Message bookLevels(Message request, long now) throws IOException {
            OrderBook book = bookOf(request);
            long conid = conidOf(String.valueOf(request.get(FieldTags.CONIDEX)));
            long last = Math.round(price(conid, now) * 100);
            java.util.TreeMap<Long, double[]> sizes = new java.util.TreeMap<>(java.util.Comparator.reverseOrder());
            Map<Long, List<List<Long>>> ids = new java.util.HashMap<>();
            for (long cents = last - 10; cents <= last + 10; cents++) {
                sizes.put(cents, new double[2]);
            }
            for (OrderBook.Order o : book.orders()) {
                if (o.isWorking() && o.conid() == conid && o.limit != null) {
                    long cents = Math.round(o.limit * 100);
                    int side = o.side == 'B' ? 0 : 1;
                    sizes.computeIfAbsent(cents, c -> new double[2])[side] += o.size - o.filled;
                    ids.computeIfAbsent(cents, c -> List.of(new ArrayList<>(), new ArrayList<>())).get(side).add(o.id);
                }
            }
            try {
                org.json.JSONArray levels = new org.json.JSONArray();
                for (Map.Entry<Long, double[]> e : sizes.entrySet()) {
                    JSONObject level = new JSONObject().put("price", String.format(java.util.Locale.US, "%.2f", e.getKey() / 100.0))
                            .put("focused", e.getKey() == last);
                    List<List<Long>> at = ids.get(e.getKey());
                    if (at != null) {
                        level.put("bidSize", e.getValue()[0] > 0 ? fmt(e.getValue()[0]) : null).put("buyOrders", new org.json.JSONArray(at.get(0)))
                                .put("askSize", e.getValue()[1] > 0 ? fmt(e.getValue()[1]) : null).put("sellOrders", new org.json.JSONArray(at.get(1)));
                    }
                    levels.put(level);
                }
                return Message.reply("BT", request).add(FieldTags.JSON_PAYLOAD, new JSONObject().put("levels", levels));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** The ids of the notifications that the FYI subscriptions have had. */
        private final java.util.Set<String> fyiSent = ConcurrentHashMap.newKeySet();
        /** The probability lab's contract, expiry and the user's changes. */
        private final ProbabilityLab lab = new ProbabilityLab();
        private final OptionChains chains = new OptionChains();

        /**
         * The requests answered from the stand-in's contracts, alerts, notifications and account state (after login);
         * says whether the type was one of them.
         */
        private boolean served(String type, Message request) throws IOException {
            String account = accountOf(user);
            Message reply = Message.reply(type, request);
            try {
                switch (type) {
                    case "CS":
                        backend.contracts.search(request, reply);
                        break;
                    case "et":
                        reply.add(FieldTags.JSON_PAYLOAD, backend.contracts.popular());
                        break;
                    case "SS":
                        JSONObject ss = new JSONObject(String.valueOf(request.get(FieldTags.JSON_PAYLOAD)));
                        JSONObject scanner = ss.optJSONObject("scanner");
                        reply.add(FieldTags.JSON_PAYLOAD, new JSONObject().put("ids",
                                new org.json.JSONArray(scan(scanner == null ? ss.optString("blob") : scanner.optString("code")))));
                        break;
                    case "SI":
                        org.json.JSONArray found = new org.json.JSONArray();
                        for (String conidEx : scan(String.valueOf(request.get(FieldTags.SCANNER_CODE)))) {
                            found.put(new JSONObject().put("conid", conidOf(conidEx)));
                        }
                        reply.add(FieldTags.JSON_PAYLOAD, found);
                        break;
                    case "SP":
                        reply.add(FieldTags.JSON_PAYLOAD, scannerInstruments());
                        break;
                    case "TS":
                        JSONObject ts = new JSONObject(String.valueOf(request.get(FieldTags.JSON_PAYLOAD)));
                        JSONObject tsBars = bars(ts);
                        Studies.compute(ts.optJSONArray("studies"), tsBars, conidOf(ts.optString("conidex", "0")));
                        reply.add(FieldTags.JSON_PAYLOAD, tsBars);
                        break;
                    case "SC":
                        reply.add(FieldTags.JSON_PAYLOAD, Studies.config());
                        break;
                    case "PU":
                    case "PC":
                    case "PM_PC":
                    case "PS":
                    case "PP":
                        reply.add(FieldTags.REQUEST_ID, request.get(FieldTags.REQUEST_ID)).add(FieldTags.JSON_PAYLOAD,
                                lab.answer(type, new JSONObject(String.valueOf(request.get(FieldTags.JSON_PAYLOAD))), tick));
                        break;
                    case "OC":
                        chains.answer(request, reply, tick);
                        break;
                    case "OCE":
                    case "OCS":
                        chains.answerImpact(type, request, reply, tick);
                        break;
                    case "DC":
                        reply.add(FieldTags.JSON_PAYLOAD, CloudFiles.sign(new JSONObject(String.valueOf(request.get(FieldTags.JSON_PAYLOAD))), user));
                        break;
                    case "FS":
                        // the stand-in's contracts are stocks: no future spreads
                        reply.add(FieldTags.JSON_PAYLOAD, "[]");
                        break;
                    case "ad":
                        reply.add(FieldTags.ACCOUNT_DETAILS, accountDetails(backend.book(account), tick));
                        break;
                    case "CL":
                        closeAll(request, reply);
                        break;
                    case "FY":
                        JSONObject fy = new JSONObject(String.valueOf(request.get(FieldTags.JSON_PAYLOAD)));
                        JSONObject answer = backend.notifications(user).answer(fy, backend.book(account));
                        if (answer == null) {
                            reply.add(FieldTags.ERROR_TEXT, "no such notification or op: " + fy);
                        } else if ("subscribe".equals(fy.optString("op"))) {
                            for (JSONObject n : backend.notifications(user).all(backend.book(account))) {
                                fyiSent.add(n.getString("id"));
                            }
                            fyiSubscriptions.put(request.get(REQUEST_ID), request);
                        }
                        reply.add(FieldTags.JSON_PAYLOAD, answer);
                        break;
                    case "Alerts":
                        String of = request.get(FieldTags.ACCOUNT);
                        if (of == null || of.isEmpty()) {
                            alertLists.clear();
                        } else {
                            alertLists.put(request.get(REQUEST_ID), request);
                            backend.alerts(account).list(reply);
                        }
                        break;
                    case "AlertSend":
                    case "AlertDelete":
                    case "AlertStatus":
                        send(backend.alerts(account).command(request));
                        pushAlerts();
                        return true;
                    default:
                        return false;
                }
            } catch (JSONException e) {
                reply.add(FieldTags.ERROR_TEXT, "bad payload: " + e.getMessage());
            }
            send(reply);
            return true;
        }

        /** Sends each running alerts list the account's alerts. */
        private void pushAlerts() throws IOException {
            for (Message list : alertLists.values()) {
                send(backend.alerts(accountOf(user)).list(Message.reply("Alerts", list)));
            }
        }

        /**
         * A scanner's results ("SS": {"ids": [conid@exchange...]}; "SI": [{"conid"}...]): the contracts the stand-in knows
         * (each once, on its exchange: a conid alone names a special contract, whose row shows no details),
         * at most 50, ranked by the scanner's code (gainers or losers by their change now, else by how often they were
         * asked for).
         */
        private List<String> scan(String scanCode) {
            String code = scanCode.toUpperCase(java.util.Locale.US);
            List<String> known = new ArrayList<>(new java.util.LinkedHashSet<>(backend.contracts.known().stream()
                    .map(c -> Contracts.conidEx(conidOf(c))).collect(java.util.stream.Collectors.toList())));
            long now = tick;
            java.util.Comparator<String> change = java.util.Comparator.comparingDouble(c -> price(conidOf(c), now) - basePrice(conidOf(c)));
            if (code.contains("LOS")) {
                known.sort(change);
            } else if (code.contains("GAIN")) {
                known.sort(change.reversed());
            }
            return known.subList(0, Math.min(50, known.size()));
        }

        /**
         * "SP": the instruments that scanners can be built for: the stand-in's stocks (on its one exchange), with the
         * scanner types that scan() ranks by.
         */
        private static org.json.JSONArray scannerInstruments() throws JSONException {
            org.json.JSONArray types = new org.json.JSONArray()
                    .put(new JSONObject().put("code", "TOP_PERC_GAIN").put("label", "Top % Gainers"))
                    .put(new JSONObject().put("code", "TOP_PERC_LOSE").put("label", "Top % Losers"))
                    .put(new JSONObject().put("code", "MOST_ASKED").put("label", "Most Asked For"));
            return new org.json.JSONArray().put(new JSONObject().put("code", "STK." + Contracts.EXCHANGE)
                    .put("label", "Stocks (" + Contracts.EXCHANGE + ")").put("types", types));
        }

        /**
         * "TS": the chart bars of the contract (JSON_PAYLOAD as history.HistoryData.apply reads it): "bars" bars of
         * "barSize" up to now, their prices from the contract's price at each bar (whole numbers scaled by 100).
         */
        private JSONObject bars(JSONObject request) throws JSONException {
            String size = request.optString("barSize", "1d");
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d*)\\s*(s|min|h|d|w|m|y)").matcher(size.toLowerCase(java.util.Locale.US));
            long unit = 86_400_000L;
            long n = 1;
            if (m.find()) {
                n = m.group(1).isEmpty() ? 1 : Long.parseLong(m.group(1));
                unit = java.util.Map.of("s", 1000L, "min", 60_000L, "h", 3_600_000L, "d", 86_400_000L, "w", 7 * 86_400_000L,
                        "m", 30 * 86_400_000L, "y", 365 * 86_400_000L).get(m.group(2));
            }
            return barsOf(conidOf(request.optString("conidex", "0")), n * unit, request.optInt("bars") > 0 ? Math.min(500, request.optInt("bars")) : 100);
        }

        static JSONObject barsOf(long conid, long length, int count) throws JSONException {
            org.json.JSONArray list = new org.json.JSONArray();
            long last = System.currentTimeMillis() / length * length;
            double close = price(conid, last / length - count);
            for (long t = last - (count - 1) * length; t <= last; t += length) {
                double open = close;
                close = price(conid, t / length);
                list.put(new JSONObject().put("t", t).put("o", Math.round(open * 100)).put("c", Math.round(close * 100))
                        .put("h", Math.round(Math.max(open, close) * 100) + 5).put("l", Math.round(Math.min(open, close) * 100) - 5)
                        .put("v", 1000 + (conid + t / length) % 500));
            }
            return new JSONObject().put("factor", 100).put("lotSize", 1).put("barLength", length).put("start", last - (count - 1) * length)
                    .put("done", true).put("bars", list);
        }

        /**
         * "ad": the account's details (ACCOUNT_DETAILS JSON, atws.impact.account.details.AccountDetailsModel): its
         * balances from the order book (the stand-in's starting cash less what the fills cost) and, on request, the
         * positions' values.
         */
        private static JSONObject accountDetails(OrderBook book, long tick) throws JSONException {
            double value = 0;
            double pnl = 0;
            org.json.JSONArray positions = new org.json.JSONArray();
            for (Map.Entry<String, double[]> p : book.positions().entrySet()) {
                double last = price(conidOf(p.getKey()), tick);
                value += p.getValue()[0] * last;
                pnl += p.getValue()[0] * (last - p.getValue()[1]);
                positions.put(entry(Contracts.symbolOf(conidOf(p.getKey())), p.getValue()[0] * last));
            }
            double cash = OrderBook.START_CASH - book.spent();
            org.json.JSONArray balances = new org.json.JSONArray().put(entry("Net Liquidation", cash + value)).put(entry("Cash", cash))
                    .put(entry("Market Value", value)).put(entry("Unrealized P&L", pnl));
            return new JSONObject().put("sections", new org.json.JSONArray()
                    .put(new JSONObject().put("title", "Balances").put("entries", balances).put("hidden", new org.json.JSONArray()))
                    .put(new JSONObject().put("title", "Positions").put("entries", new org.json.JSONArray()).put("hidden", positions)));
        }

        private static JSONObject entry(String name, double value) throws JSONException {
            return new JSONObject().put("name", name).put("value", String.format(java.util.Locale.US, "%,.2f USD", value))
                    .put("rawValue", fmt(value));
        }

        /**
         * "CL", close all positions (app.orders.cap.CloseAllPositionsSubscription), by REQUEST_TYPE: R = whether a cost
         * report is offered (there are positions to close), F = the cost report of the closing orders, P = the closing
         * orders are placed (market orders, each the opposite of a position). ORDER_KEY = the account.
         */
        private void closeAll(Message request, Message reply) throws IOException, JSONException {
            OrderBook book = backend.book(accountOf(user));
            String kind = request.get(FieldTags.REQUEST_TYPE);
            JSONObject report = new JSONObject().put("COST_REPORT", !book.positions().isEmpty());
            org.json.JSONArray orders = new org.json.JSONArray();
            for (Map.Entry<String, double[]> p : book.positions().entrySet()) {
                double qty = p.getValue()[0];
                if ("P".equals(kind)) {
                    book.place(null, null, p.getKey(), qty > 0 ? 'S' : 'B', "MARKET", Math.abs(qty), null, price(conidOf(p.getKey()), tick));
                } else {
                    orders.put(new JSONObject().put("conidEx", p.getKey()).put("side", qty > 0 ? "S" : "B").put("quantity", fmt(Math.abs(qty)))
                            .put("price", price(conidOf(p.getKey()), tick)).put("commission", 0));
                }
            }
            if ("F".equals(kind)) {
                report.put("eu_cost_report", new JSONObject().put("orders", orders).put("totalCosts", 0).put("currency", "USD"));
            }
            reply.add(FieldTags.ORDER_KEY, book.account).add(FieldTags.COST_REPORT, report);
            if ("P".equals(kind)) {
                pushOrders(book);
            }
        }

        /**
         * The init login message: the protocol header ("NS", AUTH = version 22, XYZ exchange, auth bytes in "XA", long
         * passwords allowed) under the login's request id, which carries every later step of the login.
         */
        private void startLogin(Message request) throws IOException {
            login = request;
            auth = new AuthExchange(backend.users, backend.devices, backend.issued);
            // the resume message of a reconnect (CODE_TYPE, SERVER_ID: control.ControlLoginHandler.onReconnect) logs in
            // with the soft token: the header's token mask asks for it (1, XYZSessionTokenType.SOFT_TOKEN)
            int mask = request.get(FieldTags.CODE_TYPE) != null ? 1 : 0;
            // the short hashes of its tokens (TOKEN_HASHES) tell whose login it resumes: a password about to expire goes
            // in the header's reconnect limit (1) and delay (the millis left)
            Long expiry = backend.passwordExpiry.get(String.valueOf(backend.userOfTokenHashes(request.get(FieldTags.TOKEN_HASHES))));
            String reconnect = expiry != null ? "1;" + Math.max(0, expiry - System.currentTimeMillis()) : "0;0";
            send(Message.reply("NS", login).add(FieldTags.AUTH, "22;1;1;" + auth.options() + ";" + mask + ";" + reconnect + ";1;" + PC + ";0"));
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
                send(Message.reply("A", login).add(FieldTags.MESSAGE_TEXT, auth.isChallenged() ? "Invalid security code." : "Invalid user name or password."));
                auth = null;
                return;
            }
            if (backend.competes(auth.getUser())) {
                // a competing session: the login's notice (HAS_NOTICE) instead of its reply; this session stays out
                send(Message.reply("A", login).add(FieldTags.HAS_NOTICE, 1)
                        .add(FieldTags.MESSAGE_TEXT, auth.getUser() + " is logged in on another device."));
                auth = null;
                return;
            }
            user = auth.getUser();
            sessionKey = auth.getSessionKey();
            backend.issued.put(user, sessionKey);
            sendFeatures();
            sessionId = Long.toHexString(System.nanoTime());
            String account = accountOf(user);
            send(secondAccount(Message.reply("A", login).add(FieldTags.LOGIN_SUCCEEDED, 1).add(FieldTags.USER_NAME, user)
                    .add(FieldTags.DISPLAY_NAME, user).add(FieldTags.ACCOUNTS, backend.twoAccountUsers.contains(user) ? account + "," + secondAccountOf(user) : account)
                    .add(FieldTags.SESSION_ID, sessionId).add(FieldTags.SERVER_VERSION, "stand-in")
                    .add(FieldTags.USER_TYPE, 0).add(FieldTags.HEARTBEAT_INTERVAL, 30).add(FieldTags.MAX_SUBSCRIPTIONS, 100)
                    .add(FieldTags.PERMISSIONS, 0).add(FieldTags.SESSION_TIMEOUT, 3600).add(FieldTags.BASE_CURRENCY, "USD")
                    .add(FieldTags.SETTINGS, backend.features.getOrDefault(user, java.util.Set.of()).contains("STUDY_CONFIG") ? Studies.SETTINGS : null)
                    .add(FieldTags.SNAPSHOT_TIMEOUT, 60).add(FieldTags.HEARTBEAT_TIMEOUT, 90).add(FieldTags.REFRESH_TIMEOUT, 60)
                    .add(FieldTags.LOGIN_TIMESTAMP, System.currentTimeMillis()).add(FieldTags.RESTRICTIONS, backend.cloudUsers.contains(user) ? 4 : 0)
                    // the account list as well (login.LoginResponseHandler builds the session's accounts from this reply,
                    // and the login selects their default one)
                    .add(FieldTags.ACCOUNT_ID, account).add(FieldTags.ACCOUNT_ALIAS, account)
                    .add(FieldTags.IS_DEFAULT_ACCOUNT, 1).add(FieldTags.STATUS, 0)));
            send(secondAccount(Message.reply("al", login).add(FieldTags.ACCOUNT_ID, account).add(FieldTags.ACCOUNT_ALIAS, account)
                    .add(FieldTags.IS_DEFAULT_ACCOUNT, 1).add(FieldTags.STATUS, 0)));
            auth = null;
        }

        /**
         * The features that the backend allows the logged-in user (ALLOWED_FEATURES, control.AllowedFeaturesHandler), sent
         * on their own before the login reply, so that the login's setup finds them; none for a user started without any
         * (the app then keeps the defaults of its feature checks).
         */
        private void sendFeatures() throws IOException {
            if (!backend.features.containsKey(user)) {
                return;
            }
            send(new Message().add(TYPE, "AF").add(FieldTags.ALLOWED_FEATURES, backend.allowedFeatures(user)));
        }

        /**
         * What the login's setup asks of the account after login. "al" (account.AllocationDataRequestManager): the
         * allocations of REQUEST_TYPE, groups from ACCOUNT_ID; the stand-in's user has one plain account, so there are no
         * groups or models and no accounts under it. "pi" (login.PermissionInfoRequest): PERMISSION_AGREED, which the
         * stand-in's users have.
         */
        private void accountInfo(String type, Message request) throws IOException {
            Message reply = Message.reply(type, request);
            send("pi".equals(type) ? reply.add(FieldTags.PERMISSION_AGREED, 1) : reply.add(FieldTags.REQUEST_TYPE, request.get(FieldTags.REQUEST_TYPE)));
        }

        /** "WD": the web-driven request of REQUEST_TYPE; "clm" gets the web app descriptor files (Columns). */
        private void webDriven(Message request) throws IOException {
            String kind = request.get(FieldTags.REQUEST_TYPE);
            if (!"clm".equals(kind)) {
                send(Message.reply("WD", request).add(FieldTags.ERROR_TEXT, "not served by the backend stand-in: WD " + kind));
                return;
            }
            try {
                String payload = request.get(FieldTags.JSON_PAYLOAD);
                JSONObject json = Columns.reply(new JSONObject(payload == null ? "{}" : payload), backend.web());
                send(Message.reply("WD", request).add(FieldTags.JSON_PAYLOAD, json));
            } catch (JSONException e) {
                send(Message.reply("WD", request).add(FieldTags.ERROR_TEXT, "bad payload: " + e.getMessage()));
            }
        }

        /**
         * "B": the links of each PARTITION asked for (app.links.LinksRequestCommand reads PARTITION, LABEL, TEXT, URL in
         * step): a page of the web pages stand-in each; "rest_api" is the base of its REST services.
         */
        private void links(Message request) throws IOException {
            Message reply = Message.reply("B", request);
            for (String partition : request.getAll(FieldTags.PARTITION.getTag())) {
                reply.add(FieldTags.PARTITION, partition).add(FieldTags.LABEL, partition).add(FieldTags.TEXT, partition)
                        .add(FieldTags.URL, "http://" + backend.web() + ("rest_api".equals(partition) ? "/" : "/page/" + partition));
            }
            send(reply);
        }

        /**
         * "SSO": the single-sign-on parameters of the SERVICE asked for (ssoserver.RestWebAppSsoParamsMgr): USER_ID = the
         * logged-in user, AUTH_DATA = the session's token for that service (made on first request), SESSION_ID, URL = the
         * web pages stand-in.
         */
        private void sso(Message request) throws IOException {
            String service = request.get(FieldTags.SERVICE);
            String token = ssoTokens.computeIfAbsent(String.valueOf(service), s -> java.util.UUID.randomUUID().toString().replace("-", ""));
            send(Message.reply("SSO", request).add(FieldTags.USER_ID, user).add(FieldTags.AUTH_DATA, token)
                    .add(FieldTags.SESSION_ID, sessionId).add(FieldTags.URL, "http://" + backend.web() + "/sso/" + service));
        }

        /**
         * The order book's requests. "d" places or changes an order (ORDER_ID of a working order = a change, SIZE 0 = a
         * cancel; CONIDEX, SIDE B|S, SIZE, TYPE = LIMIT|MARKET|... (a market order ignores LIMIT_PRICE), LIMIT_PRICE,
         * LOCAL_ORDER_ID): the reply is the order's state.
         * "OS" subscribes the orders (ORDER_ID, CONIDEX filters), "TR" the trades (JSON_PAYLOAD {"trades", "full"}), "RC"
         * the counters (COUNTER_NAME/COUNTER_VALUE: o working orders, i fills, t trades); each gets its data now and again
         * whenever an order changes, until "CX" ends it. "PI" gives the position text of CONIDEX, "TD" the trade of
         * EXEC_ID with the actions its details may offer (OrderBook.details), "OR" the order rules of CONIDEX (order types LIMIT, MARKET, STOP, STOP_LIMIT and TRAILING_STOP, codes of orders.OrderTypeToken; the
         * price now as the limit price; the OCA sec types), "OP" the preview of an order, "m" the status of ORDER_ID (REQUEST_MODE S watches it), "s" cancels the order of
         * CONID (-1: all working orders). "P" subscribes the portfolio: its open positions, again whenever an order changes.
         */
        /**
         * The order rules' JSON (PRICE_INCREMENT_RULES, orders.OrderPresets): no presets ("DV", "D"), and the sec
         * types that a one-cancels-all group may hold ("rule", atws.activity.orders.oca.OneCancelsAnotherRules).
         */
        static final String OCA_RULES = "{\"DV\":{},\"D\":{},\"rule\":{\"secTypes\":[\"STK\",\"OPT\",\"FUT\",\"FOP\"]}}";

        /**
         * The orders that a one-cancels-another group's parent carries (CHILD_ORDERS; orders.Order.writeTo: each
         * child's fields after the parent's, each beginning with its CONIDEX; MEMO the group's type): each is placed
         * as a new order in the parent's group (OrderBook.join).
         */
        private void placeChildren(OrderBook book, Message request, OrderBook.Order parent) {
            if (request.get(FieldTags.CHILD_ORDERS) == null) {
                return;
            }
            List<Message> children = new ArrayList<>();
            int orders = 0;
            for (int i = 0; i < request.tags.size(); i++) {
                int tag = request.tags.get(i)[0];
                if (tag == FieldTags.CONIDEX.getTag() && ++orders > 1) {
                    children.add(new Message());
                }
                if (orders > 1) {
                    children.get(children.size() - 1).add(tag, request.values.get(i));
                }
            }
            for (Message child : children) {
                if (child.get(FieldTags.SIZE) != null && child.get(FieldTags.SIDE) != null) {
                    book.join(parent, place(book, child, null), request.get(FieldTags.MEMO));
                }
            }
        }

        /**
         * The orders attached to the parent (orders.Order.writeTo: its sub-orders after its own fields, each from its
         * CONIDEX; ExitStrategySubscription's profit taker and stop loss): each is placed as a new order, and together
         * they form a group in which a fill of one cancels the others (OrderBook.join, type "1"). A parent null (sent as
         * ACTIVE_ORDER alone, the exit of a position) has no fields of its own. Gives the first one placed, or null.
         */
        private OrderBook.Order placeAttached(OrderBook book, Message request, OrderBook.Order parent) {
            if (request.get(FieldTags.CHILD_ORDERS) != null) {
                return null;
            }
            List<Message> orders = new ArrayList<>();
            for (int i = 0; i < request.tags.size(); i++) {
                if (request.tags.get(i)[0] == FieldTags.CONIDEX.getTag()) {
                    orders.add(new Message());
                }
                if (!orders.isEmpty()) {
                    orders.get(orders.size() - 1).add(request.tags.get(i)[0], request.values.get(i));
                }
            }
            OrderBook.Order first = null;
            for (Message attached : orders.subList(parent == null || orders.isEmpty() ? 0 : 1, orders.size())) {
                if (attached.get(FieldTags.SIZE) != null && attached.get(FieldTags.SIDE) != null) {
                    boolean cancelled = first != null && first.filled > 0;
                    Message fields = new Message();
                    for (int i = 0; i < attached.tags.size(); i++) {
                        // where the group's first filled as it was placed, the others are placed cancelled (size 0)
                        int tag = attached.tags.get(i)[0];
                        fields.add(tag, cancelled && tag == FieldTags.SIZE.getTag() ? "0" : attached.values.get(i));
                    }
                    OrderBook.Order o = place(book, fields, null);
                    o.size = Double.parseDouble(attached.get(FieldTags.SIZE));
                    if (first == null) {
                        first = o;
                    } else {
                        book.join(first, o, "1");
                    }
                }
            }
            return first;
        }

        /**
         * Places the order of the fields (CONIDEX, SIDE, SIZE, TYPE, LIMIT_PRICE, LOCAL_ORDER_ID) at the contract's price
         * now; for a known order, a change of it (its contract and side stay, an unset size too).
         */
        private OrderBook.Order place(OrderBook book, Message fields, OrderBook.Order known) {
            String size = fields.get(FieldTags.SIZE);
            String orderType = fields.get(FieldTags.TYPE);
            String limit = OrderBook.isMarket(orderType) ? null : fields.get(FieldTags.LIMIT_PRICE);
            String contract = known != null ? known.conidEx : fields.get(FieldTags.CONIDEX);
            backend.contracts.asked(contract);
            OrderBook.Order o = book.place(known == null ? null : known.id, fields.get(FieldTags.LOCAL_ORDER_ID), contract,
                    known != null ? known.side : fields.get(FieldTags.SIDE).charAt(0), orderType,
                    size == null ? known.size : Double.parseDouble(size),
                    limit == null || limit.isEmpty() ? null : Double.valueOf(limit), price(conidOf(contract), tick));
            // a stop type's STOP_PRICE, a trailing one's TRAILING_AMOUNT (TRAILING_AMOUNT_UNIT "%": percent of the price)
            String stop = OrderBook.isStop(o.type) ? fields.get(FieldTags.STOP_PRICE) : null;
            String trail = o.type.startsWith("TRAIL") ? fields.get(FieldTags.TRAILING_AMOUNT) : null;
            return book.stop(o, stop == null || stop.isEmpty() ? null : Double.valueOf(stop),
                    trail == null || trail.isEmpty() ? null : Double.valueOf(trail),
                    "%".equals(fields.get(FieldTags.TRAILING_AMOUNT_UNIT)), price(conidOf(contract), tick));
        }

        private void orders(String type, Message request) throws IOException {
            OrderBook book = bookOf(request);
            if ("d".equals(type)) {
                String conidEx = request.get(FieldTags.CONIDEX);
                String size = request.get(FieldTags.SIZE);
                String side = request.get(FieldTags.SIDE);
                String orderId = request.get(FieldTags.ORDER_ID);
                OrderBook.Order known = orderId == null || !orderId.matches("\\d+") ? null : book.find(Long.parseLong(orderId));
                if (known == null && (conidEx == null || size == null || side == null)) {
                    send(Message.reply("d", request).add(FieldTags.ERROR_TEXT, "an order needs CONIDEX, SIDE and SIZE"));
                    return;
                }
                if (request.get(FieldTags.ACTIVE_ORDER) != null) {
                    // the exit orders of a position: the parent is only the flag, its attached orders follow
                    OrderBook.Order exit = placeAttached(book, request, null);
                    send(exit != null ? orderFields(Message.reply("d", request), exit, book.account)
                            : Message.reply("d", request).add(FieldTags.ERROR_TEXT, "no exit orders"));
                    pushOrders(book);
                    return;
                }
                OrderBook.Order o = place(book, request, known);
                placeChildren(book, request, o);
                placeAttached(book, request, o);
                send(orderFields(Message.reply("d", request), o, book.account));
                pushOrders(book);
            } else if ("s".equals(type)) {
                // a cancel (orders.OrderSubscriptionMessage): CONID the order's id, -1 every working order of the account
                String id = request.get(FieldTags.CONID);
                boolean cancelled = false;
                for (OrderBook.Order o : book.orders()) {
                    if ("-1".equals(id) || String.valueOf(o.id).equals(id)) {
                        cancelled |= book.cancel(o);
                    }
                }
                Message reply = Message.reply("s", request).add(FieldTags.ID, id).add(FieldTags.CONID, id);
                send(cancelled ? reply : reply.add(FieldTags.FAILURE, "no working order " + id));
                pushOrders(book);
            } else if ("TD".equals(type)) {
                String execId = request.get(FieldTags.EXEC_ID);
                JSONObject t = book.details(execId);
                send(t != null ? Message.reply("TD", request).add(FieldTags.JSON_PAYLOAD, t)
                        : Message.reply("TD", request).add(FieldTags.ERROR_TEXT, "no execution " + execId));
            } else if ("OR".equals(type)) {
                // the order rules of the contract (orders.OrderRulesResponse.parse): what the stand-in accepts ("d")
                String conidEx = request.get(FieldTags.CONIDEX);
                if (conidEx == null) {
                    send(Message.reply("OR", request).add(FieldTags.ERROR_TEXT, "no CONIDEX"));
                    return;
                }
                double[] pos = book.position(conidEx);
                send(Message.reply("OR", request).add(FieldTags.CONIDEX, conidEx)
                        .add(FieldTags.LIMIT_PRICE, fmt(price(conidOf(conidEx), tick)))
                        .add(FieldTags.ORDER_SIZE, pos == null ? 100 : fmt(Math.abs(pos[0]))).add(FieldTags.MIN_SIZE, 1)
                        .add(FieldTags.SIZE_INCREMENT, 1).add(FieldTags.PRICE_SCALE, 2)
                        .add(FieldTags.ORDER_TYPES, "LIMIT;MARKET;STOP;STOP_LIMIT;TRAILING_STOP").add(FieldTags.TIFS, "DAY;GTC")
                        .add(FieldTags.EXCHANGE, conidEx.contains("@") ? conidEx.substring(conidEx.indexOf('@') + 1) : "SMART")
                        .add(FieldTags.ORDER_ACCOUNTS, book.account)
                        .add(FieldTags.STRICT, 0).add(FieldTags.CURRENCY, "USD")
                        .add(FieldTags.INCREMENT_VALUES, "0").add(FieldTags.INCREMENT_LABELS, "0.01")
                        .add(FieldTags.PRICE_INCREMENT_RULES, OCA_RULES));
            } else if ("OP".equals(type)) {
                // the preview of an order (app.flags.OrderPreviewModel.OrderPreviewInfo reads JSON_DATA): what the
                // order would cost at its limit, else at the price now; one that "d" would refuse is not a success
                String conidEx = request.get(FieldTags.CONIDEX);
                String size = request.get(FieldTags.SIZE);
                String side = request.get(FieldTags.SIDE);
                JSONObject preview = new JSONObject();
                try {
                    if (conidEx == null || side == null || size == null || !size.matches("\\d+(\\.\\d+)?")
                            || Double.parseDouble(size) <= 0) {
                        preview.put("success", false).put("error", "an order needs CONIDEX, SIDE and SIZE");
                    } else {
                        String limit = OrderBook.isMarket(request.get(FieldTags.TYPE)) ? null : request.get(FieldTags.LIMIT_PRICE);
                        if (limit == null || limit.isEmpty()) {
                            limit = request.get(FieldTags.STOP_PRICE);
                        }
                        double at = limit == null || limit.isEmpty() ? price(conidOf(conidEx), tick) : Double.parseDouble(limit);
                        preview.put("success", true).put("cost", fmt(Double.parseDouble(size) * at) + " USD");
                        previewFigures(preview, book, side.charAt(0), Double.parseDouble(size), at, price(conidOf(conidEx), tick));
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                send(Message.reply("OP", request).add(FieldTags.JSON_DATA, preview));
            } else if ("SW".equals(type)) {
                // the companies the account holds, which the swap holdings screen offers (stocks only)
                org.json.JSONArray contracts = new org.json.JSONArray();
                for (String conidEx : book.positions().keySet()) {
                    contracts.put(Contracts.item(conidEx));
                }
                send(Message.reply("SW", request).add(FieldTags.JSON_PAYLOAD, "{\"contracts\":" + contracts + "}"));
            } else if ("PI".equals(type)) {
                String conidEx = request.get(FieldTags.CONIDEX);
                double[] pos = conidEx == null ? null : book.position(conidEx);
                send(Message.reply("PI", request).add(FieldTags.POSITION_TEXT, pos == null ? "0" : fmt(pos[0]) + " @ " + fmt(pos[1]))
                        .add(FieldTags.ORDER_COMMISSIONS, "0.00 USD").add(FieldTags.ACCOUNT_CODE, book.account));
            } else if (endsSubscription(request)) {
                send(Message.reply(type, request));
            } else {
                if (request.get(REQUEST_ID) != null) {
                    subscriptions.put(request.get(REQUEST_ID), request);
                }
                send(update(book, request, true));
            }
        }

        /**
         * The preview's figures (app.flags.OrderPreviewModel.OrderPreviewInfo): its primary line the commission (half a
         * cent a share, at least 1 USD, at most 1% of the order's value), its secondary line the initial margin (half the
         * value); the rules' warnings ("warnings"): a buy that costs more than the account's cash, a price more than 10%
         * from the price now. The first warning is the secondary line's second row, which the preview shows in place of
         * the margin's label.
         */
        private static void previewFigures(JSONObject preview, OrderBook book, char side, double size, double at, double now)
                throws JSONException {
            double value = size * at;
            double commission = Math.max(1, Math.min(0.005 * size, value / 100));
            org.json.JSONArray warnings = new org.json.JSONArray();
            if (side == 'B' && value + commission > OrderBook.START_CASH - book.spent()) {
                warnings.put(new JSONObject().put("message", "The order costs more than the account's cash"));
            }
            if (Math.abs(at - now) > now / 10) {
                warnings.put(new JSONObject().put("message", "The order's price is " + Math.round(Math.abs(at - now) / now * 100)
                        + "% from the price now"));
            }
            org.json.JSONArray marginRows = new org.json.JSONArray().put(new JSONObject().put("text", "Initial margin"));
            if (warnings.length() > 0) {
                marginRows.put(new JSONObject().put("text", warnings.getJSONObject(0).getString("message")));
            }
            preview.put("primary", new JSONObject().put("rows", new org.json.JSONArray().put(new JSONObject().put("text", "Commission")))
                    .put("values", new org.json.JSONArray().put(new JSONObject().put("value", String.format(java.util.Locale.ROOT, "%.2f USD", commission)))))
                    .put("secondary", new JSONObject().put("rows", marginRows)
                            .put("values", new org.json.JSONArray().put(new JSONObject().put("value", String.format(java.util.Locale.ROOT, "%.2f USD", value / 2)))))
                    .put("warnings", warnings);
        }

        /**
         * A request that only ends the one before it (sent after its "CX"): "OS" without an ACCOUNT (the empty account of
         * orders.JaltaVioSubscription.unsubscribeJaltaVio), "TR" with the flag U (MarketDataFlags.UNSUBSCRIBE).
         */
        private static boolean endsSubscription(Message request) {
            if ("OS".equals(request.type())) {
                String account = request.get(FieldTags.ACCOUNT);
                return account == null || account.isEmpty();
            }
            try {
                String payload = request.get(FieldTags.JSON_PAYLOAD);
                return "TR".equals(request.type()) && payload != null
                        && java.util.Arrays.asList(new JSONObject(payload).optString("flags").split("\\W")).contains("U");
            } catch (JSONException e) {
                return false;
            }
        }

        /** Sends each running subscription its new data. */
        private void pushOrders(OrderBook book) throws IOException {
            for (Message s : subscriptions.values()) {
                if (bookOf(s) == book) {
                    send(update(book, s, false));
                }
            }
        }

        /** The data of a subscription: its orders, its trades (all of them when full) or the counters. */
        private Message update(OrderBook book, Message s, boolean full) {
            Message m = Message.reply(s.type(), s);
            if ("RC".equals(s.type())) {
                int trades = book.trades().size();
                return m.add(FieldTags.COUNTER_NAME, "o").add(FieldTags.COUNTER_VALUE, book.working())
                        .add(FieldTags.COUNTER_NAME, "i").add(FieldTags.COUNTER_VALUE, trades)
                        .add(FieldTags.COUNTER_NAME, "t").add(FieldTags.COUNTER_VALUE, trades)
                        .add(FieldTags.COUNTER_NAME, "a").add(FieldTags.COUNTER_VALUE, backend.alerts(book.account).size())
                        .add(FieldTags.COUNTER_NAME, "e").add(FieldTags.COUNTER_VALUE, 1);
            }
            if ("P".equals(s.type())) {
                // the portfolio: one group per open position, from CONID (portfolio.FixPortfolioParser), valued at the
                // contract's price now
                for (Map.Entry<String, double[]> p : book.positions().entrySet()) {
                    if (!chains.exercisable(s.get(FieldTags.FLAG), conidOf(p.getKey()))) {
                        continue;
                    }
                    double qty = p.getValue()[0];
                    double avg = p.getValue()[1];
                    double last = price(conidOf(p.getKey()), tick);
                    m.add(FieldTags.CONID, conidOf(p.getKey())).add(FieldTags.CONIDEX, p.getKey())
                            .add(FieldTags.ACCOUNT, book.account).add(FieldTags.SYMBOL, Contracts.symbolOf(conidOf(p.getKey())))
                            .add(FieldTags.DISPLAY_NAME, Contracts.symbolOf(conidOf(p.getKey()))).add(FieldTags.LAST_PRICE, fmt(last))
                            .add(FieldTags.POSITION, fmt(qty)).add(FieldTags.AVG_PRICE, fmt(avg))
                            .add(FieldTags.MARKET_VALUE, fmt(qty * last)).add(FieldTags.UNREALIZED_PNL, fmt(qty * (last - avg)))
                            .add(FieldTags.DAILY_PNL, fmt(qty * (last - avg)));
                    chains.optionFields(m, conidOf(p.getKey()));
                }
                return m;
            }
            if ("TR".equals(s.type())) {
                org.json.JSONArray list = new org.json.JSONArray();
                for (JSONObject t : book.trades()) {
                    list.put(t);
                }
                return m.add(FieldTags.JSON_PAYLOAD, "{\"trades\":" + list + ",\"full\":true}");
            }
            String conidEx = s.get(FieldTags.CONIDEX);
            String orderId = s.get(FieldTags.ORDER_ID);
            if ("m".equals(s.type())) {
                // the status of one order (orders.OrderStatusMessage): its fields, the CONTENT its status, REQUEST_MODE C
                // once it is cancelled
                OrderBook.Order o = orderId == null || !orderId.matches("\\d+") ? null : book.find(Long.parseLong(orderId));
                return o == null ? m.add(FieldTags.ERROR_TEXT, "no order " + orderId) : orderFields(m, o, book.account)
                        .add(FieldTags.REQUEST_MODE, "Cancelled".equals(o.status) ? "C" : s.get(FieldTags.REQUEST_MODE))
                        .add(FieldTags.CONTENT, o.status).add(FieldTags.ORD_STATUS, o.status);
            }
            for (OrderBook.Order o : book.orders()) {
                if ((conidEx == null || conidEx.equals(o.conidEx)) && (orderId == null || orderId.equals(String.valueOf(o.id)))) {
                    orderFields(m, o, book.account);
                }
            }
            return m;
        }

        /**
         * One order's fields. An "OS" reply repeats them, one group per order, and the app lines the values of each tag up
         * by their index (orders.TableRowDecoration.parseOrders), so every order carries every tag (empty when unset).
         * The order's contract shows by its SYMBOL (Contracts.symbolOf).
         */
        private static Message orderFields(Message m, OrderBook.Order o, String account) {
            // DERIVED_KEY and ID: the key of the app's order record (orders.OrderRecord3, utils.BaseDataRecord); NUMERIC_KEY
            // its order id and CONID_EXCHANGE its contract, which the orders list's rows and the order status screen read
            return m.add(FieldTags.ORDER_ID, o.id).add(FieldTags.DERIVED_KEY, o.id).add(FieldTags.ID, o.id)
                    .add(FieldTags.NUMERIC_KEY, o.id).add(FieldTags.LOCAL_ORDER_ID, o.localId == null ? "" : o.localId)
                    .add(FieldTags.CONIDEX, o.conidEx).add(FieldTags.CONID_EXCHANGE, o.conidEx).add(FieldTags.SIDE, o.side)
                    .add(FieldTags.SYMBOL, Contracts.symbolOf(o.conid())).add(FieldTags.SEC_TYPE, "STK")
                    .add(FieldTags.SIZE, fmt(o.size)).add(FieldTags.SIZE_NUMBER, fmt(o.size))
                    .add(FieldTags.ORDER_TYPE, o.type).add(FieldTags.LIMIT_PRICE, o.limit == null ? "" : fmt(o.limit))
                    .add(FieldTags.ORDER_STATUS, o.status).add(FieldTags.CUM_FILL, fmt(o.filled))
                    .add(FieldTags.AVG_PRICE, o.filled > 0 ? fmt(o.avgPrice) : "").add(FieldTags.ORDER_TIME, o.time)
                    .add(FieldTags.ACCOUNT, account);
        }

        static String fmt(double v) {
            return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(Math.round(v * 10000) / 10000.0);
        }

        /** The one account of a user: "U" and seven digits taken from the user name. */
        static String accountOf(String user) {
            return String.format("U%07d", Math.abs(user.hashCode() % 10_000_000));
        }

        /** The second account of a user started with two accounts: the first's number + 1. */
        static String secondAccountOf(String user) {
            return String.format("U%07d", Math.abs(user.hashCode() % 10_000_000) + 1);
        }

        /**
         * The order book of the account that a request names (ACCOUNT, else ACCOUNT_CODE) when that is the second account
         * of a user started with two; else the user's first account's.
         */
        private OrderBook bookOf(Message request) {
            String named = request.get(FieldTags.ACCOUNT);
            if (named == null || named.isEmpty()) {
                named = request.get(FieldTags.ACCOUNT_CODE);
            }
            boolean second = backend.twoAccountUsers.contains(user) && secondAccountOf(user).equals(named);
            return backend.book(second ? named : accountOf(user));
        }

        /** The account list of a reply with the user's second account's group after the first, for a user started with two. */
        private Message secondAccount(Message reply) {
            if (backend.twoAccountUsers.contains(user)) {
                String second = secondAccountOf(user);
                reply.add(FieldTags.ACCOUNT_ID, second).add(FieldTags.ACCOUNT_ALIAS, second)
                        .add(FieldTags.IS_DEFAULT_ACCOUNT, 0).add(FieldTags.STATUS, 0);
            }
            return reply;
        }

        /** "v": S adds the record (SERVER_ID, CONIDEX) and sends its data at once, U drops it. */
        private void subscribe(Message request) throws IOException {
            String serverId = request.get(FieldTags.SERVER_ID);
            String conidEx = request.get(FieldTags.CONIDEX);
            if (serverId == null) {
                return;
            }
            if ("U".equals(request.get(FieldTags.SUBSCRIPTION_MODE)) || conidEx == null || conidEx.isEmpty()) {
                records.remove(serverId);
                return;
            }
            long conid = conidOf(conidEx);
            records.put(serverId, conid);
            backend.contracts.asked(conidEx);
            send(Contracts.describe(withPosition(quote(serverId, conid, tick++), conid), conid));
        }

        /** Sends each subscribed record's data once more (the backend's market data stream). */
        void tick() {
            long now = tick++;
            try {
                if (user != null) {
                    OrderBook book = backend.book(accountOf(user));
                    // the working orders of each of the user's accounts fill at the price ticks
                    for (OrderBook each : backend.twoAccountUsers.contains(user)
                            ? List.of(book, backend.book(secondAccountOf(user))) : List.of(book)) {
                        boolean filled = false;
                        for (OrderBook.Order o : each.orders()) {
                            filled |= o.isWorking() && each.onPrice(o.conid(), price(o.conid(), now));
                        }
                        if (filled) {
                            pushOrders(each);
                        }
                    }
                    List<String> fired = backend.alerts(accountOf(user)).onTick(now);
                    for (String name : fired) {
                        backend.notifications(user).alertFired(name);
                    }
                    if (!fired.isEmpty()) {
                        pushAlerts();
                    }
                    pushNotifications(book);
                }
                if (pushUser != null) {
                    pushToDevice();
                }
                for (Map.Entry<String, Long> e : records.entrySet()) {
                    send(withPosition(quote(e.getKey(), e.getValue(), now), e.getValue()));
                }
                for (Message b : bookTraders.values()) {
                    send(bookLevels(b, now));
                }
            } catch (IOException | JSONException e) {
                close();
            }
        }

        /** The user whose device registered on this connection for push (the push channel), and the notifications it had. */
        private volatile String pushUser;
        private final java.util.Set<String> pushed = ConcurrentHashMap.newKeySet();

        /**
         * "PR": a device registers its push channel with the SST token that the backend gave it: "PA", then "PF" with the
         * farm it registered with; an unknown token is refused ("PE"). From then on each new notification of the user (a
         * fill, a fired alert) goes to the device as "PM".
         */
        private void registerPush(Message request) throws IOException {
            String owner = backend.sstTokens.get(String.valueOf(request.get(FieldTags.TOKEN_INFO)));
            if (owner == null) {
                send(new Message().add(TYPE, "PE").add(FieldTags.ERROR_CODE, 401).add(FieldTags.ERROR_TEXT, "unknown SST token"));
                return;
            }
            try {
                for (JSONObject n : backend.notifications(owner).all(backend.book(accountOf(owner)))) {
                    pushed.add(n.getString("id"));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            pushUser = owner;
            send(new Message().add(TYPE, "PA"));
            send(new Message().add(TYPE, "PF").add(FieldTags.FARM_ID, request.get(FieldTags.FARM_ID)));
        }

        /** Sends the registered device the user's notifications that it hasn't had: PM {title, message, ibllc {id, code}}. */
        private void pushToDevice() throws IOException, JSONException {
            for (JSONObject n : backend.notifications(pushUser).all(backend.book(accountOf(pushUser)))) {
                if (pushed.add(n.getString("id"))) {
                    send(new Message().add(TYPE, "PM").add(FieldTags.JSON_PAYLOAD, new JSONObject().put("title", n.getString("title"))
                            .put("message", n.getString("text")).put("ibllc", new JSONObject().put("id", n.getString("id")).put("code", n.getString("code")))));
                }
            }
        }

        /** Sends the FYI subscriptions the notifications that they haven't had ({"items", "logIds"}). */
        private void pushNotifications(OrderBook book) throws IOException, JSONException {
            if (fyiSubscriptions.isEmpty()) {
                return;
            }
            org.json.JSONArray items = new org.json.JSONArray();
            org.json.JSONArray ids = new org.json.JSONArray();
            for (JSONObject n : backend.notifications(user).all(book)) {
                if (fyiSent.add(n.getString("id"))) {
                    items.put(n);
                    ids.put(n.getString("id"));
                }
            }
            for (Message s : items.length() == 0 ? java.util.List.<Message>of() : fyiSubscriptions.values()) {
                send(Message.reply("FY", s).add(FieldTags.JSON_PAYLOAD, new JSONObject().put("items", items).put("logIds", ids)));
            }
        }

        /**
         * The record's data with the account's open position in the contract (POSITION, AVG_PRICE, and UNREALIZED_PNL
         * valued at the quote's last price), where it holds one; MARKET_VALUE and DAILY_PNL too, the portfolio's columns:
         * the stand-in keeps no earlier days, so a position's P&L of the day is its P&L since its fills.
         */
        private Message withPosition(Message quote, long conid) {
            for (Map.Entry<String, double[]> p : user == null ? Map.<String, double[]>of().entrySet() : backend.book(accountOf(user)).positions().entrySet()) {
                if (conidOf(p.getKey()) == conid) {
                    double qty = p.getValue()[0];
                    double last = Double.parseDouble(quote.get(FieldTags.LAST_PRICE));
                    quote.add(FieldTags.POSITION, fmt(qty)).add(FieldTags.AVG_PRICE, fmt(p.getValue()[1]))
                            .add(FieldTags.UNREALIZED_PNL, fmt(qty * (last - p.getValue()[1])));
                    quote.add(FieldTags.MARKET_VALUE, fmt(qty * last)).add(FieldTags.DAILY_PNL, fmt(qty * (last - p.getValue()[1])));
                }
            }
            return quote;
        }

        /** The record's data: prices derived from the contract id, moving a little with each tick; the contract is tradable. */
        static Message quote(String serverId, long conid, long tick) {
            double base = basePrice(conid);
            double last = price(conid, tick);
            return new Message().add(TYPE, "v").add(FieldTags.SERVER_ID, serverId).add(FieldTags.CONID, conid)
                    .add(FieldTags.LAST_PRICE, last)
                    .add(FieldTags.BID_PRICE, Math.round((last - 0.01) * 100) / 100.0)
                    .add(FieldTags.ASK_PRICE, Math.round((last + 0.01) * 100) / 100.0)
                    .add(FieldTags.CLOSE_PRICE, base)
                    .add(FieldTags.CHANGE, Math.round((last - base) * 100) / 100.0)
                    .add(FieldTags.TRADING_ALLOWED, "true") // the order book takes orders in every contract it quotes
                    .add(FieldTags.IMPACT_ELIGIBLE, "true") // so the impact build trades it too
                    .add(FieldTags.MARKET_DATA_AVAILABILITY, "RB"); // real time (R), one bundled stream of its own prices and book (B)
        }
    }
}
