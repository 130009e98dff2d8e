package currency;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The currency data of the session (rates and names by currency code); a logout resets it. */
public class CurrencyDataCache {
    public static final CurrencyDataCache instance = new CurrencyDataCache();

    private final Map<String, Object> m_byCode = new ConcurrentHashMap<>();

    public void reset() {
        m_byCode.clear();
    }
}
