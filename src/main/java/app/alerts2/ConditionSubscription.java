/*
 * Declares listener registration, order access and copy, refresh, checked flags and row access for
 * condition screens.
 */
package app.alerts2;

import app.alerts.Alert;

import java.util.List;

public interface ConditionSubscription
{
    void setListener(OrderFormPanel orderFormPanel);

    Alert getOrder();

    void refresh();

    boolean[] getChecked();

    Alert getOrderCopy();

    List getRows();
}
