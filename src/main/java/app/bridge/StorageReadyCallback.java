/*
 * Runs the supplied runnable on every publish from WatchlistToCcpStorageMgr, ignoring both flags;
 * LoginStep2Task uses it to resume login setup.
 */
package app.bridge;

import atws.shared.fenlemex.WatchlistToCcpStorageMgr;

public class StorageReadyCallback extends WatchlistToCcpStorageMgr.ThrottledWatchlistListener {

    public StorageReadyCallback(LoginStep2Task outerObj, Runnable runnable) {
        this.owner = outerObj;
        this.runnable = runnable;
    }

    @Override
    public void onPublish(boolean local, boolean imCreated) {
        this.runnable.run();
    }

    private final LoginStep2Task owner;

    private final Runnable runnable;
}
