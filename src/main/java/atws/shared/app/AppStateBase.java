/*
 * Declares an empty abstract class with no fields or methods of its own.
 */
package atws.shared.app;

/**
 * Nothing in it; any state or behavior sits in its subclasses.
 */
public abstract class AppStateBase {
}
