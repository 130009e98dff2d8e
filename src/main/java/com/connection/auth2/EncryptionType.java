package com.connection.auth2;

/**
 * How stored token data was encrypted: with the platform's key store, or with the fallback key.
 */
public enum EncryptionType {
    NATIVE_API, FALLBACK
}
