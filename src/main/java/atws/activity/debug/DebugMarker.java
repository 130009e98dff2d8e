/*
 * Empty abstract class; it declares no members, so extending it adds only the type itself.
 */
package atws.activity.debug;

public abstract class DebugMarker {
}
