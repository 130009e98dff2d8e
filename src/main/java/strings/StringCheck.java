package strings;

/**
 * The shared string helpers (text.StringUtils) under this package's name.
 */
public class StringCheck extends text.StringUtils {
}
