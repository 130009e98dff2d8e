package mapping;

/**
 * Maps a key (often an index) to a value.
 */
public interface IndexMapper<K, V> {

    V map(K key);
}
