/*
 * Declares a single no-argument method, invalidateMeasureCache, for implementers to provide.
 */
package atws.shared.ui.component;

public interface MeasureCacheInvalidator {
    public void invalidateMeasureCache();
}
