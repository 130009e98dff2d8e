/*
 * Declares an empty abstract class with no fields or methods.
 */
package atws.shared.util;

public abstract class PlaceholderUtils {}
