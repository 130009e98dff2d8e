package core;

import java.util.concurrent.atomic.AtomicBoolean;

import utils.Logger2;

/**
 * Start-up step that prepares the app's actions; it runs once per process.
 */
public class ActionsLoader {

    private static final AtomicBoolean s_initialized = new AtomicBoolean();

    public static void initialize() {
        if (!s_initialized.compareAndSet(false, true)) {
            Logger2.warning("ActionsLoader.initialize: already initialized");
        }
    }
}
