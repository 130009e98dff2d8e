package utils;

/**
 * The primary and secondary defaults.
 */
public interface DefaultsSettings {

    boolean isPrimary();

    boolean isSecondary();
}
