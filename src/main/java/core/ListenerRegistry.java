package core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import utils.Logger2;

/**
 * The app's listener registry: the start opens it once per process (register()), and parts of the
 * app that must hear app-wide events, such as the user's storage, register themselves in it.
 */
public class ListenerRegistry {

    public static final ListenerRegistry instance = new ListenerRegistry();

    private static final AtomicBoolean s_registered = new AtomicBoolean();

    private final List<Object> m_listeners = new CopyOnWriteArrayList<>();

    public static void register() {
        if (!s_registered.compareAndSet(false, true)) {
            Logger2.warning("ListenerRegistry.register: already registered");
        }
    }

    /** Adds the listener once; registering it again changes nothing. */
    public void register(Object listener) {
        if (listener != null && !m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }
}
