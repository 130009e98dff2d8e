package atws.activity.melneno.restapiwebapp;

import atws.shared.web.WebAppParams;

import melneno.RestWebAppType;

public abstract class RestWebAppInitLogic extends RestWebAppLoader {
    public final WebAppParams initData;

    public RestWebAppInitLogic(RestWebAppUrlLogic.UrlLogicCallback callback, RestWebAppType webAppType, WebAppParams initData) {
        super(callback, webAppType);
        this.initData = initData;
    }

    /**
     * Merges this logic's own params into the fetched ones, then sets skip-SSO if skipsSso() asks
     * for it. Both happen before the base hook runs.
     */
    @Override
    public WebAppParams prepareInitData2(WebAppParams webAppParams) {
        if (initData != null) {
            webAppParams.mergeFrom(initData);
        }
        if (skipsSso()) {
            webAppParams.setSkipSso(true);
        }
        return super.prepareInitData2(webAppParams);
    }

    /**
     * Return true to have prepareInitData2 mark the params to skip SSO.
     */
    public boolean skipsSso() {
        return false;
    }

    // How the page runs: offline (from what it cached), refreshing its data by itself, and timing out when idle.
    public boolean isOfflineCapable() {
        return true;
    }

    public boolean isAutoRefresh() {
        return true;
    }

    public boolean isTimeoutEnabled() {
        return true;
    }

    /** The port the page's requests go to; null: the URL's own. */
    public Integer getRequestPort() {
        return null;
    }
}
