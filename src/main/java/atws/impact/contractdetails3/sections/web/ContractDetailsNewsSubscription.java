/*
 * Web-app subscription for the contract-details news page. It fixes the path template to
 * "news/{conid}" and fills the conid placeholder by replacement. The conid comes from the conId
 * field that the news fragment sets from the first usable record. Until then it is parsed from the
 * init data's conid-exchange, and it is null when there is no init data. The inner URL logic reads
 * the outer instance through the static accessors.
 */
package atws.impact.contractdetails3.sections.web;

import app.contracts.ConidExchange;
import app.impact4.ImpactLensUrlLogic;

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

public class ContractDetailsNewsSubscription extends ContractDetailsWebappSubscription
{
    /**
     * Null until the fragment sets it from the first usable record. Until then, conid()
     * falls back to the init data.
     */
    public Integer conId;

    public ContractDetailsNewsSubscription(BaseSubscription.SubscriptionKey key, WebAppParams initData) {
        // initData must be non-null: withPathTemplate is called on it before the super constructor
        // runs, which is why the news fragment swaps a null argument for an empty WebAppParams.
        super(key, initData.withPathTemplate("news/{conid}"));
    }

    public static Integer conIdOf(ContractDetailsNewsSubscription subscription) {
        return subscription.conId;
    }

    public static WebAppParams initDataOf(ContractDetailsNewsSubscription subscription) {
        return subscription.initData;
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new ContractDetailsNewsUrlLogic(this, getInitData());
    }

    public Integer getConId() {
        return conId;
    }

    /**
     * Takes a primitive int, so once set the field cannot be reset to null through this setter.
     */
    public void setConId(int conId) {
        this.conId = conId;
    }

    @Override
    public String loggerName() {
        return "ContractDetailsNewsWebappSubscription";
    }

    public class ContractDetailsNewsUrlLogic extends ImpactLensUrlLogic {
        public ContractDetailsNewsUrlLogic(RestWebAppUrlLogic.UrlLogicCallback sub, WebAppParams initData) {
            super(sub, initData);
        }

        @Override
        public RestWebAppUrlLogic.UrlParamInjectMethod getUrlParamInjectMethod() {
            // REPLACE means the conid is substituted into the {conid} placeholder of the path
            // template set in the constructor.
            return RestWebAppUrlLogic.UrlParamInjectMethod.REPLACE;
        }

        @Override
        public boolean requiresConid() {
            return true;
        }

        @Override
        public boolean isUnsupported() {
            return false;
        }

        @Override
        public Integer conid() {
            // A conid set by the fragment wins over the one in the init data.
            Integer conId = ContractDetailsNewsSubscription.conIdOf(ContractDetailsNewsSubscription.this);

            if (conId != null) {
                return conId;
            }

            WebAppParams initData = ContractDetailsNewsSubscription.initDataOf(ContractDetailsNewsSubscription.this);

            // Example: if initData is null and no conId was set, the result is null; otherwise the
            // conid is parsed out of the init data's conid-exchange string.
            return initData != null ? Integer.valueOf(new ConidExchange(initData.getConidExchange()).getConid()) : null;
        }

        @Override
        public String getPageKey() {
            return "CD";
        }
    }
}
