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

    public static boolean isQd4FutSpreadsEnabled() {
        return AllowedFeatures.isQd4FutSpreadsEnabled();
    }
}
