/*
 * Empty abstract class with no members; it can only be subclassed.
 */
package atws.shared.ui;

public abstract class ReservedBaseOne {
}
