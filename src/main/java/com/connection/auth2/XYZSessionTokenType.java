package com.connection.auth2;

/**
 * The kinds of session token. Each has an id (stored with the token), a name (sent in the
 * token hashes of a login) and a mask bit (the backend's token mask says which kinds it accepts).
 */
public enum XYZSessionTokenType {
    NONE(0, "none"),
    SOFT_TOKEN(1, "st"),
    PERM_TOKEN(2, "pt"),
    TST_TOKEN(3, "tst"),
    TST_PIN_TOKEN(4, "tstpin"),
    SST_TOKEN(5, "sst"),
    ZENITH_KEY(6, "zk"),
    K_IN_MEMORY(7, "kim");

    public final int id;
    public final String name;

    XYZSessionTokenType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int id() {
        return id;
    }

    public String tokenName() {
        return name;
    }

    /**
     * The bit of the kind in a token mask; NONE has none.
     */
    public long xyzMaskId() {
        return id == 0 ? 0L : 1L << (id - 1);
    }

    /**
     * Appended to the device key when a soft token is made from another token.
     */
    public String hardwareInfoSuffix() {
        return "-" + name;
    }

    public boolean isTstToken() {
        return this == TST_TOKEN || this == TST_PIN_TOKEN;
    }

    public boolean isSoft() {
        return this == SOFT_TOKEN;
    }

    public boolean isPermanentToken() {
        return this == PERM_TOKEN;
    }

    public boolean isPermanentOrTstToken() {
        return isPermanentToken() || isTstToken();
    }

    public boolean isZenith() {
        return this == ZENITH_KEY;
    }

    /**
     * Only session-bound tokens may be kept under the fallback key when the platform key store
     * can't be used; permanent and TST tokens need the key store.
     */
    public boolean isFallbackEncryptionAllowed() {
        return this == SOFT_TOKEN || this == SST_TOKEN;
    }

    public static XYZSessionTokenType byId(int id) {
        for (XYZSessionTokenType t : values()) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    public static XYZSessionTokenType byName(String name) {
        for (XYZSessionTokenType t : values()) {
            if (t.name.equals(name)) {
                return t;
            }
        }
        return null;
    }

    /**
     * The kind whose mask bit is set in the mask id; null for none.
     */
    public static XYZSessionTokenType byXyzMaskId(long maskId) {
        for (XYZSessionTokenType t : values()) {
            if (t.xyzMaskId() != 0 && (t.xyzMaskId() & maskId) != 0) {
                return t;
            }
        }
        return null;
    }
}
