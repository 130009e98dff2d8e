/*
 * Wraps the video metadata table with a single-threaded executor. Each async method queues its
 * matching synchronous method, so database reads and writes run one at a time, in the order they
 * were submitted, on one named thread. Results go back through FileSink or ListCallback on that
 * thread.
 */
package app.video;

import threads.NamedThread;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import remotefileloader.AppState;
import remotefileloader.FileSink;
import remotefileloader.RemoteFileMetaDataDatabaseHelper;

public class VideoMetaDataStore {

  public interface ListCallback {
    void onResult(List<AppState> videos);
  }

  public final RemoteFileMetaDataDatabaseHelper fileDatabase = new RemoteFileMetaDataDatabaseHelper();
  /**
   * Every thread the executor creates gets this fixed name.
   */
  public static Thread newLoaderThread(Runnable r) {
    return new NamedThread(r, "Video_meta_data_loader_thread");
  }
  /**
   * Because there is one thread, tasks never overlap: a save queued before a load finishes before
   * that load starts.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor(r -> newLoaderThread(r));

  public VideoMetaDataStore() {
  }

  public void saveFileAsync(AppState file, FileSink sink) {
    Runnable task = () -> this.saveFile(file, sink);
    executor.execute(task);
  }

  public final void saveFile(AppState file, FileSink sink) {
    fileDatabase.save(file, RemoteFileMetaDataDatabaseHelper.FileDataType.VideoFile);
    if (sink != null) {
      // The sink is told of completion with a null list rather than the saved row.
      sink.onLoaded(null);
    }
  }

  public final void loadAllFiles(FileSink sink) {
    // The selection is null, so every video row is returned.
    List<AppState> videoFiles = fileDatabase.query(RemoteFileMetaDataDatabaseHelper.FileDataType.VideoFile.tableName(), RemoteFileMetaDataDatabaseHelper.COLUMNS, null, null);
    sink.onLoaded(videoFiles);
  }

  public final void loadRecentFiles(ListCallback callback) {
    // Calculate timestamp for 2 days ago
    Calendar cal = Calendar.getInstance();
    // The cutoff is the current local time minus two calendar days, for example about 48 hours
    // back. A row dated three days ago matches and one dated one day ago does not.
    cal.add(Calendar.DAY_OF_YEAR, -2); // Subtract 2 days
    final long twoDaysAgo = cal.getTimeInMillis();

    // WHERE clause to compare timestamps
    String selection = "date <= ?";

    List<AppState> videoFiles = fileDatabase.query(
        RemoteFileMetaDataDatabaseHelper.FileDataType.VideoFile.tableName(),
        RemoteFileMetaDataDatabaseHelper.COLUMNS,
        selection,
        new String[]{Long.toString(twoDaysAgo)}
    );
    callback.onResult(videoFiles);
  }

  public final void loadFileByKey(String key, FileSink sink) {
    // A missing row gives an empty list rather than null, so the sink always receives a list.
    AppState file = fileDatabase.findByKey(key, RemoteFileMetaDataDatabaseHelper.FileDataType.VideoFile);
    List<AppState> list = new ArrayList<>();
    if (file != null) {
      list.add(file);
    }
    sink.onLoaded(list);
  }

  public void loadAllFilesAsync(FileSink sink) {
    Runnable task = () -> this.loadAllFiles(sink);
    executor.execute(task);
  }

  public void loadRecentFilesAsync(ListCallback callback) {
    Runnable task = () -> this.loadRecentFiles(callback);
    executor.execute(task);
  }

  public void loadFileByKeyAsync(String key, FileSink sink) {
    Runnable task = () -> this.loadFileByKey(key, sink);
    executor.execute(task);
  }

}
