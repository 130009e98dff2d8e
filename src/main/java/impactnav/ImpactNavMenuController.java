package impactnav;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import atws.activity.navmenu.NavMenuItemDescriptor;
import atws.activity.navmenu.NavigationMenuHandler;
import atws.app.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import impact.ImpactNavMenuConfigProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The bottom navigation of the impact build: one item for each page of the impact menu, in its order; the item of
 * the screen shown is checked, and a tap opens its entry.
 */
public class ImpactNavMenuController extends NavigationMenuHandler {

    /** The keys of the impact menu's entries that the bottom navigation shows. */
    private static final List<String> PAGES = Arrays.asList("PORTFOLIO", "QUOTES", "ACCOUNT", "ORDERS_TRADES");

    private final BottomNavigationView m_bottomNavigation;
    private final List<NavMenuItemDescriptor> m_items = new ArrayList<>();

    public ImpactNavMenuController(View contentView, AppCompatActivity activity) {
        super(activity, true);
        m_bottomNavigation = contentView.findViewById(R.id.bottomNavigation);
        refresh();
    }

    @Override
    public void refresh() {
        if (m_bottomNavigation == null) {
            return;
        }
        m_bottomNavigation.setOnNavigationItemSelectedListener(null);
        Map<String, NavMenuItemDescriptor> menuMap = ImpactNavMenuConfigProvider.INSTANCE.load(activity);
        m_items.clear();
        // The menu's pages; its other entries (the settings, ...) are the navigation menu's.
        for (Map.Entry<String, NavMenuItemDescriptor> entry : menuMap.entrySet()) {
            if (PAGES.contains(entry.getKey())) {
                m_items.add(entry.getValue());
            }
        }
        Menu menu = m_bottomNavigation.getMenu();
        menu.clear();
        int selected = -1;
        for (int i = 0; i < m_items.size(); i++) {
            NavMenuItemDescriptor descriptor = m_items.get(i);
            MenuItem item = menu.add(0, i, i, descriptor.getDisplayTitle());
            if (descriptor.getIconRes() != null) {
                item.setIcon(descriptor.getIconRes());
            }
            if (descriptor.matchesClass(activity)) {
                selected = i;
            }
        }
        menu.setGroupCheckable(0, true, selected != -1);
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setChecked(i == selected);
        }
        m_bottomNavigation.setOnNavigationItemSelectedListener(this::onNavItemSelected);
    }

    private boolean onNavItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index < 0 || index >= m_items.size()) {
            logger.err("Click on invalid bottom nav menu item: " + index);
            return false;
        }
        navigateTo(m_items.get(index));
        return false;
    }
}
