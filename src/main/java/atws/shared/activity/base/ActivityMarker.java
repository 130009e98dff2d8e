package atws.shared.activity.base;

/**
 * Empty marker base class.
 */
public abstract class ActivityMarker {
}
