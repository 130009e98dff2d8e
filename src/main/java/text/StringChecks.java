package text;

/**
 * The shared string helpers (text.StringUtils) under this package's name.
 */
public class StringChecks extends text.StringUtils {
}
