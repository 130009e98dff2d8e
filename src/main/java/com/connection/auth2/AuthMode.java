package com.connection.auth2;

/**
 * How a login authenticates: by password or by a time-based soft token (TST). Sent as the
 * AUTH_MODE of the login message by its wire name.
 */
public enum AuthMode {
    PASSWORD("pwd"),
    TST("tst");

    private final String wireName;

    AuthMode(String wireName) {
        this.wireName = wireName;
    }

    @Override
    public String toString() {
        return wireName;
    }
}
