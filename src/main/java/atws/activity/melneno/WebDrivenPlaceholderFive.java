/*
 * Declares an empty abstract class with no fields or methods.
 */
package atws.activity.melneno;

public abstract class WebDrivenPlaceholderFive {
}
