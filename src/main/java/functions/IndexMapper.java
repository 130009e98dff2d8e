package functions;

/**
 * The key mapper (mapping.IndexMapper) under this package's name.
 */
public interface IndexMapper<K, V> extends mapping.IndexMapper<K, V> {
}
