/*
 * Asks the links cache for the SSO link, plus deposit, withdrawal and REST API links in an impact
 * build that is not in restricted mode. The callback logs the delivered map and passes its SSO
 * list to the server request layer. Errors are only logged as warnings.
 */
package app.sso2;

import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;
import control.LinksCache;

import text.Logger;
import text.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.links.LinksCallback;

import ssoserver.ServerRequest;

import utils.Logger2;
import utils.NamedLogger;

public abstract class SsoLinksRequest {

    public static final Logger LOGGER = new NamedLogger("SsoLinks");

    public static Logger getLogger() {
        return LOGGER;
    }

    public static void requestSsoLinks() {
        List<String> urls = new ArrayList<String>();
        urls.add("SSO");

        if (AllowedFeatures.isImpactBuild() && !AllowedFeatures.isRestrictedMode()) {
            urls.add("account_deposit");
            urls.add("account_withdraw");
            urls.add("rest_api");
        }

        LinksCache.getInstance().requestLinksIfMissing(urls, new LinksCallback() {
            @Override
            public void onError(String msg) {
                Logger2.warning("requestSsoLinks.ILinksProcessor.fail: " + msg);
            }

            @Override
            public void deliver(Map result) {
                // The map's string form is passed through buildLoginsString only when it is not
                // empty; otherwise it is logged as it is.
                String logins = result.toString();
                if (StringUtils.isNotEmpty(logins)) {
                    logins = BaseUIUtil.buildLoginsString(logins);
                }
                getLogger().log("requestSsoLinks.ILinksProcessor.onLinks: " + logins);
                // If the result has no SSO entry, get returns null and null is handed on.
                ServerRequest.setSsoLinks((List) result.get("SSO"));
            }
        });
    }
}
