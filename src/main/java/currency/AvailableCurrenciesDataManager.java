package currency;

import app.tagging.FieldTags;

import control.ConnectionController;

import java.util.ArrayList;
import java.util.List;

import messages.BaseRequest;
import messages.FixMessage;
import messaging.HeartbeatCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The currencies the user's account may hold, its base currency and the target currency of a conversion, as the backend
 * gives them: a "CU" request, reply JSON_PAYLOAD {"base": "USD", "target": "EUR" (optional), "currencies": ["USD", ...]};
 * a reply with ERROR_TEXT failed. The answer is kept for the session (reset() at logout); callbacks get the currency list.
 */
public class AvailableCurrenciesDataManager {
    public static final AvailableCurrenciesDataManager instance = new AvailableCurrenciesDataManager();

    private final List<AvailableCurrencyCallback> m_waiting = new ArrayList<>();
    private List<String> m_currencies;
    private String m_baseCurrency;
    private String m_targetCurrency;

    public static String getBaseCurrency() {
        return instance.m_baseCurrency;
    }

    public static boolean hasBaseCurrency() {
        return instance.m_baseCurrency != null && !instance.m_baseCurrency.isEmpty();
    }

    public static boolean hasTargetCurrency() {
        return instance.m_targetCurrency != null && !instance.m_targetCurrency.isEmpty();
    }

    public static String targetCurrency() {
        return instance.m_targetCurrency;
    }

    /** Hands the callback the currencies once the base currency is known. */
    public static void requestBaseCurrency(AvailableCurrencyCallback callback) {
        instance.requestCurrencies(callback);
    }

    public String baseCurrency() {
        return m_baseCurrency;
    }

    public synchronized void reset() {
        m_currencies = null;
        m_baseCurrency = null;
        m_targetCurrency = null;
        m_waiting.clear();
    }

    /** Answers at once when the currencies are known, else asks the backend (one request for all waiting callbacks). */
    public void requestCurrencies(AvailableCurrencyCallback callback) {
        List<String> known;
        synchronized (this) {
            known = m_currencies;
            if (known == null) {
                m_waiting.add(callback);
                if (m_waiting.size() > 1) {
                    return;
                }
            }
        }
        if (known != null) {
            callback.onSuccess(known);
            return;
        }
        ConnectionController controller = ConnectionController.getInstance();
        if (controller == null) {
            fail("not connected");
            return;
        }
        BaseRequest request = new BaseRequest("CU");
        request.initialize();
        controller.sendMessage(request, new HeartbeatCallback() {
            @Override
            public void onMessage(FixMessage message) {
                String error = FieldTags.ERROR_TEXT.getString(message.getFields());
                if (error != null) {
                    fail(error);
                    return;
                }
                try {
                    String payload = FieldTags.JSON_PAYLOAD.getString(message.getFields());
                    JSONObject reply = payload != null ? new JSONObject(payload) : new JSONObject();
                    List<String> currencies = new ArrayList<>();
                    JSONArray list = reply.optJSONArray("currencies");
                    for (int i = 0; list != null && i < list.length(); i++) {
                        currencies.add(list.getString(i));
                    }
                    succeed(currencies, reply.optString("base", null), reply.optString("target", null));
                } catch (JSONException e) {
                    fail("bad reply: " + e.getMessage());
                }
            }

            @Override
            public void onFail(String reason) {
                fail(reason);
            }

            @Override
            public void onTimeout() {
                fail("timeout");
            }
        });
    }

    private void succeed(List<String> currencies, String base, String target) {
        List<AvailableCurrencyCallback> waiting;
        synchronized (this) {
            m_currencies = currencies;
            m_baseCurrency = base;
            m_targetCurrency = target;
            waiting = new ArrayList<>(m_waiting);
            m_waiting.clear();
        }
        for (AvailableCurrencyCallback callback : waiting) {
            callback.onSuccess(currencies);
        }
    }

    private void fail(String reason) {
        List<AvailableCurrencyCallback> waiting;
        synchronized (this) {
            waiting = new ArrayList<>(m_waiting);
            m_waiting.clear();
        }
        for (AvailableCurrencyCallback callback : waiting) {
            callback.onFailure(reason);
        }
    }

    /** The answer to requestCurrencies: the list of currency codes, or why none came. */
    public abstract static class AvailableCurrencyCallback {
        public abstract void onSuccess(Object result);

        public abstract void onFailure(String reason);
    }
}
