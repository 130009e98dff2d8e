/*
 * Contract-details URL logic that passes its params and callback straight to the parent and
 * changes one thing: URL parameters are injected by APPEND.
 */
package atws.activity.contractdetails;

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.web.WebAppParams;

public class AppendUrlContractDetails extends ContractDetailsUrlLogic {

    public AppendUrlContractDetails(WebAppParams params, RestWebAppUrlLogic.UrlLogicCallback callback) {
        super(params, callback);
    }

    @Override
    public RestWebAppUrlLogic.UrlParamInjectMethod getUrlParamInjectMethod() {
        return RestWebAppUrlLogic.UrlParamInjectMethod.APPEND;
    }

}
