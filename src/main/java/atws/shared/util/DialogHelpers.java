/*
 * Declares an abstract class with no members and no behaviour.
 */
package atws.shared.util;

public abstract class DialogHelpers {
}
