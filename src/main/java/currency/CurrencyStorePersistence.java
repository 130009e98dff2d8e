package currency;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The currencies that the user picked of late in the converter; a logout forgets them. */
public class CurrencyStorePersistence {
    public static final CurrencyStorePersistence instance = new CurrencyStorePersistence();

    private final List<String> m_recent = new CopyOnWriteArrayList<>();

    public void reset() {
        m_recent.clear();
    }
}
