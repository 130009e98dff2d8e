/*
 * Starts the web app at the params' own start URL, with no SSO parameters, and turns SSO skip on
 * when the params don't specify it.
 */
package atws.activity.melneno.restapiwebapp

import atws.shared.web.WebAppParams
import ssoserver.RestWebAppSsoParamsMgr

class SsoSkipUrlLogic(params: WebAppParams?, provider: RestWebAppUrlLogic.UrlLogicCallback) : RestWebAppUrlLogic(params, provider) {
    override fun buildStartUrl(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
        // The SSO holder is ignored, and null params or a null start URL give an empty builder.
        return StringBuilder(params?.startUrl() ?: "")
    }

    init {
        if (params != null && !params.hasSsoSkip()) {
            logger.warning(" init data has no instructions about SSO skip")
            params.setSsoSkip(true)
        }
    }
}
