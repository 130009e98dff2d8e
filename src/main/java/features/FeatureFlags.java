package features;

import control.AllowedFeatures;

/**
 * Switches of the login that the backend turns on for the session through its allowed features.
 */
public final class FeatureFlags {

    private FeatureFlags() {
    }

    /** The reconnect's login message carries the short hashes of the stored tokens. */
    public static boolean isTokenHashesEnabled() {
        return AllowedFeatures.TOKEN_HASHES.isAllowed();
    }
}
