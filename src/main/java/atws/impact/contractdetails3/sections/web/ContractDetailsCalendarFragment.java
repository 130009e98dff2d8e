/*
 * Web-app section for the contract-details calendar. It creates a
 * ContractDetailsCalendarSubscription from the section's parameters. On account change it
 * resubscribes it, or logs an error when no subscription exists yet.
 */
package atws.impact.contractdetails3.sections.web;

import account.Account;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

public class ContractDetailsCalendarFragment extends ContractDetailsWebappFragment<ContractDetailsCalendarSubscription> {
    @Override
    public ContractDetailsCalendarSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        return new ContractDetailsCalendarSubscription(key, params);
    }

    @Override
    public String loggerName() {
        return "ContractDetailsCalendarFragment";
    }

    @Override
    public void onAccountChanged(Account account) {
        ContractDetailsCalendarSubscription subscription = getSubscription();

        // With no subscription yet, the account change is only logged and nothing is reloaded.
        if (subscription != null) {
            subscription.resubscribe();
        } else {
            logger().err(".onAccountChanged can't resubscribe. Subscription was not found");
        }
    }
}
