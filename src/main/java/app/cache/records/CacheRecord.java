package app.cache.records;

import android.content.ContentValues;

/**
 * A record that can be stored in a recent records database.
 */
public interface CacheRecord {
    /**
     * Value matched against the key column to choose update or insert.
     */
    String getSymbol();
    ContentValues toContentValues();
}
