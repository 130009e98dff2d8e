package remotefileloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import atws.app.TwsApp;

/**
 * The app's SQLite store of cached remote file records, one table per kind of file. A record is
 * keyed by its file name; saving it again replaces it.
 */
public class RemoteFileMetaDataDatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "remote_files.db";
    public static final int DATABASE_VERSION = 1;
    public static final String[] COLUMNS = {"file_name", "page_id", "symbol", "created", "date"};

    /** The kinds of cached files, each in its own table. */
    public enum FileDataType {
        VideoFile("video_files");

        private final String m_tableName;

        FileDataType(String tableName) {
            m_tableName = tableName;
        }

        public String tableName() {
            return m_tableName;
        }
    }

    public RemoteFileMetaDataDatabaseHelper() {
        this(TwsApp.getInstance());
    }

    public RemoteFileMetaDataDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (FileDataType type : FileDataType.values()) {
            db.execSQL("CREATE TABLE " + type.tableName() + " (file_name TEXT PRIMARY KEY, page_id TEXT, symbol TEXT, created INTEGER, date INTEGER)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (FileDataType type : FileDataType.values()) {
            db.execSQL("DROP TABLE IF EXISTS " + type.tableName());
        }
        onCreate(db);
    }

    /** Stores the record, replacing the one with the same file name. */
    public void save(AppState file, FileDataType type) {
        ContentValues values = new ContentValues();
        values.put("file_name", file.getFileName());
        values.put("page_id", file.getPageId());
        values.put("symbol", file.getSymbol());
        values.put("created", file.getCreated());
        values.put("date", file.getDate());
        getWritableDatabase().insertWithOnConflict(type.tableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The records that match the selection, whose values are given as parameters. */
    public List<AppState> query(String table, String[] columns, String selection, String[] selectionArgs) {
        List<AppState> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(table, columns, selection, selectionArgs, null, null, "date DESC")) {
            while (cursor.moveToNext()) {
                result.add(new AppState(
                        cursor.getString(cursor.getColumnIndexOrThrow("page_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("symbol")),
                        cursor.getString(cursor.getColumnIndexOrThrow("file_name")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("created")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("date"))));
            }
        }
        return result;
    }

    /** The record of the file, or null. */
    public AppState findByKey(String fileName, FileDataType type) {
        List<AppState> found = query(type.tableName(), COLUMNS, "file_name = ?", new String[]{fileName});
        return found.isEmpty() ? null : found.get(0);
    }
}
