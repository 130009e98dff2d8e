package session;

import control.LinksCache;

/**
 * Drops what the app kept for the session when the platform shuts down, so that a later session
 * starts without the links of this one.
 */
public final class SessionCleaner {

    private SessionCleaner() {
    }

    public static void clean() {
        LinksCache.getInstance().clear();
    }
}
