/*
 * Keys compare by their normalized text: surrounding spaces dropped and letters uppercased, with
 * null or empty input stored as null. Example: " ab " and "AB" are equal and hash alike; a null
 * key hashes as an empty string.
 */
package app.orders;

import text.StringUtils;

/**
 * Trims and uppercases a key.
 */
public abstract class NormalizedKey {

    public String key;

    public static boolean isValidKey(NormalizedKey val) {
        return val != null && StringUtils.isNotEmpty(val.key);
    }

    public NormalizedKey(String key) {
        this.key = StringUtils.isNotEmpty(key) ? key.trim().toUpperCase() : null;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof NormalizedKey))
            return false;

        NormalizedKey that = (NormalizedKey) o;
        return StringUtils.areStringsEqual(key, that.key);
    }

    @Override
    public int hashCode() {
        return StringUtils.nullToEmpty(key).hashCode();
    }
}
