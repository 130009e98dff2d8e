/*
 * Empty generic base type for order parameters, declaring no members.
 */
package atws.shared.activity.orders;

public abstract class OrderParamBase<T> {
}
