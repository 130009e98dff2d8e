package atws.activity.navmenu;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The content of a navigation menu (the legacy menu, the impact menu): the menu handlers of the open
 * screens listen to it while they live and refresh when it changes.
 */
public abstract class NavMenuContent {

    public interface Listener {
        void onRefresh();
    }

    private final List<Listener> m_listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener listener) {
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        m_listeners.remove(listener);
    }
}
