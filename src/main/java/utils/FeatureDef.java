/*
 * Declares named Boolean debug features and reads them. getValue returns the stored default,
 * getOrDefault turns a null value into the caller's fallback, and get, isEnabled and the static
 * shortcuts reduce that to a boolean that is false on null. The nested classes add only
 * constructors, so each behaves as a plain FeatureDef.
 */
package utils;

/**
 * A named debug feature with a Boolean value: its default, off unless given.
 */
public class FeatureDef {

    /**
     * Each constant uses the one-argument constructor, so its default, and thus what getValue
     * returns here, is Boolean.FALSE.
     */
    public static final FeatureDef UPLOAD_ANY_TIME = new FeatureDef("Allow log upload at any time");
    public static final FeatureDef HUNGARIAN = new FeatureDef("Hungarian language");
    public static final FeatureDef EXTENDED_LOGGING = new FeatureDef("Extended debug logging");
    public static final FeatureDef DEBUG_FEATURES = new FeatureDef("Debug features");
    public static final FeatureDef CHECKS = new FeatureDef("Strict argument checks");

    public final String name;
    public final Boolean defaultValue;

    public FeatureDef(String name) {
        this(name, Boolean.FALSE);
    }

    /**
     * The default may be null; getOrDefault then answers with its fallback, and toString prints
     * "name=null".
     */
    public FeatureDef(String name, Boolean defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public Boolean getValue() {
        return defaultValue;
    }

    /**
     * A null value counts as off here.
     */
    public boolean get() {
        return getOrDefault(false);
    }

    public boolean getOrDefault(boolean fallback) {
        Boolean value = getValue();
        return value != null ? value : fallback;
    }

    public boolean isEnabled() {
        return get();
    }

    public static boolean isUploadAllowed() {
        return UPLOAD_ANY_TIME.isEnabled();
    }

    public static boolean isHungarianEnabled() {
        return HUNGARIAN.isEnabled();
    }

    public static boolean isExtendedLogging() {
        return EXTENDED_LOGGING.isEnabled();
    }

    public static boolean isDebugFeatureEnabled() {
        return DEBUG_FEATURES.isEnabled();
    }

    public static boolean checksEnabled() {
        return CHECKS.isEnabled();
    }

    @Override
    public String toString() {
        return name + "=" + getValue();
    }

    /** A flag forced on or off from the debug settings. */
    public static class ForcedFlag extends FeatureDef {
        public ForcedFlag(String name) {
            super(name);
        }
    }

    /** A feature shown under its title in the debug settings. */
    public static class Titled extends FeatureDef {
        public Titled(String name) {
            super(name);
        }
    }

    public static class NamedFeature extends FeatureDef {
        public NamedFeature(String name) {
            super(name);
        }
    }

    public static class Flag extends FeatureDef {
        public Flag(String name) {
            super(name);
        }
    }
}
