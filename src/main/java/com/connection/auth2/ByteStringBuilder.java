package com.connection.auth2;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds the byte strings of the authentication: append/toByteArray joins bytes as they are,
 * update/digest hashes them with SHA-1. A digest starts the next hash afresh.
 */
public class ByteStringBuilder {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final MessageDigest sha1;

    private ByteStringBuilder() {
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ByteStringBuilder create() {
        return new ByteStringBuilder();
    }

    public ByteStringBuilder append(byte[] data) {
        bytes.write(data, 0, data.length);
        return this;
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }

    public void update(byte[] data) {
        sha1.update(data);
    }

    public void update(byte b) {
        sha1.update(b);
    }

    public byte[] digest() {
        return sha1.digest();
    }

    /**
     * Hashes the data after what was updated before, and starts afresh.
     */
    public byte[] digest(byte[] data) {
        return sha1.digest(data);
    }
}
