/*
 * Final class with no fields or methods.
 */
package atws.activity.orders.orderconditions;

public final class OrderConditionsHelper {
}
