package remotefileloader;

import java.util.List;

/** Receives the records of cached files that a load found (null after a save). */
public interface FileSink {
    void onLoaded(List<AppState> files);
}
