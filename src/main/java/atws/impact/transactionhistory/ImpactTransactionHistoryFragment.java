/*
 * Shows the orders and trades history as tabs over a ViewPager2, with one page for each
 * OrdersTradesPageType position. Child fragments are created lazily, cached in fields, and each
 * gets this fragment's arguments. The selected page name is kept in a field and written both to
 * saved state and to AppConfig. On the next view creation it is restored in priority order: saved
 * state, then the destination tab argument, then the persisted AppConfig name, then page 0.
 * Account spinners are built for each toolbar on resume and torn down on pause and destroy. Dialog
 * requests are first offered to the attached child hosts.
 */
package atws.impact.transactionhistory;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.impact.carbonoffsets.CarbonOffsetsWebAppFragment;
import atws.activity.jaltavio.OrdersFragment;
import atws.activity.jaltavio.TransactionsContainerFragment;
import atws.activity.main.RootContainerActivity;
import atws.activity.recurringinvesttment.BaseRecurringInvestmentFragment;
import atws.activity.recurringinvesttment.ImpactRecurringInvestmentFragment;
import atws.activity.trades.TradesFragment;
import atws.app.R;
import atws.impact.trades.ImpactTradesFragment;
import atws.shared.account.oe2.AccountSpinner;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.orderstrades.OrdersTradesPageType;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.PlaceHolderFragment;
import atws.shared.ui.TwsToolbar;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import utils.Logger2;

public class ImpactTransactionHistoryFragment extends BaseFragment implements RootContainerActivity.RootFragment {

    /**
     * Holds one AccountSpinner per toolbar of the host activity. It is filled in onResumeGuarded
     * and emptied by destroyAccSpinnerHolder.
     */
    private final List<AccountSpinner> m_accountSpinnerHolder = new ArrayList<>();
    private TabLayout m_tabs;
    private ViewPager2 m_pager;
    private PagerAdapter m_pagerAdapter;
    private OrdersFragment m_ordersFragment;
    private TradesFragment m_tradesFragment;
    private TransactionsContainerFragment m_transactionsFragment;
    private BaseRecurringInvestmentFragment m_recurringInvestmentFragment;
    private CarbonOffsetsWebAppFragment m_carbonTransactionsFragment;
    /**
     * Code name of the selected page. It is set by PageChangeListener, restored from saved state,
     * and read first by setCurrentPage.
     */
    private String m_currentSelectedPage;
    /**
     * Page count read once in onViewCreatedGuarded. getItemCount returns it, so it must be set
     * before initPager uses the adapter's count.
     */
    private int m_pageQty;

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // Returns the shared BaseSubscription.s for every key and params.
        return BaseSubscription.s;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {}

    @Override
    public String getTitle() {
        return getString(R.string.ORDERS_AND_TRADES);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.impact_transaction_history, container, false);
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        // Spinners are also released here. The call is harmless after a pause, because the list is
        // already empty and the loop does nothing.
        destroyAccSpinnerHolder();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        if (savedInstanceState != null) {
            m_currentSelectedPage = savedInstanceState.getString("atws.activity.tabbed.page.name");
        }
        // This must come before initPager, because setOffscreenPageLimit reads getItemCount. A
        // count of zero would be rejected by ViewPager2, which accepts only positive limits or its
        // default.
        m_pageQty = OrdersTradesPageType.pagesQty();
        initPager(view);
        initTabs(view);
        setCurrentPage();
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle bundle, Activity parentActivity) {
        // getChildFragmentManager throws when the fragment is not attached, so an unattached
        // fragment searches an empty list and falls straight to the base dialog.
        List<Fragment> fragments = isAdded()
                ? getChildFragmentManager().getFragments()
                : new ArrayList<>();

        // The first attached child host that returns a non-null dialog wins. Later children are
        // not asked.
        for (Fragment f : fragments) {
            if (!(f instanceof ActivityHost)) continue;
            if (!f.isAdded()) continue;

            ActivityHost h = (ActivityHost) f;
            Dialog dialog = h.onCreateDialog(id, bundle, parentActivity);
            if (dialog != null) {
                return dialog;
            }
        }

        return super.onCreateDialog(id, bundle, parentActivity);
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        // Spinners are rebuilt on every resume. Clearing them here keeps repeated pause and resume
        // cycles from stacking duplicates.
        destroyAccSpinnerHolder();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        FragmentActivity act = getActivity();
        if (act != null) {
            // This assumes the host activity is a BaseActivity; any other host would fail this
            // cast.
            for (TwsToolbar toolbar : ((BaseActivity<?>) act).getTwsToolbars()) {
                m_accountSpinnerHolder.add(new AccountSpinner(act, toolbar));
            }
        }
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Nothing is written when the name is empty. After a restore the key is then absent and
        // the field stays null.
        if (StringUtils.isNotEmpty(m_currentSelectedPage)) {
            outState.putString("atws.activity.tabbed.page.name", m_currentSelectedPage);
        }
    }

    private void destroyAccSpinnerHolder() {
        for (AccountSpinner spinner : m_accountSpinnerHolder) {
            spinner.destroy();
        }
        m_accountSpinnerHolder.clear();
    }

    private void initPager(View parentView) {
        m_pager = parentView.findViewById(R.id.view_pager);
        m_pager.registerOnPageChangeCallback(new PageChangeListener());
        m_pagerAdapter = new PagerAdapter(this);
        // The offscreen limit equals the page count, so every page is kept alive once created.
        // With 5 pages, for example, the limit is 5.
        m_pager.setOffscreenPageLimit(m_pagerAdapter.getItemCount());
        m_pager.setAdapter(m_pagerAdapter);
    }

    private void initTabs(View parentView) {
        m_tabs = parentView.findViewById(R.id.tabs);
        // Tab titles come from the page type at each position. An unmapped position throws
        // IllegalStateException from getTabTitle.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(m_tabs, m_pager, (tab, position) -> tab.setText(m_pagerAdapter.getTabTitle(position)));
        tabLayoutMediator.attach();
    }

    private void setCurrentPage() {
        // -1 means no page has been resolved yet. Each following source is tried only while the
        // value is still negative.
        int positionWinSave = -1;
        //first thing is the saved page
        if (StringUtils.isNotEmpty(m_currentSelectedPage)) {
            positionWinSave = OrdersTradesPageType.resolvePageNameToIndex(m_currentSelectedPage);
        }

        //then we look into extra
        int positionWinExtra = -1;
        Bundle bundle = getArguments();
        // The arguments are consulted only when the saved page did not resolve to a valid index.
        if (bundle != null && positionWinSave < 0) {
            String pageName = bundle.getString("atws.activity.orderstrades.destination.tab");
            if (StringUtils.isNotEmpty(pageName)) {
                positionWinExtra = OrdersTradesPageType.resolvePageNameToIndex(pageName);
                // An unknown argument name resolves to a negative index and is ignored, so the
                // next source is tried.
                if (positionWinExtra >= 0) {
                    positionWinSave = positionWinExtra;
                }
            }
        }


        //and defaults at last
        if (positionWinSave < 0) {
            // Example: with no saved state and no destination tab argument, a persisted name that
            // resolves to 2 opens page 2.
            final String tabName = AppConfig.instance.getOrdersTradesTabName();
            if (StringUtils.isNotEmpty(tabName)) {
                final int positionWinPersistent = OrdersTradesPageType.resolvePageNameToIndex(tabName);
                if (positionWinPersistent != -1) {
                    positionWinSave = positionWinPersistent;
                } else {
                    Logger2.error("ImpactTransHistoryFragment.setCurrentPage can't restore selected page from persistent. Page not found for code name: " + tabName + " or disabled");
                }
            }
        }

        // The last fallback is the first page.
        if (positionWinSave < 0) {
            positionWinSave = 0;
        }

        m_pager.setCurrentItem(positionWinSave);
    }

    public class PageChangeListener extends ViewPager2.OnPageChangeCallback {
        @Override
        public void onPageSelected(int position) {
            // The name goes to the field, for saved state, and to AppConfig, so a later fresh open
            // without state or arguments returns to this tab.
            OrdersTradesPageType pageType = OrdersTradesPageType.byPosition(position);
            if (pageType != null) {
                m_currentSelectedPage = pageType.codeName();
                AppConfig.instance.setOrdersTradesTabName(m_currentSelectedPage);
            } else {
                Logger2.error("ImpactTransactionHistoryFragment.PageChangeListener.onPageSelected can't persist select page. Page not found for index: " + position);
            }
        }
    }

    public class PagerAdapter extends FragmentStateAdapter {

        public PagerAdapter(Fragment fragment) {
            super(fragment);
        }

        public String getTabTitle(int position) {
            OrdersTradesPageType pageType = OrdersTradesPageType.byPosition(position);
            // A position with no page type fails fast instead of showing a blank title.
            if (pageType == null) throw new IllegalStateException("Can't find page for index: " + position);
            return pageType.title();
        }

        @Override
        public Fragment createFragment(int position) {
            OrdersTradesPageType pageType = OrdersTradesPageType.byPosition(position);
            if (pageType == null) throw new IllegalStateException("Can't find page for index: " + position);

            Fragment fragment;
            // Known page types return their cached child fragment. Any other type gets a numbered
            // placeholder; for example, position 5 shows placeholder 6.
            switch (pageType) {
                case ORDERS:
                    fragment = getOrCreateOrdersFragment();
                    break;
                case TRADES:
                    fragment = getOrCreateTradesFragment();
                    break;
                case TRANSACTIONS:
                    fragment = getOrCreateTransactionsFragment();
                    break;
                case RECURRING:
                    fragment = getOrCreateRecurringInvestmentFragment();
                    break;
                case CARBON_TRANSACTIONS:
                    fragment = getOrCreateCarbonTransactionsFragment();
                    break;
                default:
                    fragment = PlaceHolderFragment.newInstance(position + 1);
                    break;
            }
            return fragment;
        }

        @Override
        public int getItemCount() {
            // Mirrors m_pageQty, so the adapter's size is fixed for the life of this view.
            return m_pageQty;
        }
    }

    /**
     * Creates the orders page on first use and returns the same instance afterwards. It passes on
     * this fragment's arguments, including any destination tab.
     */
    private OrdersFragment getOrCreateOrdersFragment() {
        if (m_ordersFragment == null) {
            m_ordersFragment = new ImpactOrdersFragment();
            m_ordersFragment.setArguments(getArguments());
        }
        return m_ordersFragment;
    }

    private TradesFragment getOrCreateTradesFragment() {
        if (m_tradesFragment == null) {
            m_tradesFragment = new ImpactTradesFragment();
            m_tradesFragment.setArguments(getArguments());
        }
        return m_tradesFragment;
    }

    private TransactionsContainerFragment getOrCreateTransactionsFragment() {
        if (m_transactionsFragment == null) {
            m_transactionsFragment = new TransactionsContainerFragment();
            m_transactionsFragment.setArguments(getArguments());
            // The transactions page's subscription is created right after construction, before the
            // pager attaches the fragment.
            m_transactionsFragment.getOrCreateSubscription();
        }
        return m_transactionsFragment;
    }

    /**
     * Creates the recurring investment page once and reuses it, with the same arguments as the
     * other pages.
     */
    private BaseRecurringInvestmentFragment getOrCreateRecurringInvestmentFragment() {
        if (m_recurringInvestmentFragment == null) {
            m_recurringInvestmentFragment = new ImpactRecurringInvestmentFragment();
            m_recurringInvestmentFragment.setArguments(getArguments());
        }
        return m_recurringInvestmentFragment;
    }

    /**
     * Creates the carbon transactions web page once and reuses it, with the same arguments as the
     * other pages.
     */
    private CarbonOffsetsWebAppFragment getOrCreateCarbonTransactionsFragment() {
        if (m_carbonTransactionsFragment == null) {
            m_carbonTransactionsFragment = new CarbonOffsetsWebAppFragment();
            m_carbonTransactionsFragment.setArguments(getArguments());
        }
        return m_carbonTransactionsFragment;
    }
}
