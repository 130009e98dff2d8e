package app.alerts2;

import atws.shared.activity.base.ActivityHost;

public interface OrderSubscription
{
    void onSubmit(Long orderId, boolean isTWS, boolean sendOrder);

    AlertPresenter.DeleteConfirmation getOrderDetails();

    /**
     * The host's message state (atws.shared.activity.base.ActivityHost), which shows the alerts'
     * messages.
     */
    ActivityHost.MessageAction getPriceRules();
}
