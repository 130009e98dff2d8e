package com.connection.auth2;

/**
 * What a farm's auth query asks (AuthHandler.parseQueryFields): the rights of the session, the
 * extra verification it wants (0: none, else the session token) and the session's timeout.
 */
public class AuthContext {
    private final int type;
    private final int rights;
    private final int verificationType;
    private final int timeout;

    public AuthContext(int type, int rights, int verificationType, int timeout) {
        this.type = type;
        this.rights = rights;
        this.verificationType = verificationType;
        this.timeout = timeout;
    }

    public int getRights() {
        return rights;
    }

    public int getVerificationType() {
        return verificationType;
    }

    public int getTimeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return "type=" + type + ",rights=" + rights + ",verification=" + verificationType + ",timeout=" + timeout;
    }
}
