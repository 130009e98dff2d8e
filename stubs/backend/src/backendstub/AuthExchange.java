// Stand-in for the broker backend: the server side of the login's password exchange (XYZ class 777, SRP-6 with
// k = 3 over the RFC 5054 1024-bit group, g = 2, SHA-1), as stubs/backend/WIRE.md "Login exchange" describes: the result
// (id 6, PASSED or FAILED) ends a password-only login. One instance per login; users are "name" -> "password".
package backendstub;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AuthExchange {
    static final BigInteger N = new BigInteger(
            "EEAF0AB9ADB38DD69C33F80AFA8FC5E86072618775FF3C0B9EA2314C9C256576D674DF7496EA81D3383B4813D692C6E0"
            + "E0D5D8E250B98BE48E495C1D6089DAD15DC7D7B46154D6B6CE8EF4AD69B15D4982559B297BCF1885C529F566660E57EC"
            + "68EDBC3C05726CC02FD4CBF4976EAA9AFD5138FE8376435B9FC61D2FC0EB06E3", 16);
    static final BigInteger G = BigInteger.valueOf(2);
    /** XYZ fields after the alternate login name, in wire order. */
    static final String[] XYZ_FIELDS = {"sessionId", "clientSecret", "challenge", "serverSecret", "response", "serverRandom",
            "clientProof", "clientIdentity", "authResult"};

    private final Map<String, String> users;
    /** The security device (its serial) of each user who logs in with a second factor. */
    private final Map<String, String> devices;
    private final SecureRandom random = new SecureRandom();
    /** The second factor's challenge sent (SWCR 775 id 2), null before. */
    private String challenge;
    private String user;
    private BigInteger salt, b, bPub, aPub;
    private boolean finished;
    private boolean passed;
    /** The session key K both sides derive (the client's soft token); null until the proof passed. */
    private BigInteger sessionKey;
    /** The session key of each user's last passed login: the soft token that the backend issued. */
    private final Map<String, BigInteger> issued;
    /** The challenge of a stored token login (ST 772 id 2), null before. */
    private BigInteger tokenChallenge;

    public AuthExchange(Map<String, String> users) {
        this(users, Map.of());
    }

    public AuthExchange(Map<String, String> users, Map<String, String> devices) {
        this(users, devices, Map.of());
    }

    public AuthExchange(Map<String, String> users, Map<String, String> devices, Map<String, BigInteger> issued) {
        this.users = users;
        this.devices = devices;
        this.issued = issued;
    }

    /** The option bits of the protocol header: 32 (a second factor may follow the password) where a user has a device. */
    public long options() {
        return devices.isEmpty() ? 0 : 32;
    }

    /**
     * The security device's answer to a challenge (what its owner types in): the first 8 hex digits of
     * SHA-1(serial ":" challenge), read as a number, modulo 10^6, as 6 decimal digits.
     */
    public static String response(String serial, String challenge) {
        String hex = new BigInteger(1, sha1(bytes(serial + ":" + challenge))).toString(16);
        return String.format("%06d", Long.parseLong(("00000000" + hex).substring(hex.length(), hex.length() + 8), 16) % 1_000_000);
    }

    /** One auth message in (without the "#%#%"+length frame): the answers to send, each without frame. */
    public List<byte[]> onMessage(byte[] message) {
        ByteBuffer in = ByteBuffer.wrap(message);
        in.getInt();
        int classId = in.getInt();
        in.getInt();
        int id = in.getInt();
        readString(in);
        List<byte[]> out = new ArrayList<>();
        if (finished) {
            return out;
        }
        if (classId == 774 && id == 1 && passed) {
            // SWTK 1 (challenge, response, result, int tokenType, tokenId, ...): the factor chosen; a security device of
            // the user's gets the challenge of SWCR (775 id 2: challenge, passcode, status)
            readString(in);
            readString(in);
            readString(in);
            in.getInt();
            String device = readString(in);
            if (!device.equals(devices.get(user))) {
                return end(out, false);
            }
            challenge = String.valueOf(10_000_000 + random.nextInt(90_000_000));
            out.add(message(775, 2, challenge, "", ""));
            return out;
        }
        if (classId == 775 && id == 3 && challenge != null) {
            // SWCR 3: the passcode, which the user's device computed from the challenge
            readString(in);
            boolean right = response(devices.get(user), challenge).equals(readString(in));
            out.add(message(775, 4, "", "", right ? "PASSED" : "FAILED"));
            return end(out, right);
        }
        if (classId == 772) {
            return storedToken(id, in, out);
        }
        if (classId != 777) {
            return out;
        }
        String[] f = new String[XYZ_FIELDS.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = readString(in);
        }
        if (id == 1) {
            user = f[7];
            salt = new BigInteger(64, random).setBit(63);
            b = new BigInteger(256, random);
            String[] reply = new String[XYZ_FIELDS.length];
            reply[0] = new BigInteger(64, random).setBit(63).toString(16);
            reply[1] = new BigInteger(64, random).setBit(63).toString(16);
            out.add(xyz(2, reply));
        } else if (id == 3) {
            aPub = new BigInteger(f[4], 16);
            BigInteger v = G.modPow(x(), N);
            bPub = BigInteger.valueOf(3).multiply(v).add(G.modPow(b, N)).mod(N);
            String[] reply = new String[XYZ_FIELDS.length];
            reply[3] = salt.toString(16);
            reply[5] = bPub.toString(16);
            out.add(xyz(4, reply));
        } else if (id == 5) {
            BigInteger proof = expectedProof();
            passed = aPub.mod(N).signum() != 0 && proof != null && proof.equals(new BigInteger(f[6], 16));
            String[] reply = new String[XYZ_FIELDS.length];
            reply[7] = user;
            reply[8] = passed ? "PASSED" : "FAILED";
            out.add(xyz(6, reply));
            if (passed && devices.containsKey(user)) {
                // SWTK 2 "selection": the factors to choose from, "type;id;name" (type 1, the user's security device)
                ByteArrayOutputStream m = header(774, 2);
                for (String field : new String[]{"", "", ""}) {
                    writeString(m, field);
                }
                m.writeBytes(ByteBuffer.allocate(4).putInt(0).array());
                writeString(m, "");
                writeString(m, "selection");
                writeString(m, "1;" + devices.get(user) + ";Security device " + devices.get(user));
                out.add(m.toByteArray());
            } else if (options() != 0 || !passed) {
                end(out, passed);
            } else {
                finished = true;
            }
        }
        return out;
    }

    /**
     * The stored token login (ST 772; fields challenge, extra, token): id 1 names the user (challenge) and the token kind;
     * id 2 sends a random challenge; id 3's extra must be the hex of the challenge's bytes followed by the soft token's,
     * the session key of the user's last passed login or the stored token made of it; id 4 PASSED or FAILED, then the
     * session end (771 id 3).
     */
    private List<byte[]> storedToken(int id, ByteBuffer in, List<byte[]> out) {
        String challenge = readString(in);
        String extra = readString(in);
        String token = readString(in);
        if (id == 1 && user == null) {
            user = challenge;
            tokenChallenge = "st".equals(token) ? new BigInteger(64, random).setBit(63) : null;
            out.add(message(772, 2, tokenChallenge == null ? "0" : tokenChallenge.toString(16), "", ""));
            return out;
        }
        if (id != 3 || user == null) {
            return out;
        }
        BigInteger key = issued.get(user);
        BigInteger proven = null;
        if (key != null && tokenChallenge != null) {
            // K itself (kept in memory), or the stored token made of it: SHA-1(pc, SHA-1(K, pc)) (StoredTokenAccessor
            // stores SHA-1(K, pc), the login combines it with the header's pc)
            byte[] pc = strip(BigInteger.valueOf(Backend.PC));
            BigInteger stored = new BigInteger(1, sha1(pc, strip(new BigInteger(1, sha1(strip(key), pc)))));
            for (BigInteger number : new BigInteger[]{key, stored}) {
                ByteArrayOutputStream expected = new ByteArrayOutputStream();
                expected.writeBytes(strip(tokenChallenge));
                expected.writeBytes(strip(number));
                if (extra.equalsIgnoreCase(new BigInteger(1, expected.toByteArray()).toString(16))) {
                    proven = number;
                }
            }
        }
        boolean right = proven != null;
        // the number proven is the session's key from now on (the app keeps it as its soft token)
        sessionKey = proven;
        finished = true;
        passed = right;
        out.add(message(772, 4, "", "", right ? "PASSED" : "FAILED"));
        out.add(message(771, 3, right ? "PASSED" : "FAILED"));
        return out;
    }

    /** Ends the exchange: the session end (771 id 3, PASSED or FAILED) where the header announced a second step. */
    private List<byte[]> end(List<byte[]> out, boolean ok) {
        finished = true;
        passed = ok;
        if (options() != 0) {
            out.add(message(771, 3, ok ? "PASSED" : "FAILED"));
        }
        return out;
    }

    private static byte[] message(int classId, int id, String... fields) {
        ByteArrayOutputStream out = header(classId, id);
        for (String f : fields) {
            writeString(out, f);
        }
        return out.toByteArray();
    }

    /** The exchange gave its result (id 6). */
    public boolean isFinished() {
        return finished;
    }

    /** The second factor's challenge was sent (a failure is then the code's). */
    public boolean isChallenged() {
        return challenge != null;
    }

    public boolean isPassed() {
        return passed;
    }

    public String getUser() {
        return user;
    }

    public BigInteger getSessionKey() {
        return sessionKey;
    }

    /** x = H(s, H(user ":" password)); an unknown user gets a random x, so its proof fails. */
    private BigInteger x() {
        String password = users.get(user);
        if (password == null) {
            return new BigInteger(160, random);
        }
        byte[] inner = sha1(bytes(user + ":" + password));
        return new BigInteger(1, sha1(strip(salt), inner));
    }

    /** The client's proof: H(H(N) xor H(g), H(user), s, A, B, K) with u = H(A, B), S = (A v^u)^b, K = H(S). */
    private BigInteger expectedProof() {
        BigInteger u = new BigInteger(1, sha1(strip(aPub), strip(bPub)));
        BigInteger v = G.modPow(x(), N);
        BigInteger s = aPub.multiply(v.modPow(u, N)).modPow(b, N);
        sessionKey = new BigInteger(1, sha1(strip(s)));
        byte[] hn = sha1(strip(N));
        byte[] hg = sha1(strip(G));
        byte[] xor = new byte[hn.length];
        for (int i = 0; i < xor.length; i++) {
            xor[i] = (byte) (hn[i] ^ hg[i]);
        }
        return new BigInteger(1, sha1(xor, sha1(bytes(user)), strip(salt), strip(aPub), strip(bPub), strip(sessionKey)));
    }

    static byte[] xyz(int id, String[] fields) {
        ByteArrayOutputStream out = header(777, id);
        for (String f : fields) {
            writeString(out, f);
        }
        return out.toByteArray();
    }

    /** The frame of an auth message: "#%#%", the 4-byte length, the message. */
    public static byte[] frame(byte[] message) {
        return ByteBuffer.allocate(8 + message.length).put(new byte[]{35, 37, 35, 37}).putInt(message.length).put(message).array();
    }

    private static ByteArrayOutputStream header(int classId, int id) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int v : new int[]{1, classId, 1, id}) {
            out.writeBytes(ByteBuffer.allocate(4).putInt(v).array());
        }
        writeString(out, "");
        return out;
    }

    static void writeString(ByteArrayOutputStream out, String s) {
        byte[] b = bytes(s == null ? "" : s);
        out.writeBytes(ByteBuffer.allocate(4).putInt(b.length).array());
        out.writeBytes(b);
        out.writeBytes(new byte[(4 - b.length % 4) % 4]);
    }

    static String readString(ByteBuffer in) {
        if (in.remaining() < 4) {
            return "";
        }
        int len = in.getInt();
        byte[] b = new byte[Math.min(len, in.remaining())];
        in.get(b);
        in.position(Math.min(in.limit(), in.position() + (4 - len % 4) % 4));
        return new String(b, StandardCharsets.US_ASCII);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** Minimal big-endian bytes of a non-negative number (no leading zero byte), as the client hashes them. */
    static byte[] strip(BigInteger n) {
        byte[] b = n.toByteArray();
        int i = 0;
        while (i < b.length - 1 && b[i] == 0) {
            i++;
        }
        return Arrays.copyOfRange(b, i, b.length);
    }

    static byte[] sha1(byte[]... parts) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-1");
            for (byte[] p : parts) {
                d.update(p);
            }
            return d.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
