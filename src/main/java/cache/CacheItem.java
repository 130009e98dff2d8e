package cache;

/**
 * An entry of a cache that can free its resources.
 */
public interface CacheItem {

    void recycle();

    String getKey();

    String describe();

    boolean matchesKey(Object key);
}
