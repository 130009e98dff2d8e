/*
 * Holds a bitmap keyed by a string, plus an optional error text, so one object can serve both as a
 * cache entry and as an expandable item. The key is returned as both the cache key and the id.
 * Matching compares any object to the key through StringUtils.equalsSafe. Both release and recycle
 * recycle the held bitmap when there is one.
 */
package atws.shared.ui.table;

import android.graphics.Bitmap;

import cache.CacheItem;

import common.ExpandableItem;

import text.StringUtils;

public class BitmapItem implements CacheItem, ExpandableItem {
    public final String key;
    public Bitmap bitmap;
    public String error;

    public BitmapItem(String s) {
        key = s;
    }

    /**
     * The copy shares the same Bitmap object, so recycling either copy recycles the bitmap the
     * other one holds.
     */
    public BitmapItem(BitmapItem t) {
        this.key = t.key;
        this.bitmap = t.bitmap;
        this.error = t.error;
    }

    @Override
    public void recycle() {
        // A null bitmap makes recycle a no-op.
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String describe() {
        return key + " img=" + bitmap + " err " + error;
    }

    @Override
    public boolean matchesKey(Object o) {
        return StringUtils.equalsSafe(o, key);
    }

    /**
     * Replaces both fields at once; the previous bitmap is not recycled by this call.
     */
    public void setBitmap(Bitmap b, String err) {
        bitmap = b;
        error = err;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public void release() {
        recycle();
    }

    @Override
    public String getId() {
        return key;
    }

    @Override
    public String toDebugString() {
        return describe();
    }

    @Override
    public boolean matches(Object item) {
        return matchesKey(item);
    }
}
