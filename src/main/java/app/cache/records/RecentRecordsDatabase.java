/*
 * Base SQLite helper for a size-bounded cache of CacheRecords, read newest first. Subclasses
 * supply the table, column and index names, the limits, the cursor-to-record mapping and an insert
 * hook. A write updates rows whose key column equals the record's symbol, or inserts a new row
 * when none exists. A read returns rows by descending order column, optionally filtered by key
 * prefix and capped at getSelectLimit. Each operation opens and closes its own database handle;
 * disk I/O errors trigger maintainDb, and other exceptions are logged and not rethrown.
 */
package app.cache.records;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import utils.Logger;

public abstract class RecentRecordsDatabase extends SQLiteOpenHelper {

    public final String databaseName;
    public final Logger logger;

    public RecentRecordsDatabase(Context context, String databaseName, int version) {
        super(context, databaseName, null, version);

        // getCacheName runs during construction, before the subclass's fields are set, so it
        // should not depend on instance state.
        this.logger = new Logger(getCacheName() + "@" + hashCode());
        this.databaseName = databaseName;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates only the two indexes, so the subclass must create the table before this runs.
        db.execSQL("CREATE INDEX " + getKeyIndexName() + " ON " + getTableName() + " (" + getKeyColumn() + ")");
        db.execSQL("CREATE INDEX " + getOrderIndexName() + " ON " + getTableName() + " (" + getOrderColumn() + ")");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade throws away all cached rows and rebuilds the schema.
        getLogger().log("Database " + getTableName() + " is downgraded from version " + oldVersion + " to " + newVersion, true);
        dropSchema(db);
        onCreate(db);
    }

    public void dropSchema(SQLiteDatabase db) {
        // IF EXISTS lets the drop succeed even when some of these objects are missing.
        db.execSQL("DROP INDEX IF EXISTS " + getKeyIndexName());
        db.execSQL("DROP INDEX IF EXISTS " + getOrderIndexName());
        db.execSQL("DROP TABLE IF EXISTS " + getTableName());
    }

    public void insertOrUpdateRecord(CacheRecord cacheRecord) {
        try {
            boolean recordInserted;

            final String symbolConditionExpr = getKeyColumn() + " = ?";
            final String[] projection = { getKeyColumn() };
            final String[] checkSymbolArg = { cacheRecord.getSymbol() };

            try (SQLiteDatabase db = getWritableDatabase()) {
                // The limit of "1" makes this only an existence probe. A match updates every row
                // with that key.
                try (Cursor cursor = db.query(getTableName(), projection, symbolConditionExpr, checkSymbolArg, null, null, null, "1")) {
                    if (cursor.getCount() > 0) {
                        db.update(getTableName(), cacheRecord.toContentValues(), symbolConditionExpr, checkSymbolArg);
                    } else {
                        // The subclass hook gets the first chance to insert. insertOrThrow runs
                        // only when the hook returns false.
                        recordInserted = tryInsertRecord(db, cacheRecord);
                        if (!recordInserted) {
                            db.insertOrThrow(getTableName(), null, cacheRecord.toContentValues());
                        }
                    }
                }
            }
        } catch (SQLiteDiskIOException dioe) {
            // On a disk I/O error the record is not stored; the table is trimmed instead.
            maintainDb();
        } catch (Exception e) {
            getLogger().err("Database " + databaseName + " caught exception during insertOrUpdateRecentRecord(" + cacheRecord + "): ", e);
        }
    }

    public abstract boolean tryInsertRecord(SQLiteDatabase db, CacheRecord cacheRecord);

    public ArrayList<CacheRecord> selectRecentRecords(String keyPrefix) {
        final String[] columns = getColumns();

        String searchCondition = null;
        String[] searchArgs = null;
        // A null prefix selects every row. A prefix such as "AB" becomes the pattern "AB%".
        if (keyPrefix != null) {
            searchCondition = getKeyColumn() + " LIKE ?";
            searchArgs = new String[]{keyPrefix + "%"};
        }

        String ordering = getOrderColumn() + " DESC";
        ArrayList<CacheRecord> result = new ArrayList<>(getSelectLimit());

        try (SQLiteDatabase db = getReadableDatabase()) {
            try (Cursor cursor = db.query(getTableName(), columns, searchCondition, searchArgs, null, null, ordering, Integer.toString(getSelectLimit()))) {
                while (cursor.moveToNext()) {
                    result.add(fromCursor(cursor));
                }
            }
        } catch (SQLiteDiskIOException dioe) {
            maintainDb();
        } catch (Exception e) {
            getLogger().err("Database " + databaseName + " caught exception during selectRecentRecords(" + keyPrefix + "): ", e);
        }

        // On failure this returns the rows read so far, possibly none.
        return result;
    }

    public abstract CacheRecord fromCursor(Cursor cursor);

    public void maintainDb() {
        try (SQLiteDatabase db = getWritableDatabase()) {
            long rowCount = DatabaseUtils.queryNumEntries(db, getTableName());
            // For example, 105 rows with a maximum of 100 gives 5, so trimOldest runs. 102 rows
            // gives 2, so only rows at the single oldest order value are deleted, which may leave
            // the table above the maximum.
            long numberToDelete = rowCount - getMaxRecords();

            if (numberToDelete > 0) {
                if (numberToDelete < 5) {
                    deleteOldestRecord(db);
                } else {
                    trimOldest(db, numberToDelete);
                }
            }
        } catch (Exception e) {
            getLogger().err("Database " + databaseName + " caught exception during maintainDb():", e);
        }
    }

    public void clear() {
        try (SQLiteDatabase db = getWritableDatabase()) {
            long numberOfRows = DatabaseUtils.queryNumEntries(db, getTableName());
            if (numberOfRows > 0) {
                // Trimming by the full row count deletes every row.
                trimOldest(db, numberOfRows);
            }
        } catch (Exception e) {
            getLogger().err("Database " + databaseName + " caught exception during clear():", e);
        }
    }

    public final void trimOldest(SQLiteDatabase db, long numberToDelete) {
        // Deletes by order value, not by row. If 2 rows are to be deleted and the values are 1, 1,
        // 1 and 5, the subquery returns 1 and 1, so all three rows with value 1 are deleted.
        db.execSQL("delete from  "
                + getTableName()
                + " where "
                + getOrderColumn()
                + " in ( select "
                + getOrderColumn()
                + " from "
                + getTableName()
                + " order by "
                + getOrderColumn()
                + " ASC"
                + "  limit " + numberToDelete + " ) "
        );
    }

    public final void deleteOldestRecord(SQLiteDatabase db) {
        String selectionColumns[] = {getOrderColumn()};
        String sortOrder = getOrderColumn() + " ASC";
        String limit = Long.toString(1);

        try (Cursor cursor = db.query(getTableName(), selectionColumns, null, null, null, null, sortOrder, limit)) {
            if (cursor.moveToNext()) {
                // Reads the order column as a long, then deletes every row at or below that
                // smallest value, including ties.
                long lastTimestamp = cursor.getLong(0);
                String deleteThreshold = getOrderColumn() + " <= ?";
                String[] deleteTimestamp = {Long.toString(lastTimestamp)};

                db.delete(getTableName(), deleteThreshold, deleteTimestamp);
            }
        }
    }

    public abstract String getCacheName();

    public abstract String getTableName();

    public abstract String[] getColumns();

    public abstract int getSelectLimit();

    public abstract int getMaxRecords();

    public abstract String getKeyIndexName();

    public abstract String getOrderIndexName();

    public abstract String getKeyColumn();

    public abstract String getOrderColumn();

    public Logger getLogger() {
        return logger;
    }
}
