/*
 * Abstract base type that declares no fields, methods or constructors.
 */
package atws.shared.ui;

public abstract class PlaceholderBase {
}
