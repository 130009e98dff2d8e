/*
 * Keeps its callbacks in a copy-on-write list, so adding or removing one during a notice does not
 * disturb the loop.
 */
package remotefileloader;

import java.util.concurrent.CopyOnWriteArrayList;

/** Passes the news that a remote file has loaded to every callback registered with it. */
public class PageConfigListener implements CompanyLogoLoaderCallbacks.LogoLoadCallback {
    private final CopyOnWriteArrayList<CompanyLogoLoaderCallbacks.LogoLoadCallback> m_callbacks = new CopyOnWriteArrayList<>();

    public void add(CompanyLogoLoaderCallbacks.LogoLoadCallback callback) {
        // A callback added twice stays once and hears each load once.
        m_callbacks.addIfAbsent(callback);
    }

    public void remove(CompanyLogoLoaderCallbacks.LogoLoadCallback callback) {
        m_callbacks.remove(callback);
    }

    @Override
    public void onLoaded(String key, String path) {
        // The loop walks a snapshot: a callback removed mid-loop may still hear this notice.
        for (CompanyLogoLoaderCallbacks.LogoLoadCallback callback : m_callbacks) {
            callback.onLoaded(key, path);
        }
    }
}
