package atws.activity.portfolio;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;

import app.balances.BalancesWebAppFragment;
import app.bridge.ConnectionClient;
import atws.activity.base.ActivityHost;
import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.activity.exercise.OptionExerciseListFragment;
import atws.activity.main.RootContainerActivity;
import atws.activity.melneno.restapiwebapp.lens.fin.FinLensWebAppFragment;
import atws.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment;
import atws.activity.partitions.CymeRexFragment;
import atws.app.R;
import atws.impact.portfolio.ImpactPortfolioFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.persistent.AppSettings;
import atws.shared.util.BaseUIUtil;
import control.AllowedFeatures;

/**
 * Shows the portfolio pages (PortfolioPages) that the user keeps visible, in the user's order, as
 * tabs over a pager. The subclass gives the layout (with the "tabs" TabLayout and the "view_pager"
 * ViewPager2), the page change listener and the look of the tabs.
 */
public abstract class BasePortfolioContainerFragment<T extends BasePortfolioContainerFragment.BasePortfolioContainerSubscription>
        extends BaseFragment<T> implements ConfigMenuHost, RootContainerActivity.RootFragment {

    private ViewPager2 m_pager;
    private TabLayout m_tabs;
    private PageAdapter m_pageAdapter;
    private TabLayoutMediator m_mediator;
    private ViewPager2.OnPageChangeCallback m_pageChangeCallback;

    public abstract int layoutResId();

    public abstract ViewPager2.OnPageChangeCallback createPageChangeListener();

    public abstract TabLayoutMediator.TabConfigurationStrategy createTabsConfigurationStrategy();

    /** Containers without a subscription of their own share the plain one. */
    @Override
    @SuppressWarnings("unchecked")
    public T createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {
        return (T) new PageType(subscriptionKey);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
    }

    /** The root screen's title: the portfolio. */
    @Override
    public String getTitle() {
        return getString(R.string.PORTFOLIO);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutResId(), container, false);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        initTabs(view, false);
    }

    /**
     * Builds the pages and their tabs; with refresh the old tabs go first (after the pages editor).
     * The page stored as selected is shown.
     */
    public void initTabs(View root, boolean refresh) {
        m_pager = root.findViewById(R.id.view_pager);
        m_tabs = root.findViewById(R.id.tabs);
        if (m_pager == null) {
            logger().err(".initTabs no pager in the layout");
            return;
        }
        if (refresh && m_mediator != null) {
            m_mediator.detach();
        }
        if (m_pageChangeCallback != null) {
            m_pager.unregisterOnPageChangeCallback(m_pageChangeCallback);
        }
        m_pageAdapter = new PageAdapter(this, PortfolioPages.userOrderedPages().filter(p -> p.second).map(p -> p.first).collect(Collectors.toList()));
        m_pager.setAdapter(m_pageAdapter);
        if (m_tabs != null) {
            m_mediator = new TabLayoutMediator(m_tabs, m_pager, createTabsConfigurationStrategy());
            m_mediator.attach();
        }
        int selected = m_pageAdapter.indexOf(AppSettings.instance.getPortfolioSelectedTabName());
        if (selected > 0) {
            m_pager.setCurrentItem(selected, false);
        }
        m_pageChangeCallback = createPageChangeListener();
        if (m_pageChangeCallback != null) {
            m_pager.registerOnPageChangeCallback(m_pageChangeCallback);
        }
    }

    public ViewPager2 pager() {
        return m_pager;
    }

    public PageAdapter pageAdapter() {
        return m_pageAdapter;
    }

    public TabLayout tabs() {
        return m_tabs;
    }

    /** The page at the position; ArrayIndexOutOfBoundsException when there is none. */
    public PortfolioPages pageForPosition(int position) {
        if (m_pageAdapter == null || position < 0 || position >= m_pageAdapter.getItemCount()) {
            throw new ArrayIndexOutOfBoundsException(position);
        }
        return m_pageAdapter.page(position);
    }

    /** The page shown now; null before the pages are built. */
    public PortfolioPages currentSelectedPage() {
        return m_pager == null || m_pageAdapter == null || m_pageAdapter.getItemCount() == 0 ? null : pageForPosition(m_pager.getCurrentItem());
    }

    /** The fragment of the page at the position, once the pager made it. */
    public Fragment fragmentForPosition(int position) {
        return m_pageAdapter == null || !isAdded() ? null : getChildFragmentManager().findFragmentByTag("f" + m_pageAdapter.getItemId(position));
    }

    /** The current page's fragment when it shows positions. */
    public BasePortfolioFragment portfolioFragment() {
        Fragment fragment = m_pager == null ? null : fragmentForPosition(m_pager.getCurrentItem());
        return fragment instanceof BasePortfolioFragment ? (BasePortfolioFragment) fragment : null;
    }

    /** Shows the page; false when the user hides it or the build has none. */
    public boolean switchToPortfolioPage(PortfolioPageNames page, boolean errIfAbsent) {
        int index = m_pageAdapter == null ? -1 : m_pageAdapter.indexOf(page.symbol());
        if (index < 0 || m_pager == null) {
            if (errIfAbsent) {
                logger().err(".switchToPortfolioPage page " + page + " is not shown");
            }
            return false;
        }
        m_pager.setCurrentItem(index);
        return true;
    }

    /** A search listener of the container, wrapping the activity's; null keeps the activity's. */
    public View.OnClickListener getSearchClickListener(View.OnClickListener defaultListener) {
        return null;
    }

    /** The window of the activity got or lost focus; the container itself does nothing then. */
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /** By default the trade launchpad button shows in impact builds. */
    public boolean enableImpactTradeLaunchpad() {
        return AllowedFeatures.isImpactBuild();
    }

    public String screenNameForFeedback() {
        return null;
    }

    @Override
    public void dismissPageConfigurationDialog() {
        Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).dismissPageConfigurationDialog();
        }
    }

    /** The fragment that shows the page. */
    public Fragment createPageFragment(PortfolioPages page) {
        switch (page) {
            case POSITIONS:
                return AllowedFeatures.isImpactBuild() ? new ImpactPortfolioFragment() : new PortfolioFragment();
            case OPTIONS:
                return new OptionExerciseListFragment();
            case ORDERS:
                return new PortfolioOrdersFragment();
            case IMPACT_LENS:
                return new ImpLensWebAppFragment();
            case FIN_LENS:
                return new FinLensWebAppFragment();
            case BALANCES:
                return new BalancesWebAppFragment();
            default:
                return new CymeRexFragment();
        }
    }

    /**
     * The pages of the pager. A page carries a "new" badge until the user first selects it.
     */
    public class PageAdapter extends FragmentStateAdapter {
        private final List<PortfolioPages> m_pages;

        public PageAdapter(Fragment host, List<PortfolioPages> pages) {
            super(host);
            m_pages = Collections.unmodifiableList(new ArrayList<>(pages));
        }

        public PortfolioPages page(int position) {
            return m_pages.get(position);
        }

        /** The position of the page of the symbol; -1 when it is not shown. */
        public int indexOf(String symbol) {
            PortfolioPages page = PortfolioPages.bySymbol(symbol);
            return page == null ? -1 : m_pages.indexOf(page);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return createPageFragment(page(position));
        }

        @Override
        public int getItemCount() {
            return m_pages.size();
        }

        public CharSequence getPageTitle(int position) {
            return page(position).title();
        }

        public CharSequence getContentDescription(int position) {
            return getPageTitle(position);
        }

        public CharSequence getPageContentDescription(int position) {
            return getContentDescription(position);
        }

        public String getCounterText(int position) {
            return BaseUIUtil.clampCount(page(position).count());
        }

        private String featureKey(int position) {
            return "PORTFOLIO_PAGE_" + page(position).symbol();
        }

        public boolean isNewBadge(int position) {
            ConnectionClient client = ConnectionClient.getInstance2();
            return client != null && client.getNewFeatureTracker().isNew(featureKey(position));
        }

        public void markSeen(int position) {
            ConnectionClient client = ConnectionClient.getInstance2();
            if (client != null) {
                client.getNewFeatureTracker().markSeen(featureKey(position));
            }
        }

        /** The configuration items of the page's fragment; none before it exists. */
        public List<PageConfigContext> configItems(int position) {
            Fragment fragment = fragmentForPosition(position);
            return fragment instanceof ConfigMenuHost ? ((ConfigMenuHost) fragment).configItemsList() : new ArrayList<>();
        }

        public boolean hasConfigItems(int position) {
            return !configItems(position).isEmpty();
        }

        public boolean supportsBottomSheet(int position) {
            Fragment fragment = fragmentForPosition(position);
            return fragment instanceof ConfigMenuHost ? ((ConfigMenuHost) fragment).supportsBottomSheetConfigMenu() : !AllowedFeatures.isImpactBuild();
        }
    }

    /**
     * The subscription of a portfolio container: it tells its subclasses when a container attaches,
     * detaches and closes for good, and finds the tabs of pages.
     */
    public static class BasePortfolioContainerSubscription extends BaseSubscription {

        public BasePortfolioContainerSubscription(SubscriptionKey key) {
            super(key);
        }

        public ActivityHost getHost() {
            return fragment();
        }

        @Override
        public void onHostAttached(ActivityHost host) {
            super.onHostAttached(host);
            onAttached(host);
        }

        @Override
        public void onHostDetached(ActivityHost host) {
            onDetached(host);
            super.onHostDetached(host);
        }

        @Override
        public void cleanup(ActivityHost host) {
            onClosed(host);
        }

        public void onAttached(ActivityHost host) {
        }

        public void onDetached(ActivityHost host) {
        }

        /** The container is gone for good: the subscription ends. */
        public void onClosed(ActivityHost host) {
            destroy();
        }

        /** The tab of the page of the symbol in the attached container; -1 when none shows it. */
        public int tabIndexFor(String symbol) {
            ActivityHost host = getHost();
            BasePortfolioContainerFragment<?>.PageAdapter adapter = host instanceof BasePortfolioContainerFragment ? ((BasePortfolioContainerFragment<?>) host).pageAdapter() : null;
            return adapter == null ? -1 : adapter.indexOf(symbol);
        }

        @Override
        public String loggerName() {
            return "BasePortfolioContainerSubscription";
        }
    }

    /** The subscription of containers that keep no state of their own. */
    public static class PageType extends BasePortfolioContainerSubscription {
        public PageType(SubscriptionKey key) {
            super(key);
        }
    }
}
