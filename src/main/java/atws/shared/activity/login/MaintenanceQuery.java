/*
 * Polls the maintenance status service every three minutes and keeps the latest list of
 * maintenance messages for one listener. start registers the Callback, reports the cached state at
 * once, and schedules a RepeatingTimer whose first run waits only for what is left of the interval
 * since the last fetch. Each tick stamps lastFetchTime and sends a JSON query through
 * HttpRequester. The response is posted through BaseTwsPlatform.post, where it replaces or clears
 * the cached array before the Callback is told. stop cancels the timer but keeps the cache, and
 * reset clears it.
 */
package atws.shared.activity.login;

import android.os.Bundle;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.AppConfig;
import atws.shared.util.ThemeUtil;

import control.AllowedFeatures;

import app.resources2.ResourceStrings;

import login.UserCredentials;

import app.navigation.NavigationHub;

import resources.StringIds;

import text.StringUtils;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.MacAddressProvider;
import utils.Logger2;
import utils.RepeatingTimer;

public class MaintenanceQuery {
    /**
     * 3 minutes = 180000 ms, both the poll period and the minimum gap a new start keeps since the
     * last fetch.
     */
    public static final long REFRESH_INTERVAL_MS = TimeUnit.MINUTES.toMillis(3);

    /**
     * Volatile because queryServer reads it on the timer's thread.
     */
    public volatile String userName;
    /**
     * Null means no messages; an empty array from the server is stored as null.
     */
    public JSONArray maintenanceMessages;

    /**
     * A value of 0 (after reset) makes the next start query immediately.
     */
    public long lastFetchTime;

    public RepeatingTimer timer;
    public Callback callback;
    public static final MaintenanceQuery instance = new MaintenanceQuery();

    public static MaintenanceQuery getInstance() {
        return instance;
    }

    public void reset() {
        lastFetchTime = 0;
        maintenanceMessages = null;
    }

    /**
     * A null state means a fresh screen rather than a restore, so cached results are dropped.
     */
    public void onRestore(Bundle state) {
        if (AllowedFeatures.isGstatMaintenanceEnabled()) {
            if (state == null) {
                MaintenanceQuery.getInstance().reset();
            }
        }
    }

    public static void setMaintenanceMessages(MaintenanceQuery instance, JSONArray messages) {
        instance.maintenanceMessages = messages;
    }

    public static void notifyListener(MaintenanceQuery instance) {
        instance.notifyCallback();
    }


    /**
     * The time is stamped before sending, so the interval counts from the request, not from the
     * reply.
     */
    public final void refresh(LoginCallback callback) {
        lastFetchTime = System.currentTimeMillis();
        queryServer(callback);
    }

    public JSONArray getMaintenanceMessages() {
        return maintenanceMessages;
    }

    /**
     * For example, 3 messages give the formatted count string for 3, and a single message gives
     * the singular text.
     */
    public final String describe(JSONArray messages) {
        return messages.length() > 1 ?
                ResourceStrings.getFormattedString(StringIds.maintenance_messages_count, messages.length()) :
                ResourceStrings.getString(StringIds.maintenance_message);
    }

    /**
     * Passes null when there are no messages, so the listener can hide its notice.
     */
    public final void notifyCallback() {
        if (callback != null) {
            String description = null;
            JSONArray messages = maintenanceMessages;
            if (messages != null) {
                description = describe(messages);
            }
            callback.onResult(description);
        }
    }


    /**
     * Does nothing when the feature is disabled. A second call replaces both the listener and the
     * timer.
     */
    public void start(Callback callback) {
        if (!AllowedFeatures.isGstatMaintenanceEnabled()) {
            return;
        }
        this.callback = callback;
        notifyCallback();

        if (timer != null) {
            timer.cancel();
        }
        long timeSinceLastRequest = System.currentTimeMillis() - lastFetchTime;
        // Example: last fetch 60000 ms ago gives 180000 - 60000 = 120000 ms delay. With
        // lastFetchTime 0, the elapsed time is huge and the delay is 0.
        long startDelay = REFRESH_INTERVAL_MS < timeSinceLastRequest ? 0 : REFRESH_INTERVAL_MS - timeSinceLastRequest;

        // HTTP results arrive on the requester thread; every handler reposts its work through
        // BaseTwsPlatform.post before touching shared state.
        LoginCallback loginCallback = new LoginCallback() {
            @Override
            public void onSuccess(Object resp) {
                onResponse((String) resp);
            }

            public void onResponse(final String resp) {
                BaseTwsPlatform.post(() -> parseResponse(resp));
            }

            @Override
            public void onFailure(final String error) {
                BaseTwsPlatform.post(() -> clearOnError());
            }

            @Override
            public void onLoginComplete() {
                BaseTwsPlatform.post(() -> clearOnComplete());
            }

            public final void parseResponse(String resp) {
                try {
                    JSONArray array = new JSONArray(resp);
                    MaintenanceQuery.setMaintenanceMessages(MaintenanceQuery.this, array.length() == 0 ? null : array);
                    MaintenanceQuery.notifyListener(MaintenanceQuery.this);
                } catch (JSONException e) {
                    Logger2.errWithCause("GStat maintenance message cannot be parsed. Message: " + resp, e);
                    MaintenanceQuery.notifyListener(MaintenanceQuery.this);
                }
            }

            // A 204 reply clears both the messages and the user name, so later queries omit
            // "user".
            public final void clearOnComplete() {
                MaintenanceQuery.setMaintenanceMessages(MaintenanceQuery.this, null);
                MaintenanceQuery.getInstance().setUserName(null);
                MaintenanceQuery.notifyListener(MaintenanceQuery.this);
            }

            private void clearOnError() {
                MaintenanceQuery.setMaintenanceMessages(MaintenanceQuery.this, null);
                MaintenanceQuery.getInstance().setUserName(null);
                MaintenanceQuery.notifyListener(MaintenanceQuery.this);
            }
        };

        timer = RepeatingTimer.startRepeating("Gstat Maintenance Query Timer", startDelay, REFRESH_INTERVAL_MS, () -> refresh(loginCallback));
    }


    /**
     * Builds the request JSON from device id, language, user, last login host, paper or live mode,
     * time zone and theme. If a put fails, the keys added so far are still sent.
     */
    public void queryServer(LoginCallback callback) {
        JSONObject body = new JSONObject();

        try {
            body.put("p", MacAddressProvider.getInstance().getDeviceId());
            body.put("lang", LanguageManager.getAppLanguage());
            body.put("format", "json");
            // Reads the volatile field once, so the check and the use see the same value.
            String name = userName;
            if (StringUtils.isNotEmpty(name)) {
                body.put("user", UserCredentials.decryptLogin(name));
            }
            body.put("peer", AppConfig.instance.getLastLoginHost());
            body.put("ut", AppConfig.instance.isPaperTrading() ? "paper" : "live");
            body.put("tz", TimeZone.getDefault().getID());

            final String workbrokenId = "";
            if (StringUtils.isNotEmpty(workbrokenId)) {
                body.put("wb", workbrokenId);
            }

            body.put("theme", ThemeUtil.isDarkTheme(NavigationHub.getPortfolioIntents().getActivity()) ? "dark" : "light");
            body.put("t", "Maintenance");
        } catch (JSONException ex) {
            Logger2.err(ex.getMessage());
        }

        HttpRequester.getInstance().request(body.toString(), callback);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
        callback = null;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public interface Callback {
        void onResult(String description);
    }

}
