package core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The platform delegates the app registers at start, in order.
 */
public class DelegateRegistry {

    private static final List<Object> s_delegates = new CopyOnWriteArrayList<>();

    public static void register(Object delegate) {
        if (!s_delegates.contains(delegate)) {
            s_delegates.add(delegate);
        }
    }
}
