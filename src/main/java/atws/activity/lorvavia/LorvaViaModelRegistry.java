package atws.activity.lorvavia;

import java.util.HashMap;
import java.util.Map;

import lorvavia.LorvaViaVerificationPresenter;

/**
 * Keeps the presenters of the authenticator screens by model key, so that a screen recreated after
 * a configuration change finds its running request again.
 */
public final class LorvaViaModelRegistry {

    private static final LorvaViaModelRegistry INSTANCE = new LorvaViaModelRegistry();

    private final Map<String, Object> m_presenters = new HashMap<>();

    public static LorvaViaModelRegistry instance() {
        return INSTANCE;
    }

    /** The verification presenter kept under the key, made on first use. */
    public synchronized LorvaViaVerificationPresenter getVerificationPresenter(String key) {
        Object presenter = m_presenters.get(key);
        if (!(presenter instanceof LorvaViaVerificationPresenter)) {
            presenter = new LorvaViaVerificationPresenter();
            m_presenters.put(key, presenter);
        }
        return (LorvaViaVerificationPresenter) presenter;
    }

    public synchronized void remove(String key) {
        m_presenters.remove(key);
    }
}
