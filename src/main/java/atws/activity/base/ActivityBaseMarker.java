/*
 * Empty abstract class with no members, state or behavior.
 */
package atws.activity.base;

public abstract class ActivityBaseMarker {
}
