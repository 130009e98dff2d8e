package quotes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The quotes of the session by contract (conidex); a logout clears them.
 */
public final class QuotesCache {

    private static final QuotesCache s_instance = new QuotesCache();

    private final Map<String, Object> m_quotes = new ConcurrentHashMap<>();

    public static QuotesCache instance() {
        return s_instance;
    }

    public void clear() {
        m_quotes.clear();
    }
}
