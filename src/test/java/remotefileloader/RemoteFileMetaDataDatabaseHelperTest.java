/*
 * Saves file records into RemoteFileMetaDataDatabaseHelper for one file type and reads them back
 * by key and by an age query, checking that saving the same key again replaces the record.
 */
package remotefileloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RemoteFileMetaDataDatabaseHelperTest {

    @Test
    public void savingAgainReplacesTheRecordAndOnlyOldRecordsMatchTheAgeQuery() {
        RemoteFileMetaDataDatabaseHelper db = new RemoteFileMetaDataDatabaseHelper(RuntimeEnvironment.getApplication());
        RemoteFileMetaDataDatabaseHelper.FileDataType type = RemoteFileMetaDataDatabaseHelper.FileDataType.VideoFile;
        db.save(new AppState("page1", "AAPL", "stream1", 100L, 100L), type);
        // Same key "stream1" as the line before, only with date 5000, so this save replaces the
        // first record.
        db.save(new AppState("page1", "AAPL", "stream1", 100L, 5000L), type);
        db.save(new AppState("page2", "IBM", "stream2", 200L, 200L), type);

        // The key looked up is the third AppState argument, and the date read back is the later
        // one.
        assertEquals(5000L, db.findByKey("stream1", type).getDate());
        assertNull(db.findByKey("missing", type));

        List<AppState> old = db.query(type.tableName(), RemoteFileMetaDataDatabaseHelper.COLUMNS, "date <= ?", new String[]{"1000"});
        // Only stream2 at 200 is at or before 1000; had the first stream1 record at 100 survived
        // the replace, the query would find two.
        assertEquals(1, old.size());
        assertEquals("stream2", old.get(0).getFileName());
    }
}
