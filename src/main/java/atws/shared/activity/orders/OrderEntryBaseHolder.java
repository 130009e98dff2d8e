/*
 * Empty abstract class for subclasses to extend; it declares no state or behavior.
 */
package atws.shared.activity.orders;

public abstract class OrderEntryBaseHolder {
}
