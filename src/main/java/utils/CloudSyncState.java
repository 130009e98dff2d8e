package utils;

import control.AllowedFeatures;

/**
 * Whether the user's lists are kept in the cloud: the session allows the cloud feature.
 */
public final class CloudSyncState {

    private static final CloudSyncState INSTANCE = new CloudSyncState();

    private CloudSyncState() {
    }

    public static CloudSyncState instance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return AllowedFeatures.instance().allowCloud();
    }
}
