package control;

/**
 * Hears when the allowed features change with the account or session.
 */
public interface AllowedFeaturesListener {
    void onAccountChanged(AllowedFeatures features, boolean done);
}
