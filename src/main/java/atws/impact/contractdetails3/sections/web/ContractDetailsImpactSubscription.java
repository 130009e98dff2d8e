/*
 * Web-app subscription whose URL logic always reports the section as unsupported. Its nested logic
 * returns the literal "unsupported" as the URL whatever the account is. It also overrides
 * isUnsupported to return true.
 */
package atws.impact.contractdetails3.sections.web;

import account.Account;

import atws.activity.contractdetails.ContractDetailsUrlLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

public class ContractDetailsImpactSubscription extends ContractDetailsWebappSubscription {
    public ContractDetailsImpactSubscription(BaseSubscription.SubscriptionKey key, WebAppParams initData) {
        super(key, initData);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        // initData is the inherited field set by the constructor, so it must not be called before
        // super(key, initData) has run.
        return new ImpactUnsupportedUrlLogic(initData, this);
    }

    public static class ImpactUnsupportedUrlLogic extends ContractDetailsUrlLogic {
        public ImpactUnsupportedUrlLogic(WebAppParams initData, RestWebAppUrlLogic.UrlLogicCallback callback) {
            super(initData, callback);
        }

        @Override
        public String buildUrl(Account account) {
            // The account argument is ignored; every account gets the same marker string.
            return "unsupported";
        }

        @Override
        public boolean isUnsupported() {
            return true;
        }
    }
}
