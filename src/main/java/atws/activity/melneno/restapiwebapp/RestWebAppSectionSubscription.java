/*
 * Drives one REST web-app section embedded in contract details. The constructor builds web-app
 * params for the section and record and wraps them in a SectionUrlLogic; subscribing loads that
 * logic, and unsubscribing releases it while the same instance stays for later subscriptions.
 * Web-app actions reach the URL logic before the base handler. The autoLoad and ssoOk flags,
 * together with the conid, gate automatic loading and the view's show-more link, and the inner
 * SectionUrlLogic reads the outer conid and contract string to build its URL.
 */
package atws.activity.melneno.restapiwebapp;

import android.app.Activity;
import android.content.Intent;

import app.navigation.NavigationHub;
import app.webapp.performance.PerformanceDetailsWebViewWrapper;
import app.webapp3.ContractDetailsWebAppSection;

import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.AppSettings;
import atws.shared.util.RequestCodes;
import atws.shared.web.WebAppParams;

import app.contracts.ConidExchange;
import control.Record;

import text.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.webapp2.NtUrlLogic;

import utils.Logger2;
import utils.MacAddressProvider;

import melneno.CustomDataFiller;
import melneno.WebAppUrlHolder;
import melneno.WebDrivenCommand;

public class RestWebAppSectionSubscription extends ContractDetailsWebAppSection {
    public boolean autoLoad;
    public Integer conid;
    /**
     * Cleared by handleError and set again when a URL holder reports SSO enabled; the section view
     * shows its show-more link only while this is true.
     */
    public boolean ssoOk = true;
    public final AppSettings subscriptionParams;
    public final Record record;
    public final SectionUrlLogic urlLogic;
    private String m_conidEx;


    public RestWebAppSectionSubscription(AppSettings subscriptionParams, boolean isAutoLoad, Record record) {
        super(subscriptionParams.getId());
        this.subscriptionParams = subscriptionParams;
        this.autoLoad = isAutoLoad;
        this.record = record;

        AppSettings.SectionInfo detailsPageInfo = subscriptionParams.getSectionInfo();

        // The key is the record's conid as text, so conid 12345 gives the key "12345".
        WebAppParams params = new WebAppParams()
                .setSectionId(detailsPageInfo.getKey())
                .setConid(getConid())
                .setKey(String.valueOf(record.getConid()));

        String storedUrl = AppConfig.INSTANCE.getReuters2NossoCustomUrl();
        // A custom URL is used only when both checks pass, and it also skips SSO.
        boolean useCustomUrl = MacAddressProvider.getInstance().isSecure() && StringUtils.isNotEmpty(storedUrl);

        if (useCustomUrl) {
            params.setUrl(storedUrl);
            params.setSkipSso(true);
            Logger2.info("RestWebAppSectionSubscription: is using custom URL, it will skip SSO authentication");
        } else {
            params.setUrl(detailsPageInfo.getUrl());
        }

        // Built last so the params are complete; subclasses can swap the logic by overriding
        // createUrlLogic.
        this.urlLogic = createUrlLogic(params);
    }


    @Override
    public String getUniqueKey() {
        // Appending webViewKey keeps two sections with the same base key distinct.
        return super.getUniqueKey() + "_" + webViewKey;
    }


    @Override
    public BaseSubscription.SurvivalLevel getSurvivalLevel() {
        return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
    }


    @Override
    public String getHtmlFileName() {
        // For example, a section named news gives news.html.
        return subscriptionParams.getName() + ".html";
    }


    public Integer getConid() {
        return conid;
    }


    public void setConid(Integer conid) {
        this.conid = conid;
    }


    /** The contract (conid@exchange) of the section, set from the record when none is set yet. */
    public String getSubscriptionParams() {
        return m_conidEx;
    }

    public void setSubscriptionParams(ConidExchange conidEx) {
        // Stores the combined conid and exchange string, or null for a null argument.
        m_conidEx = conidEx != null ? conidEx.conidEx() : null;
    }

    public SectionUrlLogic createUrlLogic(WebAppParams initData) {
        return new SectionUrlLogic(initData, this);
    }


    public boolean isSsoOk() {
        return ssoOk;
    }

    public void openMoreUrl(String title) {
        final Activity a = activity();
        // A destroyed activity can't start another, so the call ends after logging.
        if (a == null || a.isDestroyed()) {
            logger().err(".openMoreUrl: activity is null OR already destroyed");
            return;
        }

        String sectionName = subscriptionParams.getSectionInfo().getKey();
        Integer conid = getConid();
        logger().log(String.format("RestWebAppSectionSubscription.openMoreUrl %s (%s)", sectionName, conid));

        // The intent combines the section key, both conids, the record's exchange, the title and
        // page code "CD"; the started activity's result returns under OPEN_MORE_URL.
        Intent intent = NavigationHub.getRowIntents().createIntent(a, sectionName, conid, record.getExchange(), record.getConid(), title, "CD", null);
        if (intent != null) {
            a.startActivityForResult(intent, RequestCodes.OPEN_MORE_URL);
        } else {
            logger().err(".openMoreUrl: can't start new activity, FUNDAMENTALS webapp descriptor is missing.");
        }
    }

    @Override
    public boolean handleError(int errorCode, String errorMsg) {
        // Cleared before the bridge check, so even an error that is not shown hides the show-more
        // link on its next update.
        ssoOk = false;
        PerformanceDetailsWebViewWrapper consumer = (PerformanceDetailsWebViewWrapper) getWebAppBridge();
        if (consumer == null) {
            Logger2.error("RestWebAppSectionSubscription.onSsoRequestFailed: no consumer found");
            // Returning false reports the error as not handled.
            return false;
        } else {
            WebDrivenHost.showLoadResult(errorCode, errorMsg, consumer);
            return true;
        }
    }

    @Override
    public boolean onUrlHolder(WebAppUrlHolder urlHolder) {
        // Only sets the flag; a holder without SSO leaves the previous value.
        if (urlHolder.isSsoEnabled()) {
            ssoOk = true;
        }

        boolean result = super.onUrlHolder(urlHolder);
        if (result) {
            // Load completion is signalled only when the base class accepted the holder.
            WebDrivenSubscription.notifyLoadDone(true, getWebAppBridge());
        }
        return result;
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    /** The section became visible or hidden: it loads only while visible. */
    public void updateVisibility(boolean isVisible) {
        setAutoLoad(isVisible);
    }

    @Override
    public CustomDataFiller getCustomDataFiller() {
        return null;
    }

    @Override
    public void clearState() {
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.FUNDUMENTALS;
    }

    @Override
    public void onSubscribeImpl() {
        Logger2.log(toString() + ".onSubscribeImpl", true);
        urlLogic.load();
    }

    @Override
    public String loggerName() {
        return "RestWebAppSectionSubscription";
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + subscriptionParams.getId() + ";conidForURL=" + getConid();
    }

    @Override
    public boolean shouldAutoLoad() {
        // All four must hold: the base conditions, visibility, a known conid and a non-empty URL.
        return super.shouldAutoLoad() && autoLoad && getConid() != null && !StringUtils.isEmpty(getWebAppUrl());
    }

    @Override
    public void unsubscribe() {
        Logger2.log("RestWebAppSectionSubscription.unsubscribe", true);
        // Releases the URL logic without dropping it; the final field is reused by the next
        // onSubscribeImpl.
        urlLogic.release();
        stopSubscription(true);
    }

    @Override
    public String handleAction(JSONObject message, String action) throws JSONException {
        // A handled action sends no reply (null); others go to the base handler.
        boolean handled = urlLogic.handleWebAppAction(action, getWebAppBridge());
        if (handled) {
            return null;
        } else {
            return super.handleAction(message, action);
        }
    }

    @Override
    public void onUrlReceived(String url, String phxUrl) {
        // Only a URL that differs from the current one goes to the base handling.
        if (!Logger2.urlsMatch(getWebAppUrl(), url)) {
            super.onUrlReceived(url, phxUrl);
        }
    }

    public class SectionUrlLogic extends NtUrlLogic {
        public SectionUrlLogic(WebAppParams initData, RestWebAppUrlLogic.UrlLogicCallback callback) {
            super(initData, callback);
        }

        @Override
        public RestWebAppUrlLogic.UrlParamInjectMethod getUrlParamInjectMethod() {
            return RestWebAppUrlLogic.UrlParamInjectMethod.REPLACE;
        }


        @Override
        public boolean isSsoSkipped() {
            // Always true, whatever the skip-SSO setting of the params.
            return true;
        }

        /** The page code of the section's links ("CD" for contract details pages); none by default. */
        public String getPageCode() {
            return null;
        }

        /** True when the page belongs to the contract details of one contract. */
        public boolean isContractDetailsScope() {
            return false;
        }

        /** The key of the section the page shows. */
        public String getSectionKey() {
            return subscriptionParams.getSectionInfo().getKey();
        }

        @Override
        public Integer getConidForUrl() {
            Integer conid = RestWebAppSectionSubscription.this.getConid();
            String conidEx = RestWebAppSectionSubscription.this.getSubscriptionParams();
            // Prefers the set conid. Without one, an empty contract string gives null, and
            // otherwise the conid part is parsed by ConidExchange.conidOf.
            return conid != null || StringUtils.isEmpty(conidEx) ? conid : Integer.valueOf(ConidExchange.conidOf(conidEx));
        }
    }
}
