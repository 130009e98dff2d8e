package com.connection.auth2;

import java.security.MessageDigest;

/**
 * The one-way functions of the challenge login: digest is SHA-1; encrypt is the first 16 bytes of
 * the SHA-1, what the answer to a challenge is built of (the backend computes the same from the
 * password it knows).
 */
public class CipherHelper {
    private static final CipherHelper INSTANCE = new CipherHelper();

    public static CipherHelper getInstance() {
        return INSTANCE;
    }

    public byte[] digest(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    public byte[] encrypt(byte[] data) throws Exception {
        byte[] out = new byte[16];
        System.arraycopy(digest(data), 0, out, 0, 16);
        return out;
    }
}
