package atws.activity.melneno.restapiwebapp.lens;

import android.content.Context;

import atws.app.TwsApp;
import atws.shared.web.ImpactRemoteAPI;

import account.Account;
import control.ConnectionController;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import utils.Logger2;
import utils.ResultCallback;

/**
 * Knows, per account, whether the user has set up the impact lens (the impact settings the backend keeps), asks
 * the backend for it (requestStates) and tells the listeners of every change. It also remembers whether the
 * settings screen was already shown at this start.
 */
public class LensStatesManager {

    /** The lens state of an account. */
    public enum UserState {
        /** Not known yet. */
        UNKNOWN,
        /** The account has no impact settings: the settings screen may open at start. */
        NOT_CONFIGURED,
        CONFIGURED;

        public boolean allowedToShowSettingOnStartup() {
            return this == NOT_CONFIGURED;
        }

        /** The state that the settings reply of one account gives: an empty or missing one is not configured. */
        public static UserState fromSettings(JSONObject settings) {
            return settings != null && settings.length() > 0 ? CONFIGURED : NOT_CONFIGURED;
        }
    }

    /** Hears state changes of the accounts. */
    public interface UserStateListener {
        void onUserStateChanged(String accountId, UserState currentState, UserState newState);
    }

    private static final LensStatesManager s_instance = new LensStatesManager();

    private final Map<String, UserState> m_states = new ConcurrentHashMap<>();
    private final List<UserStateListener> m_listeners = new CopyOnWriteArrayList<>();
    private volatile boolean m_settingShownOnStartup;

    public static LensStatesManager getInstance() {
        return s_instance;
    }

    public static LensStatesManager instance() {
        return s_instance;
    }

    public void addListener(UserStateListener listener) {
        if (listener != null && !m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public void removeListener(UserStateListener listener) {
        m_listeners.remove(listener);
    }

    public UserState getState(String accountId) {
        UserState state = accountId != null ? m_states.get(accountId) : null;
        return state != null ? state : UserState.UNKNOWN;
    }

    /** Keeps the state and tells the listeners when it changed. */
    public void setState(String accountId, UserState newState) {
        if (accountId == null || newState == null) {
            return;
        }
        UserState current = getState(accountId);
        m_states.put(accountId, newState);
        if (current != newState) {
            for (UserStateListener listener : m_listeners) {
                listener.onUserStateChanged(accountId, current, newState);
            }
        }
    }

    /** Asks the backend for the impact settings of the account; the reply sets its state. */
    public void requestStates(Context context, String accountId) {
        if (accountId == null) {
            return;
        }
        ImpactRemoteAPI.loadImpactSettings(context, accountId, new ResultCallback<Object>() {
            @Override
            public void onResult(Object result) {
                JSONObject json = result instanceof JSONObject ? (JSONObject) result : null;
                JSONObject settings = json != null && json.has(accountId) ? json.optJSONObject(accountId) : json;
                setState(accountId, UserState.fromSettings(settings));
            }

            @Override
            public void onError(String error) {
                Logger2.err("LensStatesManager.requestStates failed for " + accountId + ": " + error);
            }
        });
    }

    /** After login: the state of the current account is asked for. */
    public void onLogin() {
        Account account = ConnectionController.getInstance().getCurrentAccount();
        if (account != null && TwsApp.instance != null) {
            requestStates(TwsApp.instance, account.getAccountId());
        }
    }

    /** Forgets the states and the startup flag (another user may log in). */
    public void reset() {
        m_states.clear();
        m_settingShownOnStartup = false;
    }

    public boolean isSettingShownOnStartup() {
        return m_settingShownOnStartup;
    }

    public void setSettingShownOnStartup(boolean shown) {
        m_settingShownOnStartup = shown;
    }
}
