/*
 * Shows orders, trades, transactions, recurring investments and two LorvaVia banking pages as tabs
 * in a ViewPager2 that can only be switched through the tabs. Each page is backed by a child
 * fragment that is created lazily and kept in a field, so the adapter, filtering, dialogs and
 * config menus all reach the same instance. The page list comes from OrdersTradesPageType.getPages
 * and depends on whether the arguments carry a local search text or a conid-exchange. refreshPages
 * recomputes that list and keeps the selected page type. setFilter and resetFilter push a key to
 * the orders, trades and recurring children, and filterChanged then updates the toolbar title,
 * navigation icon and search visibility.
 */
package atws.activity.jaltavio;

import account.RecurringInvestmentListener;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.BaseFragment;
import atws.activity.base.ToolbarHost;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.activity.lorvavia.directdebit.LorvaViaDdHostFragment;
import atws.activity.lorvavia.directdebit.LorvaViaDdArgsFactory;
import atws.activity.main.RootContainerActivity;
import atws.activity.portfolio.PortfolioOrdersFragment;
import atws.activity.recurringinvesttment.TwsRecurringInvestmentFragment;
import atws.activity.trades.BaseTradesFragment;
import atws.activity.trades.TradesFragment;
import atws.activity.trades.ColumnFilter;
import atws.activity.trades.unlimited.UnlimitedTradesFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.orderstrades.OrdersTradesIntentBuilder;
import atws.shared.orderstrades.OrdersTradesPageType;
import atws.shared.orderstrades.OrdersTradesUtils;
import atws.shared.persistent.AppConfig;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.ui.CounterBadgeTextView;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.component.AccountChooser;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;
import atws.ui.manageitems.ManageItemsActivity;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.orders.NormalizedKey;

import app.contract.select.ContractSelectedParcelable;

import app.counters.CounterValuesViewModel;
import app.counters.TradesSubscription;

import app.resources2.ResourceStrings;

import filters.SearchFilterFactory;

import text.StringUtils;

import app.contracts.SecType;
import app.contracts.SymbolInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;

import utils.FeaturesHelper;
import utils.Logger2;
import utils.SnackbarHelper;
import utils.TwsLocalBroadcastObserver;

import control.ConnectionController;

/**
 * Acts as the ColumnFilter for its children. It is also a root fragment of the container activity
 * and a config menu host whose menu entries depend on the current page.
 */
public class OrdersTradesFragment extends BaseFragment<TradesSubscription> implements ColumnFilter, RootContainerActivity.RootFragment, ConfigMenuHost {

    private TabLayout m_tabs;
    private CoordinatorLayout m_coordinator;
    /**
     * Holds either an UnlimitedTradesFragment or a TradesFragment. It is filled by
     * tradesFragment() or, after the fragment manager recreates children, by onAttachFragment.
     */
    private BaseTradesFragment m_tradesFragment;
    private OrdersFragment m_ordersFragment;
    private AccountChooser m_accountChooser;
    private ViewPager2 m_pager;
    private OrdersTradesPagesAdapter m_adapter;
    private TransactionsContainerFragment m_transactionsFragment;
    /**
     * The four child fields are filled lazily by their getters or by onAttachFragment; they are
     * never cleared in this class.
     */
    private TwsRecurringInvestmentFragment m_recurringFragment;
    private CharSequence m_titleText; //text of the tws toolbar.
    /**
     * Declared as the base host type but always built as a LorvaViaDdHostFragment.
     * invalidateLorvaViaPages sets it back to null so that it is rebuilt.
     */
    private LorvaViaHostFragment m_checkHistoryFragment;
    private LorvaViaDdHostFragment m_directDebitsFragment;
    /**
     * Bundle key under which initLorvaViaBankingFragments stores 1 for direct debits and 2 for
     * check history. onAttachFragment reads it to tell the two banking fragments apart.
     */
    private static final String IB_KEY_TRANSACTION_TYPES = "atws.activity.jaltavio.OrdersTradesFragmentT.IB_KEY_TRANSACTION_TYPESS";
    /**
     * Kept so that a direct debits fragment created later, for example after invalidation, still
     * receives the button.
     */
    private View m_configBtn;
    /**
     * Scoped to this fragment; supplies the counter text shown on the orders tab badge.
     */
    private CounterValuesViewModel m_viewModel;

    /**
     * Returned by extraDataForPersistent.
     */
    public static final String NO_FILTER_MODE = "noFilter";


    public OrdersTradesFragment() {
        // The listener may fire before the view exists or after it is gone, so it checks the
        // adapter for null. It posts the refresh to the UI thread because the adapter changes
        // pager state. It is added in onResumeGuarded and removed in onPauseGuarded.
        m_recInvListener = () -> BaseTwsPlatform.runOnUiThread(() -> {
            if (m_adapter != null) {
                m_adapter.refreshPages();
            }
        });
    }

    @Override
    public TradesSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // The key is the only input. The subscription also carries the invalidated flag that
        // invalidateLorvaViaPagesIfNeeded consumes.
        return new TradesSubscription(key);
    }

    @Override
    public String extraDataForPersistent() {
        return NO_FILTER_MODE;
    }


    private LorvaViaHostFragment checkHistoryFragment() {
        // Either getter builds both banking fragments at once, so calling one also fills the other
        // field.
        if (m_checkHistoryFragment == null) {
            initLorvaViaBankingFragments();
        }
        return m_checkHistoryFragment;
    }

    private LorvaViaHostFragment directDebitsFragment() {
        if (m_directDebitsFragment == null) {
            initLorvaViaBankingFragments();
        }
        return m_directDebitsFragment;
    }


    /**
     * Returns true when the event is consumed by leaving search mode. onBackPressed and
     * onNavMenuClick both use it, so a search is closed before any other back handling.
     */
    private boolean exitFromSearchIfPossible() {
        if (OrdersTradesUtils.hasLocalSearchText(getArguments())) {
            exitFromSearch();
            return true;
        }
        return false;
    }


    public boolean isPagePresent(OrdersTradesPageType a_type) {
        // Recomputes the list from the current arguments instead of reading the adapter's cached
        // pages, so it reflects a filter change that refreshPages has not yet applied. Returns
        // false before the view is created.
        return m_adapter != null && m_adapter.computePages().contains(a_type);
    }

    public void earlySubscriptionInit() {
        // Going through the getters creates any missing child, and each getter subscribes a new
        // child right away. The explicit calls then return the existing subscriptions.
        ordersFragment().getOrCreateSubscription();
        tradesFragment().getOrCreateSubscription();
        transactionsFragment().getOrCreateSubscription();
        recurringFragment().getOrCreateSubscription();
    }

    public void exitFromSearch() {
        // Filters are reset only when there is no current key or the key is valid. In either case
        // the orders list is refiltered only if the saved tab is ORDERS.
        NormalizedKey key = getCurrentFilter();
        if (key == null || NormalizedKey.isValidKey(key)) {
            resetFilter();
            if (OrdersTradesPageType.byCodeName(AppConfig.instance.getOrdersTradesTabName()) == OrdersTradesPageType.ORDERS) {
                filterOrders();
            }
            filterChanged(false);
        }
        // Removing the search keys makes filterApplied false, which can change the page list, so
        // refreshPages at the end rebuilds the tabs to match.
        getArguments().remove("atws.activity.conidExchange");
        getArguments().remove("atws.selectcontract.local_search_text");
        OrdersTradesUtils.clearExtras(getArguments());
        // Each child has its own arguments, so the extras are cleared there as well as in this
        // fragment.
        OrdersTradesUtils.clearExtras(tradesFragment().getArguments());
        OrdersTradesUtils.clearExtras(ordersFragment().getArguments());
        if (ordersFragment() instanceof PortfolioOrdersFragment) {
            ((PortfolioOrdersFragment) ordersFragment()).onExitFromSearch();
        }
        tradesFragment().onExitFromParameterizedQueryContractSearch();
        m_adapter.refreshPages();
    }

    public void filterOrders() {
        ordersFragment().onFilter();
    }

    public NormalizedKey getCurrentFilter() {
        // Returns the filter of the child on the selected page. It returns null for transactions
        // and banking pages, and before the view exists.
        if (m_pager != null) {
            int position = m_pager.getCurrentItem();
            if (m_adapter.isOrdersAt(position)) {
                return ordersFragment().filter();
            } else if (m_adapter.isTradesAt(position)) {
                return tradesFragment().filter();
            } else if (m_adapter.isRecurringAt(position)) {
                return recurringFragment().filter();
            }
        }
        return null;
    }

    public ColumnFilter getParent() {
        // A parent fragment takes precedence. The activity is checked only when there is no parent
        // fragment, so a parent fragment that is not a ColumnFilter gives null.
        Fragment fragment = getParentFragment();
        if (fragment != null) {
            if (fragment instanceof ColumnFilter) {
                return (ColumnFilter) fragment;
            }
        } else {
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof ColumnFilter) {
                return (ColumnFilter) activity;
            }
        }
        return null;
    }

    @Override
    public String getTitle() {
        // Falls back to the generic string until a title has been set through setTwsToolbarTitle.
        return m_titleText != null ? m_titleText.toString() : ResourceStrings.getString(R.string.ORDERS_AND_TRADES);
    }

    @Override
    public boolean isNavigationRoot() {
        // A valid key means a search or contract filter is active, so the screen behaves as a
        // nested level (back arrow) instead of a root. No key counts as root.
        NormalizedKey key = getCurrentFilter();
        if (key != null) {
            return !NormalizedKey.isValidKey(key);
        }
        return true;
    }

    @Override
    public void onActivityResultGuarded(int a_requestCode, int a_resultCode, Intent a_data) {
        // After the column editor succeeds, only the orders child is told that its columns
        // changed.
        if (a_resultCode == Activity.RESULT_OK && a_requestCode == RequestCodes.EDIT_COLUMNS) {
            ordersFragment().columnsChanged(true);
        }
        if (a_resultCode == Activity.RESULT_OK && a_requestCode == RequestCodes.CONTRACT_SEARCH) {
            if (a_data != null) {
                String textForSearch = a_data.getStringExtra("atws.selectcontract.local_search_text");
                final Bundle _arguments = getArguments();
                // The conid-exchange key is dropped so the new text search replaces any contract
                // filter. The text is stored in the arguments before setFilter so that
                // filterApplied already sees it. An empty text leaves everything unchanged.
                if (_arguments != null && StringUtils.isNotEmpty(textForSearch)) {
                    _arguments.remove("atws.activity.conidExchange");
                    _arguments.putString("atws.selectcontract.local_search_text", textForSearch);
                    tradesFragment().onEnterParameterizedQueryContractSearch();
                    setFilter(SearchFilterFactory.fromText(textForSearch), true);
                    filterOrders();
                }
            }
        }
        // Transactions results are forwarded whatever the result code, but only if that child
        // already exists.
        if (m_transactionsFragment != null && a_requestCode == RequestCodes.TRANSACTIONS) {
            m_transactionsFragment.onActivityResultGuarded(a_requestCode, a_resultCode, a_data);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof OrdersFragment) {
            m_ordersFragment = (OrdersFragment) fragment;
        } else if (fragment instanceof BaseTradesFragment) {
            m_tradesFragment = (BaseTradesFragment) fragment;
        } else if (fragment instanceof TransactionsContainerFragment) {
            m_transactionsFragment = (TransactionsContainerFragment) fragment;
        } else if (fragment instanceof TwsRecurringInvestmentFragment) {
            m_recurringFragment = (TwsRecurringInvestmentFragment) fragment;
        } else {
            Bundle _b = fragment.getArguments();
            if (_b != null) {
                // getInt returns 0 when the key is absent, which falls to the default branch. 1
                // and 2 are the values stored in initLorvaViaBankingFragments, so the IB Key
                // fragments are reattached to their fields after the fragment manager recreates
                // them.
                int a_lorvaViaTransactionType = _b.getInt(IB_KEY_TRANSACTION_TYPES);
                switch (a_lorvaViaTransactionType) {
                    case 1:
                        m_directDebitsFragment = (LorvaViaDdHostFragment) fragment;
                        break;
                    case 2:
                        m_checkHistoryFragment = (LorvaViaHostFragment) fragment;
                        break;
                    default:
                        break;
                }
            }
        }
        // Runs on every attach once a trades child is known. afterDestroy is true, so only the
        // title and toolbar are refreshed and the children are not refiltered.
        if (m_tradesFragment != null) {
            filterChanged(true);
        }
    }

    @Override
    public boolean onBackPressed() {
        // && binds tighter than ||. The order is: leave search, then let the direct debits page or
        // the check history page handle back, but only when it is the selected page.
        int position = m_pager.getCurrentItem();
        return exitFromSearchIfPossible()
                || m_adapter.isDirectDebitsAt(position) && directDebitsFragment().onBackPressed()
                || m_adapter.isCheckHistoryAt(position) && checkHistoryFragment().onBackPressed();
    }

    @Override
    public Dialog onCreateDialog(int a_id, Bundle a_args, Activity a_parent) {
        Dialog _tmp;
        // Tries orders first, then trades, then the base class. The first non-null dialog wins, so
        // dialog ids must not clash between the two children.
        if ((_tmp = ordersFragment().onCreateDialog(a_id, a_args, a_parent)) != null) {
            return _tmp;
        }
        _tmp = tradesFragment().onCreateDialog(a_id, a_args, a_parent);
        return _tmp != null ? _tmp : super.onCreateDialog(a_id, a_args, a_parent);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // A ViewModel scoped to this fragment keeps its counter state across view recreation.
        m_viewModel = new ViewModelProvider(this).get(CounterValuesViewModel.class);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.orders_and_trades, container, false);
        m_accountChooser = AccountChooser.create(getActivity());
        ViewGroup selector = view.findViewById(R.id.account_selector_container);
        m_accountChooser.addTo(selector);
        // The chooser is still created and attached but hidden when the app is neither in primary
        // chooser mode nor configured with a mobile server.
        if (!ConnectionController.getInstance().isPrimaryChooserMode() && StringUtils.isEmpty(ConnectionController.getInstance().getMobileServer())) {
            selector.setVisibility(View.GONE);
        }
        m_pager = view.findViewById(R.id.viewpager);
        m_tabs = view.findViewById(R.id.tabs);
        m_coordinator = view.findViewById(R.id.coordinator);
        // The children must exist before the adapter is built, because createFragment returns
        // these same instances.
        ordersFragment();
        tradesFragment();
        transactionsFragment();
        recurringFragment();
        m_adapter = new OrdersTradesPagesAdapter(this);
        // Keeps every page present at construction alive offscreen. Swiping is disabled, so pages
        // change only through tabs or code.
        m_pager.setOffscreenPageLimit(m_adapter.getItemCount());
        m_pager.setUserInputEnabled(false);
        m_pager.setAdapter(m_adapter);
        // Selects the initial page before the mediator attaches, so the tab strip starts on the
        // right tab.
        setCurrentPage();

        // The mediator calls this for each tab whenever the adapter changes. Only the tab at the
        // orders position for the current filter mode gets a badge. With a filter applied, that
        // badge is blank.
        new TabLayoutMediator(m_tabs, m_pager, (tab, position) -> {
            tab.setCustomView(R.layout.tws_tab_item);
            tab.setText(m_adapter.getPageTitle(position));
            boolean isFilterApplied = filterApplied();
            if (OrdersTradesPageType.ORDERS.position(isFilterApplied) == position) { // adjust the orders tab
                updateTabBadge(tab, isFilterApplied, m_viewModel.getCounterText());
            }
        }).attach();

        return view;
    }

    @Override
    public Boolean onNavMenuClick(View a_view) {
        // Closes the search if one is active; otherwise returns false so the default navigation
        // handles the click.
        return exitFromSearchIfPossible();
    }

    /**
     * Created in the constructor so the same instance can be removed in onPauseGuarded after being
     * added in onResumeGuarded.
     */
    private final RecurringInvestmentListener m_recInvListener;

    @Override
    public void onPauseGuarded() {
        if (m_accountChooser != null) {
            // Pauses the chooser before the listener is removed and the base class pauses.
            m_accountChooser.onPause();
        }
        // remove the account change listener
        RecurringInvestmentManager.getInstance().removeAccountListener(m_recInvListener);
        super.onPauseGuarded();
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog a_dlg, Bundle a_args) {
        // Same delegation order as onCreateDialog: orders, then trades, then the base class.
        if (ordersFragment().onPrepareDialog(id, a_dlg, a_args)) {
            return true;
        }
        if (tradesFragment().onPrepareDialog(id, a_dlg, a_args)) {
            return true;
        }
        return super.onPrepareDialog(id, a_dlg, a_args);
    }

    @Override
    public void onResumeGuarded() {
        if (m_accountChooser != null) {
            m_accountChooser.onResume();
        }
        // Both children must be known because refreshPages and filterChanged reach into them.
        // Before that, only the listener is registered.
        if (m_tradesFragment != null && m_ordersFragment != null) {
            m_adapter.refreshPages();
            // update the filters in orders and trades
            filterChanged(true);
        }
        // add the account change listener again
        RecurringInvestmentManager.getInstance().addAccountListener(m_recInvListener);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // The observer is tied to the view lifecycle, so badge updates stop when the view is
        // destroyed, even though the ViewModel lives on.
        m_viewModel.observeCounters(getViewLifecycleOwner(), (Observer<String>) s -> updateOrderCountBadge(s));
        m_pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Saves the selected tab's code name. setCurrentPage falls back to it when the
                // arguments name no page, and exitFromSearch and orderSubmitSnackbarAction check
                // it.
                OrdersTradesPageType pageType = m_adapter.pageTypeAt(position);
                AppConfig.instance.setOrdersTradesTabName(pageType.codeName());
                super.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        List<String> events = Collections.singletonList("atws.MANAGE_ITEMS_SAVED");
        TwsLocalBroadcastObserver twsLocalBroadcastObserver = new TwsLocalBroadcastObserver(events, (c, i) -> {
            // Only saves for the ORDERS_TRADES_PAGES storage key apply. requireNonNull throws if
            // the broadcast has no extras. The badge is redrawn because the orders tab may have
            // moved or been rebuilt.
            if ("ORDERS_TRADES_PAGES".equals(Objects.requireNonNull(i.getExtras()).getString("atws.MANAGE_ITEMS_SAVED_STORAGE_KEY"))) {
                m_adapter.refreshPages();
                updateOrderCountBadge(m_viewModel.getCounterText());
            }
            return null;
        });
        // Registered on the view lifecycle, so the observer follows the view rather than the
        // fragment.
        getViewLifecycleOwner().getLifecycle().addObserver(twsLocalBroadcastObserver);

        TwsLocalBroadcastObserver twsLocalBroadcastPrivacyObserver = new TwsLocalBroadcastObserver(
                Collections.singletonList("atws.PRIVACY_MODE_EXCEPTION"),
                (context, intent) -> {
                    // The snackbar is titled by the selected tab and shown for the child that
                    // createFragment returns for that tab's position in the current filter mode,
                    // anchored to the coordinator.
                    String tabTitle = String.valueOf(selectedTab().title());
                    SnackbarHelper.instance.forTitle(tabTitle)
                            .show(m_adapter.createFragment(selectedTab().position(filterApplied())), m_coordinator);
                    return null;
                }
        );

        getViewLifecycleOwner().getLifecycle().addObserver(twsLocalBroadcastPrivacyObserver);
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Runs on every layout pass. The flag check inside makes this cheap when nothing is
            // invalidated.
            invalidateLorvaViaPagesIfNeeded();
        });
    }

    @Override
    public boolean orderSubmitSnackbarAction() {
        // Clears every filter and resubscribes trades so a just-submitted order is visible. It
        // then leaves search mode and resets the title. Returning true marks the snackbar action
        // as handled.
        resetFilter();
        if (OrdersTradesPageType.byCodeName(AppConfig.instance.getOrdersTradesTabName()) == OrdersTradesPageType.ORDERS) {
            filterOrders();
        }
        filterChanged(false);
        tradesFragment().resubscribe();
        getArguments().remove("atws.activity.conidExchange");
        getArguments().remove("atws.selectcontract.local_search_text");
        exitFromSearch();
        setTwsToolbarTitle(null);
        return true;
    }

    /**
     * use the same instance of the portfolio orders fragment
     */

    public OrdersFragment ordersFragment() {
        // Built once with this fragment's arguments and subscribed immediately, so its data starts
        // loading even before its page is shown.
        if (m_ordersFragment == null) {
            m_ordersFragment = new PortfolioOrdersFragment();
            m_ordersFragment.setArguments(getArguments());
            m_ordersFragment.creatorActivity(creatorActivity());
            m_ordersFragment.getOrCreateSubscription();
        }
        return m_ordersFragment;
    }

    @Override
    public boolean processTradeLaunchpadClick(OrdersTradesPageType a_pageType) {
        // Uses the adapter's cached list. If the requested page is not present the pager stays
        // where it is, but the click is still reported as handled.
        List<OrdersTradesPageType> _selectedPages = m_adapter.pages;
        int _tabToScroll = _selectedPages.indexOf(a_pageType);
        if (_tabToScroll != -1) {
            m_pager.setCurrentItem(_tabToScroll, false);
        }
        return true;
    }

    @Override
    public boolean reconfigureIfNeeded(FragmentActivity activity, Bundle a_extras) {
        // Returns true when the new launch was fully handled here. When this screen was in search
        // mode, it leaves search, adopts the new extras and selects their page, whatever that page
        // is.
        Bundle currentExtras = getArguments();

        // Read from the new extras, not from the current arguments.
        OrdersTradesPageType a_ordersTradesTab = OrdersTradesUtils.getDestinationPageType(a_extras);

        // Leave the search mode on a new launch.
        if (OrdersTradesUtils.hasLocalSearchText(currentExtras)) {
            exitFromSearch();
            setArguments(a_extras);
            setCurrentPage();
            return true;
        }

        // Direct debits are shown here if the page is present, otherwise in a new orders/trades screen.
        if (a_ordersTradesTab == OrdersTradesPageType.DIRECT_DEBITS) {
            if (isPagePresent(OrdersTradesPageType.DIRECT_DEBITS)) {
                invalidateLorvaViaPages();
                setCurrentPage(OrdersTradesPageType.DIRECT_DEBITS);
            } else {
                OrdersTradesIntentBuilder builder = new OrdersTradesIntentBuilder(OrdersTradesPageType.DIRECT_DEBITS)
                        .setOpenInRoot(false)
                        .setTransparent(false);
                activity.startActivity(builder.toIntent(activity));
            }
            return true;
        } else if (a_ordersTradesTab != null) {
            setCurrentPage(a_ordersTradesTab);
            return false;
        }
        return false;
    }

    public void resetFilter() {
        // Passes afterDestroy as true to each child. filterChanged(false) is what later makes them
        // refilter.
        ordersFragment().filter(null, true);
        ordersFragment().changeConidEx(null);
        // The orders child also forgets its conid-exchange, while trades uses its own reset
        // method.
        tradesFragment().resetFilter();
        recurringFragment().filter(null, true);
    }

    @Override
    public boolean setFilter(NormalizedKey filter2, boolean afterDestroy) {
        // |= does not short-circuit, so all three children always receive the filter. For example,
        // false from orders and true from trades gives true.
        boolean _needsToRefilter = false;
        _needsToRefilter |= ordersFragment().filter(filter2, afterDestroy);
        _needsToRefilter |= tradesFragment().filter(filter2, afterDestroy);
        _needsToRefilter |= recurringFragment().filter(filter2, afterDestroy);
        return _needsToRefilter;
    }

    @Override
    public boolean supportsWideScreen() {
        return false;
    }

    /**
     * use the same instance of the trades fragment
     */
    public BaseTradesFragment tradesFragment() {
        // The unlimited-trades feature flag is read only when the child is first created. Changing
        // it later does not swap an existing instance.
        if (m_tradesFragment == null) {
            m_tradesFragment = FeaturesHelper.instance().isUnlimitedTradesEnabled() ? new UnlimitedTradesFragment() : new TradesFragment();
            m_tradesFragment.setArguments(getArguments());
            m_tradesFragment.creatorActivity(creatorActivity());
            m_tradesFragment.getOrCreateSubscription();
        }
        return m_tradesFragment;
    }

    public TransactionsContainerFragment transactionsFragment() {
        // Built and subscribed the same way as the orders and trades children.
        if (m_transactionsFragment == null) {
            m_transactionsFragment = new TransactionsContainerFragment();
            m_transactionsFragment.setArguments(getArguments());
            m_transactionsFragment.creatorActivity(creatorActivity());
            m_transactionsFragment.getOrCreateSubscription();
        }
        return m_transactionsFragment;
    }

    public TwsRecurringInvestmentFragment recurringFragment() {
        // Built and subscribed the same way as the other children. Its filter follows setFilter
        // and resetFilter like orders and trades.
        if (m_recurringFragment == null) {
            m_recurringFragment = new TwsRecurringInvestmentFragment();
            m_recurringFragment.setArguments(getArguments());
            m_recurringFragment.creatorActivity(creatorActivity());
            m_recurringFragment.getOrCreateSubscription();
        }
        return m_recurringFragment;
    }

    /**
     * Pages are identified by type rather than position, so reordering tabs keeps each child
     * fragment, and the two banking pages can be forced to rebuild by changing their ids.
     */
    public class OrdersTradesPagesAdapter extends FragmentStateAdapter {

        /**
         * Counters per {@link OrdersTradesPageType} which are mixed into the stable ids of the pages,
         * so that the IB Key pages get new ids when they are invalidated.
         */
        private final Map<OrdersTradesPageType, Integer> pageCounts = new HashMap<>();
        private List<OrdersTradesPageType> pages; // currently present pages


        public OrdersTradesPagesAdapter(Fragment fragment) {
            super(fragment);
            // Only the two banking types are seeded, because invalidatePageCounts uses
            // computeIfPresent and does nothing for absent keys. Other types use the default of 0
            // in stableIdOf.
            pages = computePages();
            pageCounts.put(OrdersTradesPageType.DIRECT_DEBITS, 0);
            pageCounts.put(OrdersTradesPageType.CHECK_HISTORY, 0);
        }

        public OrdersTradesPageType pageTypeAt(int a_position) {
            return pages.get(a_position);
        }

        public CharSequence getPageTitle(int a_position) {
            return pageTypeAt(a_position).title();
        }

        @Override
        public long getItemId(int position) {
            // Returns the id of the page type, so a type keeps its id when it moves to another
            // position.
            OrdersTradesPageType pageType = pages.get(position);
            return stableIdOf(pageType);
        }

        private int stableIdOf(OrdersTradesPageType pageType) {
            // Adds the type's invalidation counter to the hash of its code name. For example,
            // after one invalidation, DIRECT_DEBITS gets hash + 1. containsItem then no longer
            // recognises the old id, and the old fragment is dropped.
            return pageType.codeName().hashCode() + Logger2.toInt(pageCounts.getOrDefault(pageType, 0), 0);
        }

        private List<OrdersTradesPageType> computePages() {
            // Depends only on whether a filter is applied, so adding or removing the search keys
            // can change the tab set.
            return OrdersTradesPageType.getPages(filterApplied());
        }

        public void refreshPages() {
            // Records the selected page type before the list is replaced. An index outside the old
            // list gives null, which later means nothing is restored.
            OrdersTradesPageType currentPageType;
            int currentItem = m_pager.getCurrentItem();
            int sizeBefore = pages.size();
            if (0 <= currentItem && currentItem < sizeBefore) {
                currentPageType = pages.get(currentItem);
            } else {
                currentPageType = null;
            }
            logger().log("OrdersTradesFragment.updatePages currentItem=" + currentItem + "; currentPageType=" + currentPageType, true);
            this.pages = computePages();
            int sizeAfter = pages.size();
            // The UI work is posted so notifyDataSetChanged and setCurrentItem run on the main
            // thread whatever thread the caller is on.
            runOnUiThread(() -> restoreSelectedPage(currentItem, sizeAfter, currentPageType, sizeBefore));
        }

        private void restoreSelectedPage(int currentItem, int sizeAfter, OrdersTradesPageType currentPageType, int sizeBefore) {
            // Notifies first so the pager knows the new item count before setCurrentItem.
            notifyDataSetChanged();
            OrdersTradesPageType newPageType;
            // calculate the new position of the page to scroll
            if (0 <= currentItem && currentItem < sizeAfter) {
                newPageType = pages.get(currentItem); // the same index for the underlying page
            } else {
                newPageType = null;
            }
            // Moves only if the same index now holds another type. For example, with old pages
            // ORDERS, TRADES, TRANSACTIONS, TRADES selected at 1, and new pages ORDERS, RECURRING,
            // TRADES, index 1 is RECURRING, so indexOf(TRADES) = 2 is selected.
            if (!StringUtils.areEqual(currentPageType, newPageType)) {
                int positionOfTabToRestore = pages.indexOf(currentPageType);
                Logger2.log(" sizeBefore=" + sizeBefore + " => sizeAfter=" + sizeAfter + "; newPageType=" + newPageType + "; positionOfTabToRestore=" + positionOfTabToRestore);
                // If the old type is gone, or was null, indexOf gives -1 and the pager is left
                // where the adapter places it.
                if (positionOfTabToRestore != -1) {
                    m_pager.setCurrentItem(positionOfTabToRestore, false);
                }
            } // else remain the same
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }

        @Override
        public boolean containsItem(long itemId) {
            // A linear scan over the current pages. An id whose counter has been bumped matches no
            // page, which lets the pager discard the stale banking fragment.
            return pages.stream().anyMatch(pageType -> {
                return matchesItemId(itemId, pageType);
            });
        }

        private boolean matchesItemId(long itemId, OrdersTradesPageType pageType) {
            return stableIdOf(pageType) == itemId;
        }

        @Override
        public Fragment createFragment(int position) {
            // Returns the cached children instead of new instances. For banking pages whose fields
            // were cleared, the lazy getters rebuild them.
            Fragment result = null;
            if (isOrdersAt(position)) {
                result = ordersFragment();
            } else if (isTradesAt(position)) {
                result = tradesFragment();
            } else if (isTransactionsAt(position)) {
                result = transactionsFragment();
            } else if (isRecurringAt(position)) {
                result = recurringFragment();
            } else if (isDirectDebitsAt(position)) {
                result = directDebitsFragment();
            } else if (isCheckHistoryAt(position)) {
                result = checkHistoryFragment();
            } else {
                // Reached only for a page type without a branch above.
                throw new IllegalStateException("Can't create fragment for position: " + position);
            }
            return result;
        }

        public boolean isCheckHistoryAt(int a_position) {
            // These checks index into pages, so the position must be within the current list.
            return pageTypeAt(a_position) == OrdersTradesPageType.CHECK_HISTORY;
        }

        public boolean isDirectDebitsAt(int a_position) {
            return pageTypeAt(a_position) == OrdersTradesPageType.DIRECT_DEBITS;
        }

        public boolean isOrdersAt(int a_position) {
            return pageTypeAt(a_position) == OrdersTradesPageType.ORDERS;
        }

        public boolean isRecurringAt(int a_position) {
            return pageTypeAt(a_position) == OrdersTradesPageType.RECURRING;
        }

        public boolean isTradesAt(int a_position) {
            return pageTypeAt(a_position) == OrdersTradesPageType.TRADES;
        }

        public boolean isTransactionsAt(int a_position) {
            return pageTypeAt(a_position) == OrdersTradesPageType.TRANSACTIONS;
        }


        public void invalidatePageCounts() {
            // Bumps both banking counters together, so both pages get new ids even if only one of
            // them is invalidated.
            pageCounts.computeIfPresent(OrdersTradesPageType.DIRECT_DEBITS, (pageType, count) -> count + 1);
            pageCounts.computeIfPresent(OrdersTradesPageType.CHECK_HISTORY, (pageType, count) -> count + 1);
        }
    }

    private void initLorvaViaBankingFragments() {
        // The returned bundle at index 0 goes to direct debits and the one at index 1 to check
        // history. Each gets its type tag so that onAttachFragment can reassign it after
        // recreation.
        Bundle[] _bankingArgs = LorvaViaDdArgsFactory.createArgs(true, true, 1, 2);
        m_directDebitsFragment = new LorvaViaDdHostFragment();
        _bankingArgs[0].putInt(IB_KEY_TRANSACTION_TYPES, 1);
        m_directDebitsFragment.setArguments(_bankingArgs[0]);
        // Only the direct debits fragment uses the config button. If the button is set later,
        // setConfigBtn passes it on.
        if (m_configBtn != null) {
            m_directDebitsFragment.setConfigBtn(m_configBtn);
        }

        m_checkHistoryFragment = new LorvaViaDdHostFragment();
        _bankingArgs[1].putInt(IB_KEY_TRANSACTION_TYPES, 2);
        m_checkHistoryFragment.setArguments(_bankingArgs[1]);

    }

    private void invalidateLorvaViaPages() {
        // Snapshots the fields so the null check below sees the state before they are cleared.
        LorvaViaDdHostFragment directDebitFragment = m_directDebitsFragment;
        LorvaViaHostFragment checkHistoryFragment = m_checkHistoryFragment;
        if (m_adapter == null) {
            logger().err(".invalidateLorvaViaPages can't invalidate pages. Adapter is null");
            return;
        }
        // Nothing is done when neither banking fragment has been created yet, because there is
        // nothing stale to replace.
        if (directDebitFragment != null || checkHistoryFragment != null) {
            m_adapter.invalidatePageCounts();
            // Clearing the fields makes createFragment go through the lazy getters, which rebuild
            // both IB Key fragments via initLorvaViaBankingFragments under the new ids.
            m_directDebitsFragment = null;
            m_checkHistoryFragment = null;
            // Positions come from a freshly computed list. notifyItemChanged makes the pager read
            // the new ids at those positions, and an absent page is skipped.
            List<OrdersTradesPageType> pages = m_adapter.computePages();
            int checkHistoryPagePosition = pages.indexOf(OrdersTradesPageType.CHECK_HISTORY);
            if (checkHistoryPagePosition > -1) {
                m_adapter.notifyItemChanged(checkHistoryPagePosition);
            }
            int directDebitsPagePosition = pages.indexOf(OrdersTradesPageType.DIRECT_DEBITS);
            if (directDebitsPagePosition > -1) {
                m_adapter.notifyItemChanged(directDebitsPagePosition);
            }
        }
    }

    /**
     * Re-creates the direct debit and check history pages once the subscription flags them as invalidated,
     * without touching the rest.
     */
    private void invalidateLorvaViaPagesIfNeeded() {
        // getAndSet(false) reads and clears the flag in one step, so repeated layout passes
        // rebuild the pages only once per raised flag.
        TradesSubscription subscription = getOrCreateSubscription();
        if (subscription.getInvalidatedFlag().getAndSet(false)) {
            invalidateLorvaViaPages();
        }
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // The manage-tabs entry always comes first. The selected page's child adds its own items
        // after it, and banking pages add none.
        List<PageConfigContext> items = new ArrayList<>();
        items.add(new PageConfigContext(
                ResourceStrings.getString(R.string.MANAGE_TABS),
                PageConfigContext.PageConfigType.ACTION,
                () -> ManageItemsActivity.Companion.start(getActivity(), "ORDERS_TRADES_PAGES", false),
                null,
                "ManageTabs",
                R.drawable.ic_manage_tabs));
        int currentPosition = m_pager.getCurrentItem();
        if (m_adapter.isOrdersAt(currentPosition)) {
            items.addAll(ordersFragment().configItemsList());
        } else if (m_adapter.isTradesAt(currentPosition)) {
            items.addAll(tradesFragment().configItemsList());
        } else if ((m_adapter.isTransactionsAt(currentPosition))) {
            items.addAll(transactionsFragment().configItemsList());
        } else if (m_adapter.isRecurringAt(currentPosition)) {
            items.addAll(recurringFragment().configItemsList());
        }
        return items;
    }

    public void setConfigBtn(View btn) {
        // Stored even when no direct debits fragment exists, so initLorvaViaBankingFragments can
        // apply it later.
        m_configBtn = btn;
        if (m_directDebitsFragment != null) {
            m_directDebitsFragment.setConfigBtn(btn);
        }
    }

    @Override
    public boolean allowGlobalSearch() {
        // Global search is off while a local search text is active, so the two searches do not
        // overlap.
        return !OrdersTradesUtils.hasLocalSearchText(getArguments());
    }

    /**
     * set the pager to the page requested in the arguments, or else to the last saved one
     */
    private void setCurrentPage() {
        // For example, if the arguments name no page and the saved code name maps to TRADES, the
        // pager moves to the TRADES index of the current list.
        OrdersTradesPageType destinationPageType = OrdersTradesUtils.getDestinationPageType(getArguments());
        logger().log(".setCurrentPage: destinationTab=" + destinationPageType, true);
        if (destinationPageType != null) {
            setCurrentPage(destinationPageType);
        } else {
            destinationPageType = OrdersTradesPageType.byCodeName(AppConfig.instance.getOrdersTradesTabName());
            setCurrentPage(destinationPageType);
        }
    }

    private void setCurrentPage(OrdersTradesPageType pageType) {
        if (pageType != null) {
            // Uses a freshly computed list. A type that is not present in the current filter mode
            // leaves the pager unchanged.
            List<OrdersTradesPageType> pages = m_adapter.computePages();
            int position = pages.indexOf(pageType);
            if (position != -1) {
                logger().log(".setCurrentPage: pageType=" + pageType + "; setCurrentItem(" + position + ")", true);
                m_pager.setCurrentItem(position, false);
            }
        }
    }

    public OrdersTradesPageType selectedTab() {
        // Reads the adapter's cached list at the pager's current index.
        return m_adapter.pageTypeAt(m_pager.getCurrentItem());
    }

    private boolean filterApplied() {
        Bundle bundle = getArguments();
        // Either a local search text or a conid-exchange counts as a filter. This switches the
        // page list and blanks the orders badge.
        return OrdersTradesUtils.hasLocalSearchText(bundle) || OrdersTradesUtils.hasConidExchange(bundle);
    }

    private void filterChanged(boolean afterDestroy) {
        NormalizedKey key = getCurrentFilter();
        boolean isValidKey = NormalizedKey.isValidKey(key);
        Bundle args = getArguments();
        // A contract filter shows a symbol title built from the contract details. Without details,
        // the plain symbol from the bundle is used.
        if (OrdersTradesUtils.hasConidExchange(args)) {
            CharSequence symbol = BaseUIUtil.getSymbolFromBundle(args);
            ContractSelectedParcelable contract = ContractSelectedParcelable.fromBundle(args);
            if (contract != null && contract.getDetails() != null) {
                SymbolInfo details = contract.getDetails();
                String industry = details.getIndustry();
                String category = details.getCategory();
                // For CFDs, the symbol and security type code take the places of industry and
                // category in the display text.
                if (SecType.CFD == SecType.fromCode(details.getSecType())) {
                    industry = details.getSymbol();
                    category = details.getSecType();
                }
                symbol = SymbolInfo.buildDisplayTextWithoutSuffix(contract.getContract(), contract.getSymbol(), details.getSymbol(), industry, category, details.getSubCategory(), details.isEventTrader());
            }
            setTwsToolbarTitle(symbol);
        } else {
            // Without a contract filter, the title is the search key when it is valid. Otherwise
            // the title falls back to the generic title.
            setTwsToolbarTitle(isValidKey ? key.getKey() : null);
        }
        ToolbarHost toolbarHost = accessor();
        if (toolbarHost != null) {
            // A valid key switches to a back arrow and hides search, matching isNavigationRoot
            // returning false.
            toolbarHost.setNavigationType(isValidKey ? TwsToolbar.NavDefaultDrawable.BACK : TwsToolbar.defaultNavDrawable());
            toolbarHost.setSearchVisibility(isValidKey ? View.GONE : View.VISIBLE);
        }
        // Callers that only need the toolbar refreshed pass true. False also makes trades and
        // orders refilter.
        if (!afterDestroy) {
            tradesFragment().filterChanged();
            ordersFragment().onFilter();
        }
    }

    private void setTwsToolbarTitle(CharSequence subTitle) {
        // An empty or null subtitle falls back to the Orders and Trades string.
        m_titleText = StringUtils.isNotEmpty(subTitle) ? BaseUIUtil.wrapBidi(subTitle) : ResourceStrings.getString(R.string.ORDERS_AND_TRADES);
        ToolbarHost accessor = accessor();
        if (accessor != null) {
            accessor.setTitle(getTitle(), getTitleView());
        }
    }

    /**
     * The badge is redrawn with the current filter state, so it blanks or reappears when a filter
     * is added or removed.
     */
    private void updateOrderCountBadge(String counterText) {
        boolean isFilterApplied = filterApplied();

        int pagePosition = OrdersTradesPageType.ORDERS.position(isFilterApplied);
        TabLayout tabs = m_tabs;
        // -1 means the orders tab is not in the current page list. A null tab layout means the
        // view is gone.
        if (pagePosition == -1 || tabs == null) {
            return; // tab is not displayed or the binding is gone
        }

        TabLayout.Tab tab = tabs.getTabAt(pagePosition);
        updateTabBadge(tab, isFilterApplied, counterText);
    }


    private void updateTabBadge(TabLayout.Tab tab, boolean isFilterApplied, String counterText) {
        // Returns quietly when the tab or its custom view is missing, for example before the
        // mediator has set the tab item layout.
        if (tab == null) return;
        View customView = tab.getCustomView();
        if (customView == null) return;
        CounterBadgeTextView counter = customView.findViewById(R.id.counter);
        if (counter != null) {
            // The raw counter text goes through BaseUIUtil.clampCount before display.
            String countText = BaseUIUtil.clampCount(counterText);
            // While a filter is applied the badge is blank whatever the count.
            String maybeEmptyText = isFilterApplied ? "" : countText;
            counter.setText(maybeEmptyText);
        }
    }

}
