package atws.shared.app;

import java.util.Calendar;
import java.util.function.Consumer;

import utils.Logger2;

/**
 * The session's messages from a day on. A login asks for them again from today (refresh); whenReady hands the manager
 * to the action once it can take requests (at once: it needs nothing to be set up).
 */
public final class MessagesManager {

    private static final MessagesManager s_instance = new MessagesManager();

    private volatile Calendar m_since;
    private volatile boolean m_stale = true;

    public static MessagesManager instance() {
        return s_instance;
    }

    public void whenReady(Consumer<MessagesManager> action) {
        action.accept(this);
    }

    /** The messages are to be listed from since on; force marks them to be loaded again even for the same day. */
    public void refresh(Calendar since, boolean force) {
        if (force || m_since == null || !m_since.equals(since)) {
            m_since = since;
            m_stale = true;
            Logger2.log("MessagesManager: messages from " + since.getTime() + " to load", true);
        }
    }
}
