/*
 * Caches downloaded videos. Each loaded stream is written to persistent storage on a platform
 * background task, and an AppState row is then saved through a VideoMetaDataStore, whose single
 * worker thread runs all database work in submission order. The overridden callbacks supply
 * metadata lookup, expiry checks and access-time updates, and a cached video counts as expired one
 * day after its recorded date. Constructing a loader queues a query for rows dated two or more
 * days back and deletes their files. startCacheCleanup deletes the files of every row and calls
 * clearCache. In both cases only files are deleted and the rows remain.
 */
package app.video;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.SharedPersistentStorage;

import java.util.List;

import remotefileloader.AppState;
import remotefileloader.CompanyLogoLoaderCallbacks;
import remotefileloader.FileSink;
import remotefileloader.PageConfigListener;

import utils.Logger2;

public class VideoLoader extends CompanyLogoLoaderCallbacks {

  public static VideoLoader instance;

  public final VideoMetaDataStore metaDataStore = new VideoMetaDataStore();

  
  public static VideoLoader getInstance() {
    if (instance == null) {
      instance = new VideoLoader();
    }
    return instance;
  }
  
  public VideoLoader() {
    super("VideoLoader",1, new PageConfigListener());
    registerCleanupListener();
  }
  
  /**
   * The list is ignored; saveFile always passes null. The callback runs on the metadata thread
   * once the row is saved.
   */
  private static void invokeCallback(Runnable onFinished, List<AppState> appState) {
    onFinished.run();
  }

  /**
   * The file is written before its metadata, so a failed write leaves no database row. onFinished
   * still runs after the failure is logged.
   */
  private void cacheVideo(String streamId, byte[] arr, String pageID, String contractSymbol, Runnable onFinished) {
    // Both timestamps in the new row are the current time, so the one-day expiry counts from the
    // moment of caching.
    try {
      // Save video to persistent storage
      SharedPersistentStorage.getInstance().saveCachedVideo(streamId, arr);

        // Create database entry
      AppState appState = new AppState(
          pageID,
          contractSymbol,
          streamId,
          System.currentTimeMillis(),
          System.currentTimeMillis()
        );

        // Async database save, then run the callback
        metaDataStore.saveFileAsync(appState, s -> invokeCallback(onFinished, s));

    } catch (Exception e) {
      Logger2.err(e.getMessage());
      Logger2.err("Couldn't cache video: " + streamId);
      onFinished.run();
    }
  }

  /**
   * Each file is deleted on its own; a failure is logged by file name and the loop moves on to the
   * next file.
   */
  private static void deleteCachedFiles(List<AppState> videos) {
    for (AppState appState : videos) {
      try {
        SharedPersistentStorage.getInstance().deleteCachedVideo(appState.getFilePath());
      } catch (Exception e) {
        Logger2.err("Couldn't delete file: " + appState.getFileName());
      }
    }
  }

  private static void scheduleCachedDeletion(List<AppState> videos) {
    BaseTwsPlatform.execute(() -> {
      deleteCachedFiles(videos);
    });
  }

  /**
   * Does the same per-file deletion as deleteCachedFiles; it serves the full cleanup started by
   * startCacheCleanup.
   */
  private static void deleteStaleFiles(List<AppState> videos) {
    for (AppState appState : videos) {
      try {
        SharedPersistentStorage.getInstance().deleteCachedVideo(appState.getFilePath());
      } catch (Exception e) {
        Logger2.err("Couldn't delete file: " + appState.getFileName());
      }
    }
  }

  private static void scheduleStaleDeletion(List<AppState> videos) {
    BaseTwsPlatform.execute(() -> {
      deleteStaleFiles(videos);
    });
  }

  /**
   * The query callback runs on the metadata thread and hands deletion to the platform executor, so
   * neither step blocks the constructor.
   */
  private void registerCleanupListener() {
    metaDataStore.loadRecentFilesAsync(videos -> {
      scheduleCachedDeletion(videos);
    });
  }

  /**
   * clearCache runs at once, before the queued query and the deletions have happened.
   */
  public void startCacheCleanup() {
    metaDataStore.loadAllFilesAsync(videos -> scheduleStaleDeletion(videos));
    clearCache();
  }

  @Override
  public void videoLoaded(String pageId,
                          String streamId,
                          String contractSymbol,
                          byte[] arr,
                          Runnable onFinished) {
    // Moves the storage write off the calling thread; cacheVideo catches its own exceptions, so
    // onFinished still runs.
    BaseTwsPlatform.execute(() -> cacheVideo(streamId, arr, pageId,
        contractSymbol, onFinished));
  }

  @Override
  public boolean isExpired(AppState state) {
    long date = state.getDate();
    // The offset is 86,400,000 ms, which fits in an int. Example: a row dated 25 hours ago is
    // older than now minus one day, so it is expired; a row dated 23 hours ago is not.
    return  System.currentTimeMillis() - 24 * 60 * 60 * 1000 > date;
  }

  @Override
  public void loadMetaData(String id, String mime, FileSink callback) {
    metaDataStore.loadFileByKeyAsync(id, callback);
  }

  @Override
  public void updateAccessTime(AppState state) {
    // Refreshing the date restarts the one-day expiry. The save is queued with no sink, so nothing
    // is notified when it finishes.
    state.setDate(System.currentTimeMillis());
    metaDataStore.saveFileAsync(state, null);
  }

}
