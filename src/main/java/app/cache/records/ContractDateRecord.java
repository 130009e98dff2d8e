/*
 * An immutable cache entry holding a symbol, a conidex and a numeric date, which it writes as a
 * three-column ContentValues row.
 */
package app.cache.records;

import android.content.ContentValues;

/**
 * CacheRecord implementation which stores
 * a symbol, a conidex and a date.
 */
public class ContractDateRecord implements CacheRecord {
    public final String conidex;
    public final String symbol;
    public final long date;

    public ContractDateRecord(String symbol, String oreConidEx, long date) {
        this.symbol = symbol;
        this.conidex = oreConidEx;
        this.date = date;
    }

    @Override
    public String getSymbol() {
        return symbol;
    }

    public String getConidex() {
        return conidex;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("conidex", conidex);
        cv.put("symbol", symbol);
        cv.put("date", date);
        return cv;
    }

    /**
     * Returns only the conidex. This is the text that appears in the database's error log when
     * storing the record fails.
     */
    @Override
    public String toString() {
        return conidex;
    }
}
