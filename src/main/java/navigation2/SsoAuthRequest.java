package navigation2;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.ServerRequest;
import ssoserver.SsoActionBrowserType;

/**
 * One SSO authentication (AssoAuthenticator): the action it opens, where it opens (browser type),
 * who takes the parameters, the access type ("WEB", "SOCKET"), the SSO type, the SSO URL (the
 * "auth_redirect" link), whether progress shows and whether it is a single-step authentication.
 */
public class SsoAuthRequest {
    private final ServerRequest action;
    private final SsoActionBrowserType browserType;
    private final SsoParamsReceiver receiver;
    private String accessType;
    private RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType;
    private boolean showProgress;
    private boolean singleStepAuth;
    private String title;
    private String ssoUrl;
    private String checkUrl;
    private boolean renewRequested;

    public SsoAuthRequest(ServerRequest action, SsoParamsReceiver receiver) {
        this(action, SsoActionBrowserType.INTERNAL, receiver);
    }

    public SsoAuthRequest(ServerRequest action, SsoActionBrowserType browserType, SsoParamsReceiver receiver) {
        this.action = action;
        this.browserType = browserType;
        this.receiver = receiver;
    }

    public SsoAuthRequest setAccessType(String accessType) {
        this.accessType = accessType;
        return this;
    }

    public SsoAuthRequest setSsoType(RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType) {
        this.ssoType = ssoType;
        return this;
    }

    public SsoAuthRequest setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        return this;
    }

    public SsoAuthRequest setSingleStepAuth(boolean singleStepAuth) {
        this.singleStepAuth = singleStepAuth;
        return this;
    }

    public SsoAuthRequest setTitle(String title) {
        this.title = title;
        return this;
    }

    public SsoAuthRequest setSsoUrl(String ssoUrl) {
        this.ssoUrl = ssoUrl;
        return this;
    }

    public ServerRequest getAction() {
        return action;
    }

    public String getActionName() {
        return action == null ? null : action.getActionName();
    }

    public SsoActionBrowserType getBrowserType() {
        return browserType;
    }

    public SsoParamsReceiver getReceiver() {
        return receiver;
    }

    public String getAccessType() {
        return accessType;
    }

    public RestWebAppSsoParamsMgr.SSOTypeForWebApps getSsoType() {
        return ssoType;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public boolean isSingleStepAuth() {
        return singleStepAuth;
    }

    public String getTitle() {
        return title;
    }

    public String getSsoUrl() {
        return ssoUrl;
    }

    /** Where the account management SSO state is checked; null when the backend gave none. */
    public String getCheckUrl() {
        return checkUrl;
    }

    /** Cached SSO parameters must not be used: new ones are fetched. */
    public boolean isRenewRequested() {
        return renewRequested;
    }

    @Override
    public String toString() {
        return "SsoAuthRequest[" + getActionName() + ", " + accessType + ", " + browserType + "]";
    }
}
