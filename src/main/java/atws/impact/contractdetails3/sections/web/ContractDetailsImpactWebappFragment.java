/*
 * Web-app section that creates a ContractDetailsImpactSubscription. On account change it
 * resubscribes that subscription, or logs an error when none exists yet.
 */
package atws.impact.contractdetails3.sections.web;

import account.Account;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

public class ContractDetailsImpactWebappFragment extends ContractDetailsWebappFragment<ContractDetailsImpactSubscription> {
    @Override
    public ContractDetailsImpactSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        return new ContractDetailsImpactSubscription(key, params);
    }

    @Override
    public String loggerName() {
        return "ContractDetailsImpactWebappFragment";
    }

    @Override
    public void onAccountChanged(Account account) {
        ContractDetailsImpactSubscription subscription = getSubscription();
        // Without a subscription the account switch is only logged; the web app keeps its old
        // state.
        if (subscription != null) {
            subscription.resubscribe();
        } else {
            logger().err(".onAccountChanged can't resubscribe. Subscription was not found");
        }
    }
}
