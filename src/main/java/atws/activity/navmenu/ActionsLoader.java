package atws.activity.navmenu;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the navigation menu's entries by key and keeps them until refresh() or reset(). A
 * provider (NavMenuConfigProvider, the impact one) supplies buildItems.
 */
public abstract class ActionsLoader {

    private Map<String, NavMenuItemDescriptor> m_items;

    /**
     * The entries of the menu by key; keys the build does not offer are absent.
     */
    public abstract Map<?, ?> buildItems(Context context);

    /**
     * The entries, built on first use; updateMarketData builds them again, for values that follow
     * the market data.
     */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, NavMenuItemDescriptor> getMenuItems(Context context, boolean updateMarketData) {
        if (m_items == null || updateMarketData) {
            m_items = Collections.unmodifiableMap(new LinkedHashMap<>((Map<String, NavMenuItemDescriptor>) buildItems(context)));
        }
        return m_items;
    }

    public Map<String, NavMenuItemDescriptor> buildItemsMap(Context context, boolean updateMarketData) {
        return getMenuItems(context, updateMarketData);
    }

    public Map<String, NavMenuItemDescriptor> load(Context context) {
        return getMenuItems(context, false);
    }

    /**
     * The entries are built again on next use, e.g. after the legacy menu setting changed.
     */
    public synchronized void refresh() {
        m_items = null;
    }

    /**
     * Drops the entries of the user who logged out.
     */
    public void reset() {
        refresh();
    }
}
