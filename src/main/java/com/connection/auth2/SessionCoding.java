package com.connection.auth2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The coding of the session: data is XORed with a key stream of SHA-1 blocks (SHA-1 of the key and
 * the 4-byte big-endian block number 0, 1, ...), so encoding twice gives the data back. Two keys
 * combine into one as the SHA-1 of the first followed by the second.
 */
public final class SessionCoding {

    /** A key or coded value that can't be used. */
    public static class CodingException extends Exception {
        public CodingException(String message) {
            super(message);
        }
    }

    private SessionCoding() {
    }

    public static byte[] encode(byte[] message, byte[] key) {
        MessageDigest sha1 = sha1();
        byte[] result = new byte[message.length];
        byte[] block = new byte[0];
        for (int i = 0; i < message.length; i++) {
            int k = i % 20;
            if (k == 0) {
                sha1.update(key);
                block = sha1.digest(XYZAuthMessage.intToBytes(i / 20));
            }
            result[i] = (byte) (message[i] ^ block[k]);
        }
        return result;
    }

    public static byte[] combine(byte[] first, byte[] second) {
        MessageDigest sha1 = sha1();
        sha1.update(first);
        return sha1.digest(second);
    }

    private static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
