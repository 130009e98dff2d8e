package app.alerts2;

import atws.shared.activity.base.ActivityHost;

public interface OrderSubscription
{
    void onSubmit(Long orderId, boolean isTWS, boolean sendOrder);

    AlertPresenter.DeleteConfirmation getOrderDetails();

    /**
     * PriceRules comes from atws.shared.activity.base.ActivityHost, not this package.
     */
    ActivityHost.PriceRules getPriceRules();
}
