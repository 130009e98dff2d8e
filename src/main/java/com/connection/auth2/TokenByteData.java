package com.connection.auth2;

import java.util.Arrays;

/**
 * The bytes of a token and how they are encrypted: STORAGE for the key store's encryption (the
 * only form that is saved), PC_READY for the plain token that a login hashes.
 */
public class TokenByteData {
    public enum ENCRYPTION {
        STORAGE, PC_READY
    }

    public static final TokenByteData EMPTY = new TokenByteData(new byte[0], ENCRYPTION.STORAGE);

    private final byte[] bytes;
    private final ENCRYPTION encryption;

    public TokenByteData(byte[] bytes, ENCRYPTION encryption) {
        this.bytes = bytes == null ? new byte[0] : bytes;
        this.encryption = encryption;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public ENCRYPTION getEncryption() {
        return encryption;
    }

    public boolean isEmpty() {
        return bytes.length == 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TokenByteData && ((TokenByteData) o).encryption == encryption && Arrays.equals(((TokenByteData) o).bytes, bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    /** Never the bytes themselves. */
    @Override
    public String toString() {
        return encryption + "[" + bytes.length + " bytes]";
    }
}
