package com.connection.auth2;

/**
 * How a login authenticates: with nothing yet, the password, the session token of this run, a
 * permanent token or a TST token.
 */
public enum AuthMethod {
    NONE, PASSWORD, SESSION_TOKEN, PERMANENT_TOKEN, TST_TOKEN
}
