package ssoserver;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.tagging.FieldTags;
import control.ConnectionController;
import messages.BaseRequest;
import messages.FixMessage;
import messaging.HeartbeatCallback;

/**
 * Single-sign-on parameters for the web services, one set per service kind. The backend gives
 * them on an "SSO" request naming the service in SERVICE; its reply carries USER_ID, AUTH_DATA
 * (the token), SESSION_ID and URL. The set is kept until cleared, and each listener of the kind
 * hears every set that arrives until it removes itself.
 */
public class RestWebAppSsoParamsMgr {

    public enum SSOTypeForWebApps {
        REUTERS("reuters"), REUTERS2("reuters2"), CQE("cqe");

        public final String service;

        SSOTypeForWebApps(String service) {
            this.service = service;
        }

        /** Simulation mode may spoil this type's web app action to test its renewal (the web app types carry one). */
        public boolean simulateInvalidate() {
            return this != REUTERS;
        }

        /** The web app changes the account (CQE: account management) while the session is read-only, so a read-write login comes first. */
        public boolean needRWAccess() {
            return this == CQE && ConnectionController.getInstance().isReadOnlyMode();
        }

        /** The user's allowed features permit this web app's SSO (REUTERS: SSO at all). */
        public boolean isAllowed() {
            control.AllowedFeatures features = ConnectionController.getInstance().getAllowedFeatures();
            switch (this) {
                case REUTERS2:
                    return features.allowReuters2();
                case CQE:
                    return features.isCqeEnabled();
                default:
                    return control.AllowedFeatures.ssoAllowed();
            }
        }
    }

    /** One set of SSO parameters; a set without a token is not valid. */
    public static class SsoParams {
        public static final SsoParams INVALID = new SsoParams(null, null, null, null, null);

        public final SSOTypeForWebApps type;
        public final String userId;
        public final String token;
        public final String session;
        public final String url;

        public SsoParams(SSOTypeForWebApps type, String userId, String token, String session, String url) {
            this.type = type;
            this.userId = userId;
            this.token = token;
            this.session = session;
            this.url = url;
        }

        public boolean isValid() {
            return token != null && !token.isEmpty();
        }

        public boolean validity() {
            return isValid();
        }

        public String getUserId() {
            return userId;
        }

        public String getName() {
            return userId;
        }

        public String getToken() {
            return token;
        }

        public String getAuthToken() {
            return token;
        }

        public String getXyzabToken() {
            return token;
        }

        public String getValue() {
            return token;
        }

        public String getSession() {
            return session;
        }

        public String getUrl() {
            return url;
        }

        public String url() {
            return url;
        }

        /** A web app outside the backend's own host. */
        public boolean isExternal() {
            return url != null && !url.isEmpty();
        }

        public SSOTypeForWebApps ssoType() {
            return type;
        }

        @Override
        public String toString() {
            return "SsoParams[" + type + " user=" + userId + " token=" + (token == null ? null : "***") + " url=" + url + "]";
        }
    }

    /**
     * Hears the SSO parameters. The parameters arrive at onParams, which hands them on to
     * onParameters and that to onSuccess: a listener overrides the one it uses.
     */
    public interface ISsoParametersListener {
        enum ErrorCode {
            MISCONFIGURATION, FAILED
        }

        void onError(String message, ErrorCode code);

        default void onParams(SsoParams params) {
            onParameters(params);
        }

        default void onParameters(SsoParams params) {
            onSuccess(params);
        }

        default void onSuccess(SsoParams params) {
        }
    }

    private static final Map<SSOTypeForWebApps, SsoParams> params = new ConcurrentHashMap<SSOTypeForWebApps, SsoParams>();
    private static final Map<SSOTypeForWebApps, List<ISsoParametersListener>> listeners = new ConcurrentHashMap<SSOTypeForWebApps, List<ISsoParametersListener>>();

    private static List<ISsoParametersListener> listenersOf(SSOTypeForWebApps type) {
        List<ISsoParametersListener> list = listeners.get(type);
        if (list == null) {
            listeners.putIfAbsent(type, new CopyOnWriteArrayList<ISsoParametersListener>());
            list = listeners.get(type);
        }
        return list;
    }

    /**
     * The kept parameters of the kind, INVALID when none are kept.
     */
    public static SsoParams getSsoParams(SSOTypeForWebApps type) {
        SsoParams p = params.get(type);
        return p == null ? SsoParams.INVALID : p;
    }

    /**
     * Registers the listener; it hears the kept parameters at once, else the backend is asked.
     */
    public static void requestParams(Context context, SSOTypeForWebApps type, ISsoParametersListener listener) {
        requestParameters(context, type, listener, false);
    }

    /**
     * As requestParams; with refresh the kept parameters are dropped and asked for again.
     */
    public static void requestParameters(Context context, SSOTypeForWebApps type, ISsoParametersListener listener, boolean refresh) {
        List<ISsoParametersListener> list = listenersOf(type);
        if (!list.contains(listener)) {
            list.add(listener);
        }
        SsoParams kept = refresh ? null : params.get(type);
        if (kept != null && kept.isValid()) {
            listener.onParams(kept);
        } else {
            params.remove(type);
            ask(type);
        }
    }

    public static void requestSsoParams(Context context, SSOTypeForWebApps type, ISsoParametersListener listener) {
        requestParams(context, type, listener);
    }

    public static void sendRequest(Context context, SSOTypeForWebApps type, ISsoParametersListener request) {
        requestParams(context, type, request);
    }

    public static void launch(Context context, SSOTypeForWebApps type, ISsoParametersListener request) {
        requestParams(context, type, request);
    }

    public static void executeRequest(Context context, SSOTypeForWebApps type, ISsoParametersListener request) {
        requestParams(context, type, request);
    }

    public static void openWebApp(Context context, SSOTypeForWebApps type, ISsoParametersListener listener) {
        requestParams(context, type, listener);
    }

    public static void removeListener(SSOTypeForWebApps type, ISsoParametersListener listener) {
        listenersOf(type).remove(listener);
    }

    public static int getListenersCount(SSOTypeForWebApps type) {
        return listenersOf(type).size();
    }

    /**
     * Forgets all parameters and listeners, at logout.
     */
    public static void clear() {
        params.clear();
        listeners.clear();
    }

    private static void ask(final SSOTypeForWebApps type) {
        BaseRequest request = new BaseRequest("SSO");
        request.add(FieldTags.SERVICE.create(type.service));
        ConnectionController.getInstance().sendMessage(request, new HeartbeatCallback() {
            @Override
            public void onMessage(FixMessage message) {
                SsoParams p = new SsoParams(type, FieldTags.USER_ID.getString(message.getFields()),
                        FieldTags.AUTH_DATA.getString(message.getFields()), FieldTags.SESSION_ID.getString(message.getFields()),
                        FieldTags.URL.getString(message.getFields()));
                if (p.isValid()) {
                    params.put(type, p);
                    for (ISsoParametersListener l : listenersOf(type)) {
                        l.onParams(p);
                    }
                } else {
                    onFail("no SSO token for " + type);
                }
            }

            @Override
            public void onFail(String reason) {
                for (ISsoParametersListener l : listenersOf(type)) {
                    l.onError(reason, ISsoParametersListener.ErrorCode.FAILED);
                }
            }
        });
    }
}
