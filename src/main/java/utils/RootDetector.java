package utils;

/**
 * Tells whether the device is rooted.
 */
public interface RootDetector {

    boolean isRooted();

    /** What showed the root, for the login message. */
    String getDetails();
}
