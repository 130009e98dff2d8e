package control;

/**
 * Hears when the allowed features of the session arrive or change.
 */
public interface FeatureListener {
    void onFeaturesChanged(AllowedFeatures allowedFeatures, boolean notify);

    /**
     * A listener that isn't persistent is dropped after it has heard one change.
     */
    default boolean isPersistent() {
        return true;
    }
}
