/*
 * An empty abstract base class; it declares no fields, constructors or methods.
 */
package atws.shared.ui;

public abstract class BaseItemHolder {
}
