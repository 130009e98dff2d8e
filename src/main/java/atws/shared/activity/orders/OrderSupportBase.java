/*
 * Empty abstract base with no members; subclasses inherit nothing from it.
 */
package atws.shared.activity.orders;

public abstract class OrderSupportBase {

}
