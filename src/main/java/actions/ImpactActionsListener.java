/*
 * Callback contract for opening order editing, starting a switch, and reporting chart readiness.
 */
package actions;

import orders.OrderRecord3;

public interface ImpactActionsListener {
    void openOrderEditActivity(OrderRecord3 model);
    void startRoRwSwitch();
    void tvChartInitialized();
}
