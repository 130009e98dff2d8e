package com.connection.auth2;

/**
 * A secret kept in memory only encrypted: the Base64 text of the encrypted bytes and how they were
 * encrypted.
 */
public class SsoToken {
    private final EncryptionType encryptionType;
    private final String encodedData;

    public SsoToken(EncryptionType encryptionType, String encodedData) {
        this.encryptionType = encryptionType;
        this.encodedData = encodedData;
    }

    public EncryptionType getEncryptionType() {
        return encryptionType;
    }

    public String getEncodedData() {
        return encodedData;
    }

    /** Never the secret. */
    @Override
    public String toString() {
        return "SsoToken[" + encryptionType + "]";
    }
}
