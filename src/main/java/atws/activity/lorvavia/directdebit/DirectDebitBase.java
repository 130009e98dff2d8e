/*
 * Declares an empty abstract class with no fields or methods.
 */
package atws.activity.lorvavia.directdebit;

public abstract class DirectDebitBase {
}
