/*
 * Contract for caching integer colors by color id; lookup returns a boxed Integer.
 */
package atws.shared.util;

public interface ColorCacheAccess {
    Integer getColorFromCache(int colorId);
    void saveColorToCache(int colorId, int color);
}
