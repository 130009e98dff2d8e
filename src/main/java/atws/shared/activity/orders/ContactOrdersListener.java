/*
 * Single-method callback: implementers react to contact order changes through updateContactOrders.
 */
package atws.shared.activity.orders;

public interface ContactOrdersListener {
    void updateContactOrders();
}
