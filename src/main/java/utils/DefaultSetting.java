package utils;

/**
 * A default switch that the user may not change while it is locked.
 */
public interface DefaultSetting {

    boolean isEnabled();

    boolean isLocked();
}
