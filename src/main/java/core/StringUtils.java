package core;

/**
 * The shared string helpers (text.StringUtils) under this package's name.
 */
public class StringUtils extends text.StringUtils {
}
