package lorvavia;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the models of controller-driven screens by id, so that a screen recreated after a
 * configuration change finds its model again.
 */
public final class ModelStorage {

    private static final ModelStorage INSTANCE = new ModelStorage();

    private final Map<Integer, Object> m_models = new HashMap<>();

    public static ModelStorage instance() {
        return INSTANCE;
    }

    /** The model kept under the id, or null. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getModel(int id) {
        return (T) m_models.get(id);
    }

    public synchronized void putModel(int id, Object model) {
        if (model == null) {
            m_models.remove(id);
        } else {
            m_models.put(id, model);
        }
    }

    public synchronized void removeModel(int id) {
        m_models.remove(id);
    }
}
