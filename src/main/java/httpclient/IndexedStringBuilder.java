package httpclient;

/**
 * The text builder and mask helpers (strings.IndexedStringBuilder) under this package's name.
 */
public class IndexedStringBuilder extends strings.IndexedStringBuilder {
}
