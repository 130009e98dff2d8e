package com.connection.auth2;

/**
 * The status of a login's authentication, for those who listen to it (atws.shared.app.AuthHelper keeps one listener).
 */
public final class AuthStatus {

    /** Listens to the authentication status of the login. */
    public interface Listener {
    }

    private AuthStatus() {
    }
}
