/*
 * Empty abstract base for order entry helpers; it declares no members.
 */
package atws.shared.activity.orders;

public abstract class OrderEntryBaseHelper {

}
