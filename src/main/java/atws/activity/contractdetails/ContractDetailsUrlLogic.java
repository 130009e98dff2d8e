/*
 * URL logic for the contract details web app. Both URL parameters and extra parameters are
 * injected with REPLACE, and a conid is required. conid parses it from the web app params'
 * conidExchange string, and logs and returns null when the params are missing.
 */
package atws.activity.contractdetails;

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.web.WebAppParams;

import app.contracts.ConidExchange;

public class ContractDetailsUrlLogic extends RestWebAppUrlLogic {

    public ContractDetailsUrlLogic(WebAppParams params, UrlLogicCallback callback) {
        super(params, callback);
    }

    @Override
    public UrlParamInjectMethod urlParamInjectMethod() {
        return UrlParamInjectMethod.REPLACE;
    }

    @Override
    public UrlParamInjectMethod extraParamInjectMethod() {
        return UrlParamInjectMethod.REPLACE;
    }

    @Override
    public boolean requiresConid() {
        return true;
    }

    @Override
    public Integer conid() {
        if (webAppParams != null) {
            return new ConidExchange(webAppParams.getConidExchange()).conid();
        } else {
            ContractDetailsActUtils.logMissedConidEx(logger, "Webapp init data was not initialized");
        }
        return null;
    }


}
