package core;

import java.util.concurrent.atomic.AtomicBoolean;

import utils.Logger2;

/**
 * Start-up step that opens the app's listener registration; it runs once per process.
 */
public class ListenerRegistry {

    private static final AtomicBoolean s_registered = new AtomicBoolean();

    public static void register() {
        if (!s_registered.compareAndSet(false, true)) {
            Logger2.warning("ListenerRegistry.register: already registered");
        }
    }
}
