/*
 * Reports whether manual order time is supported and whether the order is new.
 */
package atws.shared.activity.orders;

public interface OrderStateProvider {
    boolean isManualOrderTimeSupported();
    boolean isNewOrder();
}
