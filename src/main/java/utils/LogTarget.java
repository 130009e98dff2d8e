package utils;

/**
 * The app's default switches (DefaultsHolder.DEFAULT). All are off until apply() reads them, at
 * the start, from the system properties defaults.enabled, defaults.locked, defaults.primary,
 * defaults.secondary, defaults.override and defaults.allowed ("true" turns one on).
 */
public abstract class LogTarget implements DefaultSetting, DefaultsSettings, DefaultFlags {

    private volatile boolean enabled;
    private volatile boolean locked;
    private volatile boolean primary;
    private volatile boolean secondary;
    private volatile boolean overrideOn;
    private volatile boolean allowed;

    public void apply() {
        enabled = Boolean.getBoolean("defaults.enabled");
        locked = Boolean.getBoolean("defaults.locked");
        primary = Boolean.getBoolean("defaults.primary");
        secondary = Boolean.getBoolean("defaults.secondary");
        overrideOn = Boolean.getBoolean("defaults.override");
        allowed = Boolean.getBoolean("defaults.allowed");
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean isPrimary() {
        return primary;
    }

    @Override
    public boolean isSecondary() {
        return secondary;
    }

    @Override
    public boolean isOverrideOn() {
        return overrideOn;
    }

    public boolean isAllowed() {
        return allowed;
    }
}
