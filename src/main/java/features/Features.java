package features;

import atws.shared.persistent.AppConfig;
import control.AllowedFeatures;

/**
 * Where the start of the app registers what feature checks read: the platform delegate and the
 * settings.
 */
public final class Features {
    private static volatile Object s_delegate;
    private static volatile AppConfig s_appConfig;

    private Features() {
    }

    public static void registerDelegate(Object delegate) {
        s_delegate = delegate;
    }

    /** The settings; the feature checks read the build simulation setting from them. */
    public static void setAppConfig(AppConfig appConfig) {
        s_appConfig = appConfig;
        AllowedFeatures.setSettings(appConfig);
    }
}
