package utils;

/**
 * What the device check found that makes a connection less safe (a rooted device).
 */
public interface ConnectionConfig {

    boolean hasVulnerabilities();

    boolean isCrashlyticsRooted();

    /** The build property that showed root, or null. */
    String buildProp();

    /** The package of a rooting app found on the device, or null. */
    String rootedApk();

    /** The paths of the su binaries found on the device, or null. */
    String suBinaries();
}
