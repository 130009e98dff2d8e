/*
 * Base URL logic for web apps that adds the request's codes as an "nt" parameter and exposes the
 * requested maximum result count.
 */
package app.webapp2;

import android.text.TextUtils;

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.web.WebAppParams;

import com.connection.fix.FixUtils;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.UrlParams;

public abstract class NtUrlLogic extends RestWebAppUrlLogic {

    public final String exchanges;
    public final Integer maxResults;

    public NtUrlLogic(WebAppParams wParams, RestWebAppUrlLogic.UrlLogicCallback logicCallback) {
        super(wParams, logicCallback);
        String[] nts = wParams.getNtCodes();
        // Codes are joined with FixUtils.DELIMITER, so A and B become A, the delimiter, then B;
        // with no codes the field is null and composeUrl adds no nt parameter.
        exchanges = nts == null ? null : TextUtils.join(FixUtils.DELIMITER, nts);
        maxResults = wParams.maxResults();
    }

    @Override
    public boolean needsUrlParams() {
        return true;
    }

    @Override
    public StringBuilder composeUrl(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws RestWebAppUrlLogic.URLComposeException {
        StringBuilder sb = super.composeUrl(ssoParams);
        if (exchanges != null) {
            UrlParams.appendParam(sb, "nt", exchanges);
        }
        return sb;
    }

    @Override
    public Integer getMaxResults() {
        return maxResults;
    }
}
