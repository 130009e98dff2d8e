/*
 * Tells the news service which language the app uses and retries failures on a timer. setBaseUrl
 * cancels any pending retry and POSTs {"dtws_lang":[app language]} to the news default-search
 * endpoint with retry enabled. On failure a repeating timer is stored in the shared retryTimer;
 * each tick re-sends with retry disabled, so a failed retry never starts a new timer, and either
 * success or running out of retries cancels it. A successful report also saves the app language as
 * the default news language, when user storage exists.
 */
package atws.shared.web;

import atws.shared.activity.login.LanguageManager;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import sso.request.HttpRequestExecutorProvider;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;

import app.navigation.NavigationHub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import text.Logger;

import utils.RepeatingTimer;
import utils.ResultCallback;

import app.webservice.BaseJsonServiceRequest;
import app.webservice.ResultCallbackAdapter;

public abstract class SearchableNewsLanguageReporter {

    /**
     * Runs the task at most maxRetries times across timer ticks, and the tick after that cancels
     * the shared retry timer. Example with 3: ticks 1 to 3 retry, and tick 4 stops the timer.
     */
    public static class RetryingTask implements Runnable {
        public final Runnable task;
        public int retryCount = 0;
        public final int maxRetries;

        public RetryingTask(Runnable r, int retries) {
            task = r;
            maxRetries = retries;
        }

        @Override
        public void run() {
            if (retryCount < maxRetries) {
                retryCount++;
                getLog().log(".TaskWithCounter.run: Retry number: " + retryCount);
                task.run();
            } else {
                cancelRetry();
            }
        }
    }

    public static class LanguageRequestCallback implements ResultCallback {

        public final String baseUrl;
        public final boolean retryOnFailure;

        public LanguageRequestCallback(String url, boolean retry) {
            baseUrl = url;
            retryOnFailure = retry;
        }

        @Override
        public void onError(String errMsg) {
            getLog().err(".LanguageRequestCallback.fail: Language report for searchable news failed: " + errMsg);
            if (retryOnFailure) {
                getLog().log(".LanguageRequestCallback.fail: retry to report languages in 10 minutes...");
                // The first retry comes after 600,000 ms, the 10 minutes in the log line above,
                // and later ones follow at the same period. getAndSet stores the new timer, and
                // any timer it replaces is cancelled.
                RepeatingTimer oldTimer = (RepeatingTimer) getRetryTimer().getAndSet(RepeatingTimer.startRepeating(
                        "SearchableNewsRetryTimer", 600_000, 600_000, new RetryingTask(this::retryReport, 3)));
                if (oldTimer != null)
                    oldTimer.cancel();
            }
        }

        private void retryReport() {
            // Retries send with retryOnFailure false, so their own failures do not start another
            // timer.
            reportLanguagesDirect(baseUrl, false);
        }

        public void onLanguagesReported(String response) {
            PersistentStorage store = UserPersistentStorage.getInstance();
            if (store != null) {
                store.setNews2DefaultLanguage(LanguageManager.getAppLanguage());
            }

            getLog().log(".LanguageRequestCallback.done: Language report for searchable news completed");
            if (getLog().extLogEnabled()) {
                getLog().log(".LanguageRequestCallback.done: Response: " + response);
            }
            // Success cancels any retry timer, which stops further retries.
            cancelRetry();
        }

        @Override
        public void onResult(Object object) {
            onLanguagesReported((String) object);
        }
    }

    public static void reportLanguagesDirect(
            final String baseUrl,
            final boolean retryOnFailure) {
        reportLanguages(baseUrl, retryOnFailure);
    }

    public static void reportLanguages(final String baseUrl, final boolean retryOnFailure) {
        // Only building the JSON body can throw JSONException here; in that case nothing is sent
        // and no retry is scheduled.
        try {
            Hashtable requestHeaders = new Hashtable();
            requestHeaders.put("Content-Type", "application/json");

            JSONObject reqJson = new JSONObject();
            JSONArray langArr = new JSONArray();
            langArr.put(LanguageManager.getAppLanguage());
            reqJson.put("dtws_lang", langArr);

            BaseJsonServiceRequest request = new BaseJsonServiceRequest(
                    "SearchableNewsLanguageReportRequest",
                    baseUrl + "tws.proxy/news2/mysearches/default",
                    requestHeaders, reqJson.toString(),
                    new ResultCallbackAdapter(new LanguageRequestCallback(baseUrl, retryOnFailure)),
                    HttpRequestExecutorProvider.RequestType.NEWS2_LANGUAGES) {

                @Override
                public String getServiceName() {
                    return "SearchableNewsRemoteAPI";
                }
            };

            // Sent through the SSO-parameter manager with a fixed web-app SSO type and the
            // portfolio context.
            RestWebAppSsoParamsMgr.executeRequest(
                    NavigationHub.getPortfolioIntents().getContext(),
                    RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, request);
        } catch (JSONException e) {
            getLog().err(".reportLanguages: Can't build request body" , e);
        }
    }

    public static void stopRetryTimer() {
        RepeatingTimer timer = (RepeatingTimer) retryTimer.getAndSet(null);
        if (timer != null)
            timer.cancel();
    }

    public static void cancelRetry() {
        stopRetryTimer();
    }

    public static void resetAndReport(final String baseUrl) {
        // Cancelling first stops a retry timer left from an earlier report from firing alongside
        // this fresh one.
        cancelRetry();
        reportLanguages(baseUrl, true);
    }

    /**
     * The news base URL arrived (after login, when the news language changed): the languages are
     * reported to it.
     */
    public static void setBaseUrl(final String baseUrl) {
        resetAndReport(baseUrl);
    }

    /**
     * Holds the current retry timer or null; it is swapped with getAndSet, so a stored timer is
     * taken out before it is cancelled.
     */
    public final static AtomicReference retryTimer = new AtomicReference();

    public final static Logger log = new utils.Logger("SearchableNewsRemoteAPI");

    public static Logger getLog() { return log; }
    public static AtomicReference getRetryTimer() { return retryTimer; }
}
