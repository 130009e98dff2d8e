package app.carbon;

import android.app.Activity;
import android.content.Context;

import app.webservice.CancellableTask;
import app.webservice.ResultCallbackAdapter;

import control.LinksCache;

import cqe.HttpCallback;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.json.JSONException;
import org.json.JSONObject;

import http.RequestExecutor;

import sso.request.HttpRequestExecutorProvider;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.ResultCallback;

/**
 * The account's carbon offsets from the impact REST service: the "rest_api" link gives the base url, the request goes
 * out signed on (REUTERS2 sign-on, as the other impact REST requests) and its JSON reply is parsed here. Replies:
 * totals and activity summaries {"tons": n}, the transaction history {"transactions": [...]} or {"errorCode": c,
 * "errorMessage": m}. Each outcome reaches the caller's ResultCallback once: the parsed reply, or the failure text.
 */
public class CarbonOffsetsDataManager {
    public static final CarbonOffsetsDataManager instance = new CarbonOffsetsDataManager();

    private static final String PATH_PREFIX = "tws.proxy/impact/carbon/";
    private static final String REST_API = "rest_api";

    /** The offsets of the account in the given calendar year: an ImpactData (getTons()) to the callback. */
    public void requestImpactData(Activity activity, String accountId, int year, ResultCallback callback) {
        LinksCache.getInstance().requestLinks(REST_API, new ActivitySummaryLinksCallback(activity, accountId, year, callback));
    }

    /** The account's offsets totals (all periods). */
    public static void requestActivitySummaryBasic(String baseUrl, Context context, String accountId, ResultCallback callback) {
        send(context, new ParsedReplyTask<CarbonOffsetsTotals>("CarbonOffsetsTotals", url(baseUrl, "summary", accountId, null), callback, CarbonOffsetsSsoCallback::new));
    }

    /** The account's offsets in one period (a calendar year). */
    public static void requestActivitySummary(String baseUrl, Context context, String accountId, int period, ResultCallback callback) {
        send(context, new ParsedReplyTask<ActivitySummary>("CarbonActivitySummary", url(baseUrl, "summary", accountId, period), callback, CarbonActivitySummarySsoCallback::new));
    }

    /** The account's offsets transactions. */
    public static void requestTransactionHistory(String baseUrl, Context context, String accountId, ResultCallback callback) {
        send(context, new ParsedReplyTask<TransactionHistory>("CarbonTransactionHistory", url(baseUrl, "transactions", accountId, null), callback, TransactionHistorySsoCallback::new));
    }

    private static String url(String baseUrl, String path, String accountId, Integer period) {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("acctId", accountId);
        if (period != null) {
            query.put("period", String.valueOf(period));
        }
        try {
            return RequestExecutor.buildUrl(baseUrl + PATH_PREFIX, path, query);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(Context context, CancellableTask request) {
        RestWebAppSsoParamsMgr.sendRequest(context, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, request);
    }

    /** The offsets figure of a reply. */
    public static class ImpactData {
        private final double m_tons;

        ImpactData(JSONObject json) {
            m_tons = json.optDouble("tons", 0);
        }

        public double getTons() {
            return m_tons;
        }
    }

    /** A totals reply. */
    public static class CarbonOffsetsTotals extends ImpactData {
        public CarbonOffsetsTotals(String json) throws JSONException {
            super(new JSONObject(json));
        }
    }

    /** The reply for one period. */
    public static class ActivitySummary extends ImpactData {
        public ActivitySummary(String json) throws JSONException {
            super(new JSONObject(json));
        }
    }

    /** A transaction history reply, or its error. */
    public static class TransactionHistory {
        public final String errorCode;
        public final String errorMessage;

        public TransactionHistory(String json) throws JSONException {
            JSONObject reply = new JSONObject(json);
            errorCode = reply.optString("errorCode", null);
            errorMessage = reply.optString("errorMessage", null);
        }
    }

    /**
     * A request whose parsed reply (onSuccess) or failure (onFailure, also for sign-on and HTTP errors) goes to the
     * caller's callback; the raw reply body is not handed on. Its reply is read by the SSO callback that ssoCallback
     * makes (from the reply's callback and this task), which parses the body to a T.
     */
    public static class ParsedReplyTask<T> extends CancellableTask {
        private final ResultCallback m_callback;
        private final BiFunction<ResultCallback<Object>, ParsedReplyTask<T>, HttpCallback> m_ssoCallback;

        ParsedReplyTask(String name, String url, ResultCallback callback,
                        BiFunction<ResultCallback<Object>, ParsedReplyTask<T>, HttpCallback> ssoCallback) {
            this(name, url, callback, ssoCallback, new Failures());
        }

        private ParsedReplyTask(String name, String url, ResultCallback callback,
                                BiFunction<ResultCallback<Object>, ParsedReplyTask<T>, HttpCallback> ssoCallback, Failures failures) {
            super(name, url, null, null, new ResultCallbackAdapter(failures), HttpRequestExecutorProvider.RequestType.IA_PARTITION);
            m_callback = callback;
            m_ssoCallback = ssoCallback;
            failures.m_task = this;
        }

        @Override
        public HttpCallback createCallback(ResultCallback<Object> callback) {
            return m_ssoCallback.apply(callback, this);
        }

        public void onSuccess(T reply) {
            m_callback.onSuccess(reply);
        }

        public void onFailure(String error) {
            m_callback.onFailure(error);
        }
    }

    /** Hands failures on to the task; a success here is the raw body, which is dropped. */
    static class Failures implements ResultCallback<Object> {
        private ParsedReplyTask m_task;

        @Override
        public void onFailure(String error) {
            m_task.onFailure(error);
        }
    }
}
