/*
 * Declares an empty abstract class that has no fields or methods.
 */
package atws.shared.app;

/**
 * Holds no members, so it adds nothing to a subclass.
 */
public abstract class AppStateMarker {
}
