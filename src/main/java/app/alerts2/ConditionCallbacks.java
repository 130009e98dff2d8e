/*
 * Adds to the condition subscription: order submission, the delete-confirmation details, error and
 * caption display, and an order update that takes a Runnable.
 */
package app.alerts2;

import app.alerts.Alert;

public interface ConditionCallbacks extends ConditionSubscription
{
    void onSubmit(Long orderId, boolean submitNow, boolean createIfNotExists);

    AlertPresenter.DeleteConfirmation getOrderDetails();

    void showError(String error);

    void setCaption(String caption);

    void updateOrder(boolean applyPriorityRule, Alert order, boolean createIfNotExists, Boolean alwaysAllow, Runnable onProcess);
}
