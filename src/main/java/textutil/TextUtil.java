package textutil;

/**
 * The shared string helpers (text.StringUtils) under this package's name.
 */
public class TextUtil extends text.StringUtils {
}
