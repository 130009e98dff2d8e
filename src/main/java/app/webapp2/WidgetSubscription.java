/*
 * Drives a web widget: it loads with the default data handler, builds its URL through
 * WidgetUrlLogic, is unsubscribed on disconnect, and records the request id from onWebappReady as
 * the widget id. WidgetUrlLogic takes the web app's URL as its base, uses REPLACE param injection,
 * and after the nt parameter from NtUrlLogic sets the widgets parameter from the web app params,
 * replacing its value in place when the URL already carries one.
 */
package app.webapp2;

import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.lens.LensSentDataHandler;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import ssoserver.RestWebAppSsoParamsMgr;

import text.StringUtils;

import utils.Logger2;
import utils.MacAddressProvider;
import utils.UrlParams;

public class WidgetSubscription extends LensSentDataHandler {

    public String m_widgetId;

    public WidgetSubscription(BaseSubscription.SubscriptionKey key, WebAppParams wSubParams) {
        super(key, wSubParams);
    }

    @Override
    public BaseSubscription.SurvivalLevel getSurvivalLevel() {
        return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
    }

    @Override
    public WebDrivenSubscription.DataHandler createDataHandler() {
        return new WebDrivenSubscription.DefaultDataHandler();
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new WidgetUrlLogic(initData, this);
    }

    @Override
    public void onWebappReady(String reqId, Integer reqVersion) {
        // Stored before super so the widget id is set by the time the base handling runs.
        m_widgetId = reqId;
        super.onWebappReady(reqId, reqVersion);
    }

    public String getWidgetId() {
        return m_widgetId;
    }

    public static class WidgetUrlLogic extends NtUrlLogic {

        public WidgetUrlLogic(WebAppParams wParams, RestWebAppUrlLogic.UrlLogicCallback logicCallback) {
            super(wParams, logicCallback);
        }

        @Override
        public String getBaseUrl() {
            return webAppParams.getUrl();
        }

        @Override
        public RestWebAppUrlLogic.UrlParamInjectMethod getParamInjectMethod() {
            return RestWebAppUrlLogic.UrlParamInjectMethod.REPLACE;
        }

        @Override
        public boolean hasBaseUrl() {
            return StringUtils.isNotEmpty(webAppParams.getUrl());
        }

        @Override
        public boolean isWidgetMode() {
            return true;
        }

        @Override
        public StringBuilder composeUrl(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws RestWebAppUrlLogic.URLComposeException {
            StringBuilder sb = super.composeUrl(ssoParams);

            String widgetsParamValue = webAppParams.getWidgetsParam();
            // An empty widgets value leaves the URL unchanged; otherwise an existing widgets= is
            // rewritten and a missing one is added.
            if (!StringUtils.isEmpty(widgetsParamValue)) {
                if (UrlParams.hasParam(sb, "widgets=")) {
                    return replaceWidgetsParamValue(sb, widgetsParamValue);
                } else {
                    sb = UrlParams.addParam(sb, "widgets", widgetsParamValue);
                }
            }
            return sb;
        }

        public static StringBuilder replaceWidgetsParamValue(StringBuilder originUrl, String newParamValue) {
            StringBuilder newUrl = originUrl;
            // Replaces only the text between the first "widgets=" and the next "&": with
            // "/w?a=1&widgets=x&b=2" and "y" the result is "/w?a=1&widgets=y&b=2"; with no "&"
            // after it, everything after the old value is dropped. Without a match or with an
            // empty value the original builder is returned.
            int wStartInc = originUrl.indexOf("widgets=");
            if (wStartInc > -1 && StringUtils.isNotEmpty(newParamValue)) {
                int wEnd = originUrl.indexOf("&", wStartInc);
                StringBuilder sb = new StringBuilder();
                sb.append(originUrl.substring(0, wStartInc + "widgets=".length())).append(newParamValue);
                sb.append(wEnd > 0 ? originUrl.substring(wEnd) : "");
                newUrl = sb;
            }

            // The new URL is logged only when a MacAddressProvider exists and reports secure.
            if (MacAddressProvider.getInstance() != null && MacAddressProvider.getInstance().isSecure()) {
                Logger2.log("WebAppURLLogic.replaceWidgetsParamValue new URI: " + newUrl);
            }
            return newUrl;
        }
    }

}
