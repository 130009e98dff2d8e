package control;

/**
 * The session's feature checks under the name some screens use; AllowedFeatures holds them.
 */
public final class Features {
    private Features() {
    }

    public static boolean isHsbcMode() {
        return AllowedFeatures.isHsbcMode();
    }

    public static boolean isHsbcAndStartupPref() {
        return AllowedFeatures.isHsbcAndStartupPref();
    }

    public static boolean isImpactBuild() {
        return AllowedFeatures.isImpactBuild();
    }

    public static boolean isAccountCheckRequired() {
        return AllowedFeatures.isAccountCheckRequired();
    }

    public static boolean isAccountAndKeyReady() {
        return AllowedFeatures.isAccountAndKeyReady();
    }

    public static boolean isMonolithWebapp() {
        return AllowedFeatures.isMonolithWebapp();
    }

    public static boolean isNotWhiteLabelOrHsbc() {
        return AllowedFeatures.isNotWhiteLabelOrHsbc();
    }

    /** The app's optional features (its launcher shortcuts) are on unless the config switches them off for the app. */
    public static boolean isEnabled(config.RemoteConfig config, dsa.FeatureContext context) {
        return config.getBoolean(context.packageName() + ".features", true);
    }

    public static boolean isQd4FutSpreadsEnabled() {
        return AllowedFeatures.isQd4FutSpreadsEnabled();
    }
}
