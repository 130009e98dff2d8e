/*
 * Declares an empty abstract callbacks type with no fields or methods.
 */
package atws.shared.activity.orders;

public abstract class ConditionsCallbacks {
}
