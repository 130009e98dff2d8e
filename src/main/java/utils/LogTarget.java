package utils;

/**
 * Default switches (DefaultSetting, DefaultsSettings, DefaultFlags) that apply() reads; LogTargetImpl
 * holds them (DefaultsHolder.DEFAULT). Other implementers, such as the receivers of expanded rows,
 * keep them all off.
 */
public interface LogTarget extends DefaultSetting, DefaultsSettings, DefaultFlags {

    default void apply() {
    }

    @Override
    default boolean isEnabled() {
        return false;
    }

    @Override
    default boolean isLocked() {
        return false;
    }

    @Override
    default boolean isPrimary() {
        return false;
    }

    @Override
    default boolean isSecondary() {
        return false;
    }

    @Override
    default boolean isOverrideOn() {
        return false;
    }

    default boolean isAllowed() {
        return false;
    }
}
