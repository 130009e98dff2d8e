/*
 * Abstract class that declares no members of its own, so subclasses inherit nothing beyond the
 * type.
 */
package atws.activity.debug;

public abstract class DebugBase {
}
