package inbox;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import utils.Logger2;

/**
 * The messages of the user's inbox in this session. A logout clears them; a login starts the new session's inbox
 * empty, to be filled again.
 */
public final class InboxManager {

    private static final InboxManager s_instance = new InboxManager();

    private final List<Object> m_messages = new CopyOnWriteArrayList<>();

    public static InboxManager instance() {
        return s_instance;
    }

    public static void onLogin(Activity activity) {
        s_instance.clear();
        Logger2.log("InboxManager: new session's inbox on " + activity.getClass().getSimpleName(), true);
    }

    public void clear() {
        m_messages.clear();
    }
}
