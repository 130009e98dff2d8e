package currency;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The currencies of the user's account as Currency2 by code, in the backend's order: taken from
 * AvailableCurrenciesDataManager's answer and kept for the session (reset() at logout).
 */
public class CurrencyDataRegistry {
    public static final CurrencyDataRegistry instance = new CurrencyDataRegistry();

    private Map<String, Currency2> m_currencies;
    private CurrencyDataCallback m_pending;

    /** Answers onResult(Map code -> Currency2) at once when known, else once the account's currencies come; onFail with the reason. */
    public void request(CurrencyDataCallback callback) {
        Map<String, Currency2> known;
        synchronized (this) {
            known = m_currencies;
            m_pending = known == null ? callback : null;
        }
        if (known != null) {
            callback.onResult(known);
            return;
        }
        AvailableCurrenciesDataManager.instance.requestCurrencies(new AvailableCurrenciesDataManager.AvailableCurrencyCallback() {
            @Override
            public void onSuccess(Object result) {
                Map<String, Currency2> currencies = new LinkedHashMap<>();
                for (Object code : (List) result) {
                    currencies.put(String.valueOf(code), new Currency2(String.valueOf(code)));
                }
                CurrencyDataCallback waiting = take(callback);
                synchronized (CurrencyDataRegistry.this) {
                    m_currencies = currencies;
                }
                if (waiting != null) {
                    waiting.onResult(currencies);
                }
            }

            @Override
            public void onFailure(String reason) {
                CurrencyDataCallback waiting = take(callback);
                if (waiting != null) {
                    waiting.onFail(reason);
                }
            }
        });
    }

    /** Drops the pending answer: the callback that asked last gets none. */
    public synchronized void cancel() {
        m_pending = null;
    }

    public synchronized void reset() {
        m_pending = null;
        m_currencies = null;
    }

    private synchronized CurrencyDataCallback take(CurrencyDataCallback callback) {
        if (m_pending != callback) {
            return null;
        }
        m_pending = null;
        return callback;
    }

    public interface CurrencyDataCallback {
        void onResult(Object data);

        void onFail(String error);
    }
}
