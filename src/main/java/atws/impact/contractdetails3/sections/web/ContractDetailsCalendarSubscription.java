/*
 * Web-app subscription for the contract-details calendar. It is identical to its base except that
 * it builds its URL with AppendUrlContractDetails, passing the init parameters and itself as the
 * URL callback.
 */
package atws.impact.contractdetails3.sections.web;

import atws.activity.contractdetails.AppendUrlContractDetails;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

public class ContractDetailsCalendarSubscription extends ContractDetailsWebappSubscription {
    public ContractDetailsCalendarSubscription(BaseSubscription.SubscriptionKey key, WebAppParams initData) {
        super(key, initData);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new AppendUrlContractDetails(initData, this);
    }
}
