package sso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.links.LinkItem;
import control.LinksCache;
import cqe.HttpCallback;
import sso.request.HttpRequestExecutorProvider;
import sso.request.SsoRequestListener;
import text.StringUtils;
import utils.ResultCallback;

/**
 * Asks the referral service for the account's referral code (FriendReferralActivity). It listens for the web apps'
 * SSO parameters (REUTERS2, as cancel() deregisters); then one GET of RESOURCE on the "rest_api" link (the default
 * base when the link is missing) carries the token, the session, the version and "data" = {"accountId": ...}. The
 * reply {"code": "..."} reaches the callback's onResult as the code String; an empty code, a reply that is no such
 * JSON or a failed request reaches its fail.
 */
public class SsoTokenRequest extends SsoRequestListener {
    private static final String BASE_URL = "https://portal.example/";
    private static final String RESOURCE = "tws.proxy/referral/code";
    private static final String VERSION = "1";

    public SsoTokenRequest(String accountId, ResultCallback callback) throws JSONException {
        super(baseUrl(), RESOURCE, requestParams(accountId), null, callback, HttpRequestExecutorProvider.RequestType.REFERRAL);
    }

    private static String baseUrl() {
        LinkItem restApi = LinksCache.getInstance().getFirstLink("rest_api");
        return restApi != null && StringUtils.isNotEmpty(restApi.getUrl()) ? restApi.getUrl() : BASE_URL;
    }

    private static Map requestParams(String accountId) throws JSONException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("data", new JSONObject().put("accountId", accountId).toString());
        return params;
    }

    /** The code of a reply {"code": "..."}; an empty code fails. */
    static String parseCode(String body) throws JSONException {
        String code = new JSONObject(body).optString("code");
        if (StringUtils.isEmpty(code)) {
            throw new JSONException("no referral code in " + body);
        }
        return code;
    }

    @Override
    public HttpCallback createRequest(final ResultCallback resultCallback) {
        return new HttpCallback() {
            @Override
            public boolean onResult(String response) {
                try {
                    resultCallback.onResult(parseCode(response));
                    return true;
                } catch (JSONException | RuntimeException e) {
                    resultCallback.fail("Referral code reply is not valid: " + e.getMessage());
                    return false;
                }
            }

            @Override
            public void fail(String error) {
                resultCallback.fail(error);
            }

            /** cancel() drops the callback: a reply that comes later is not handed on. */
            @Override
            public boolean isCancelled() {
                return getCallback() == null;
            }
        };
    }

    @Override
    public Map buildParams() {
        return new HashMap();
    }

    @Override
    public String getVersionKey() {
        return "version";
    }

    @Override
    public String getSessionKey() {
        return "session";
    }

    @Override
    public String getTokenKey() {
        return "token";
    }

    @Override
    public String getVersion() {
        return VERSION;
    }
}
