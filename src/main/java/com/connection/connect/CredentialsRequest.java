package com.connection.connect;

/**
 * A login request that carries credentials.
 */
public interface CredentialsRequest {
    String encodePassword(String password);

    boolean isPaper();

    boolean isReadOnly();
}
