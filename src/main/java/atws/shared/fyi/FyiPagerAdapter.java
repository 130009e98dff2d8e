package atws.shared.fyi;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

import app.resources2.ResourceStrings;

/**
 * The pages of the notifications screen, one tab per notification mode, in the order the subclass
 * adds them.
 */
public abstract class FyiPagerAdapter extends FragmentStateAdapter {

    public static String fyiTabTitle;
    public static String bulletinTabTitle;

    protected final FyiFragmentHost host;
    protected final List<FyiPagerTab> tabs = new ArrayList<>();

    protected FyiPagerAdapter(FyiFragmentHost host, Fragment fragment) {
        super(fragment);
        this.host = host;
        if (fyiTabTitle == null) {
            fyiTabTitle = ResourceStrings.getString(atws.app.R.string.NOTIFICATIONS);
        }
        if (bulletinTabTitle == null) {
            bulletinTabTitle = ResourceStrings.getString(atws.app.R.string.BULLETINS);
        }
    }

    /** The mode of the tab at the position; null outside the tabs. */
    public NotificationMode getModeAt(int position) {
        return position >= 0 && position < tabs.size() ? tabs.get(position).mode : null;
    }

    /** The position of the mode's tab; -1 when there is none. */
    public int indexOfMode(NotificationMode mode) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).mode == mode) {
                return i;
            }
        }
        return -1;
    }

    public String getPageTitle(int position) {
        return tabs.get(position).buildTitle();
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return tabs.get(position).buildFragment();
    }

    /** One tab: its mode, title and page. */
    public class FyiPagerTab {
        public final NotificationMode mode;

        public FyiPagerTab(NotificationMode mode) {
            this.mode = mode;
        }

        public String buildTitle() {
            return mode == NotificationMode.BULLETIN ? bulletinTabTitle : fyiTabTitle;
        }

        public Fragment buildFragment() {
            return host.fyiFragment().getFragment();
        }
    }
}
