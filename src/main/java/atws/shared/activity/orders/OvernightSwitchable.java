/*
 * Lets an order view switch its order to overnight trading.
 */
package atws.shared.activity.orders;

public interface OvernightSwitchable {

    void switchToOvernightTrading();
}
