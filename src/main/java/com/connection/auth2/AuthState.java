package com.connection.auth2;

/**
 * The state of a login's authentication as the backend reports it, and the kinds of stored token a
 * state names (the code picks which token store to clear). The error codes are the ones an auth
 * result carries when a TST or read-only login fails.
 */
public enum AuthState {
    NONE(0),
    DEFAULT(1),
    ACTIVE(2),
    LOCKED(3),
    CLEARED(4),
    STORED_TOKEN(5),
    SST(6),
    TST(7),
    STATUS_TRACKER(8),
    TST_ERROR(9),
    READ_ONLY_ERROR(10);

    private final int code;

    AuthState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The token store of a token kind (XYZSessionTokenType id); NONE for a kind with no store. */
    public static AuthState forId(int tokenTypeId) {
        XYZSessionTokenType type = XYZSessionTokenType.byId(tokenTypeId);
        if (type == null) {
            return NONE;
        }
        switch (type) {
            case SOFT_TOKEN:
            case PERM_TOKEN:
                return STORED_TOKEN;
            case TST_TOKEN:
            case TST_PIN_TOKEN:
                return TST;
            case SST_TOKEN:
                return SST;
            default:
                return NONE;
        }
    }

    /** A cleared authentication drops every stored token. */
    public static boolean isAll(int code) {
        return code == CLEARED.code;
    }

    public static boolean isStoredToken(int code) {
        return code == STORED_TOKEN.code;
    }

    public static boolean isSst(int code) {
        return code == SST.code;
    }

    public static boolean isTst(int code) {
        return code == TST.code;
    }

    public static boolean isStatusTracker(int code) {
        return code == STATUS_TRACKER.code;
    }
}
