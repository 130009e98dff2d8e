/*
 * Runs the tabbed portfolio screen: a ViewPager2 of portfolio pages with a tab strip, a
 * collapsible app bar, an account chooser and a configuration menu built for the current page. A
 * single page-change callback clears a page's "new" badge, persists the fragment extras and the
 * selected tab name, and broadcasts an unsubscribe request when the positions or options page is
 * selected. The subscription object listens for the local "PortfolioPagesEditorClosed" broadcast
 * and raises a flag. While the flag is set, page selections are ignored, and the next layout
 * change of the fragment view clears it, rebuilds the tabs and refreshes the navigation menu. The
 * subscription also pushes open-order counts from the trade launchpad listener into the Orders
 * tab's counter badge.
 */
package atws.activity.portfolio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseActivity;
import atws.activity.base.IAccountChooserProvider;
import atws.activity.navmenu.NavMenuConfigProvider;
import atws.activity.navmenu.NavMenuDrawerBase;
import atws.activity.portfolio.edit.PortfolioPagesEditActivity;
import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.CounterBadgeTextView;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.AccountChooser;
import atws.shared.util.BaseUIUtil;
import atws.ui.manageitems.ManageItemsActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import text.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import org.json.JSONException;

import portfolio.PortfolioListener;
import portfolio.RecentQuotesCounters;
import portfolio.TradeLaunchpadDataManager;

import utils.TwsLocalBroadcastObserver;

import app.navigation.NavigationHub;
import control.ConnectionController;

/**
 * The generic argument makes getOrCreateSubscription() return PortfolioContainerSubscription,
 * which holds the editor-closed flag and the order-badge listener that this fragment reads.
 */
public class PortfolioContainerFragment extends BasePortfolioContainerFragment<PortfolioContainerFragment.PortfolioContainerSubscription> implements IAccountChooserProvider {

  /**
   * Expanded on state restore and in response to the scroll-up and ribbon-toggle broadcasts.
   */
  private AppBarLayout m_appBarLayout;
  /**
   * Looked up in setAccountChooser; showAccountChooserInGUI shows or hides this whole container.
   */
  ViewGroup m_accContainer;
  protected AccountChoicerView m_accountChoicerView;
  /**
   * Created once by setAccountChooser, then paused and resumed together with the fragment.
   */
  protected AccountChooser m_accountChooser;
  /**
   * When set, the next page selection skips persisting the selected tab once.
   */
  private boolean m_skipTabSave;

  /**
   * createPageChangeListener returns this same instance each time, so every registration uses one
   * callback.
   */
  private final ViewPager2.OnPageChangeCallback m_pageChangeListener = new PageChangeListener();

  /**
   * Only the key is used; the extra arguments are ignored.
   */
  @Override
  public PortfolioContainerSubscription createSubscription(BaseSubscription.SubscriptionKey conId, Object... extraArgs) {
    return new PortfolioContainerSubscription(conId);
  }

  public static boolean isSkipTabSave(PortfolioContainerFragment fragment) {
    return fragment.m_skipTabSave;
  }

  public static void setSkipTabSave(PortfolioContainerFragment fragment, boolean skipTabSave) {
    fragment.m_skipTabSave = skipTabSave;
  }

  /**
   * Reacts to tab selection. It is skipped entirely while a pages-editor refresh is pending, and
   * it also honours the one-shot skip flag.
   */
  public class PageChangeListener extends ViewPager2.OnPageChangeCallback {
    /**
     * Unsubscribe from information, which is not needed anymore due to page selection.
     */
    public final void broadcastUnsubscribe(PortfolioPages page) {
      // Only the positions and options pages trigger the broadcast, with the page symbol as the
      // requester; selecting any other page sends nothing.
      if (page == PortfolioPages.POSITIONS || page == PortfolioPages.OPTIONS) {
        Intent i = new Intent("UNSUBSCRIBE_REQUESTED");
        i.putExtra("UNSUBSCRIBE_REQUESTER", page.symbol());
        LocalBroadcastManager.getInstance(TwsApp.i()).sendBroadcast(i);
      }
    }

    @Override
    public void onPageSelected(int position) {
      // the pages editor was closed and tabs are pending a refresh, do not do anything with portfolio pages
      if (getOrCreateSubscription().getEditorClosed().get()) {
        return;
      }
      PageAdapter pagerAdapter = pageAdapter();
      if (pagerAdapter != null) {
        if (pagerAdapter.isNewBadge(position)) {
          pagerAdapter.markSeen(position);
          pagerAdapter.notifyItemChanged(position);
        }
      } else {
        logger().err(".PageChangeListener.onPageSelected Error: pager adapter is absent");
      }

      // This runs before the skip check, so the fragment extras are persisted even for a skipped
      // selection.
      PersistentStorage storage = UserPersistentStorage.getInstance();
      if (storage != null) {
        storage.setLastFragmentExtras(extraDataForPersistent());
      } else {
        logger().err(".PageChangeListener.onPageSelected can't persist fragment extra data. Storage is unavailable");
      }

      // The flag is one-shot: it is cleared and the method returns, so for this selection no tab
      // name is stored and no unsubscribe broadcast is sent.
      if (isSkipTabSave(PortfolioContainerFragment.this)) {
        setSkipTabSave(PortfolioContainerFragment.this, false);
        return;
      }

      // pageForPosition can throw for a position with no matching page. That case is only logged,
      // and neither the tab name nor the broadcast happens.
      try {
        PortfolioPages page = pageForPosition(position);
        String symbol = page.symbol();
        AppSettings.instance.setPortfolioSelectedTabName(symbol);
        broadcastUnsubscribe(page);
      } catch (ArrayIndexOutOfBoundsException e) {
        logger().err(".PageChangeListener.onPageSelected can't persist select page. Page not found for index: " + position);
      }
    }
  }

  /**
   * The list starts with a header when a portfolio fragment exists, followed by the adapter's
   * items for the current page. With more than one system-enabled page, it also guarantees a
   * ManageTabs entry and, when the totals ribbon is visible, a ManageMetrics entry.
   */
  @Override
  public List<PageConfigContext> configItemsList() {
    ViewPager2 pager = pager();
    PageAdapter adapter = pageAdapter();
    if (adapter != null && pager != null) {
      List<PageConfigContext> list = new ArrayList<>();
      BasePortfolioFragment portfolioFragment = portfolioFragment();
      if (portfolioFragment != null) {
        list.add(new PageConfigContext(R.layout.portfolio_config_header_item, new PortfolioConfigHeaderBinder(portfolioFragment),
            "PortfolioConfigHeader"));
      }
      // The default insert point is just after the header, so 1 with a header and 0 without one.
      // It stays there when EditColumns is absent.
      int insertIndex = list.size();
      list.addAll(adapter.configItems(pager.getCurrentItem()));
      if (PortfolioPages.systemEnabledPages().count() > 1L) {
        // extra items go right after "EditColumns"; -1 means append at the end
        Optional<PageConfigContext> editColumns = list.stream().filter(item -> "EditColumns".equals(item.getAutomationId())).findFirst();
        // Example: with five items and EditColumns at index 2, the insert point becomes 3. If
        // EditColumns is last, at index 4, the insert point becomes -1 and the new items are
        // appended.
        if (editColumns.isPresent()) {
          int indexOf = list.indexOf(editColumns.get());
          if (indexOf < list.size() - 1) {
            insertIndex = indexOf + 1;
          } else {
            insertIndex = -1;
          }
        }
        Optional<PageConfigContext> manageMetrics = list.stream().filter(item -> "ManageMetrics".equals(item.getAutomationId())).findFirst();
        // The fallback item is built even when ManageMetrics already exists, but it is only added
        // when none is present.
        PageConfigContext manageMetricsItem = manageMetrics.orElse(new PageConfigContext(R.string.RIBBON_MANAGE_METRICS,
            PageConfigContext.PageConfigType.ACTION, () -> {
              // The current activity is resolved when the item is tapped, not when the list is
              // built. If there is none, nothing opens and the dialog stays open.
              Activity activity = NavigationHub.getCurrentActivity();
              if (activity != null) {
                ManageItemsActivity.start(activity, "PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY", true);
                dismissPageConfigurationDialog();
              }
            }, null, "ManageMetrics", R.drawable.ic_settings));
        // Boolean.TRUE.equals treats a null visibility as not visible.
        boolean addManageMetrics = Boolean.TRUE.equals(PortfolioTotalsManager.INSTANCE.isVisible()) && !manageMetrics.isPresent();
        Optional<PageConfigContext> manageTabs = list.stream().filter(item -> "ManageTabs".equals(item.getAutomationId())).findFirst();
        if (!manageTabs.isPresent()) {
          PageConfigContext manageTabsItem = new PageConfigContext(R.string.MANAGE_TABS, PageConfigContext.PageConfigType.ACTION,
              this::openTabsEditPage, null, "ManageTabs", R.drawable.ic_manage_tabs);
          // Example: with an insert point of 3 and ManageMetrics needed, ManageMetrics goes to 3
          // and ManageTabs to 4, keeping them adjacent.
          if (insertIndex > -1) {
            if (addManageMetrics) {
              list.add(insertIndex, manageMetricsItem);
            }
            list.add(addManageMetrics ? insertIndex + 1 : insertIndex, manageTabsItem);
          } else {
            if (addManageMetrics) {
              list.add(manageMetricsItem);
            }
            list.add(manageTabsItem);
          }
        } else if (addManageMetrics) {
          // Example: with ManageTabs at index 4, ManageMetrics goes in at 4 and ManageTabs moves
          // to 5, so ManageMetrics sits directly before ManageTabs.
          list.add(list.indexOf(manageTabs.get()), manageMetricsItem);
        }
      }
      return list;
    }
    // Without a pager or adapter the menu is empty, but configItemsPresent then falls back to the
    // app setting.
    logger().err(".configItemsList can't build list of items. pager: " + pager + " pagerAdapter: " + adapter);
    return new ArrayList<>();
  }

  @Override
  public boolean configItemsPresent() {
    ViewPager2 pager = pager();
    PageAdapter adapter = pageAdapter();
    if (adapter != null && pager != null) {
      return adapter.hasConfigItems(pager.getCurrentItem());
    }
    return AppSettings.instance.defaultConfigItemsPresent();
  }

  @Override
  public ViewPager2.OnPageChangeCallback createPageChangeListener() {
    return m_pageChangeListener;
  }

  /**
   * Each tab inflates the custom tab layout. When no adapter exists yet, the tab gets that layout
   * but no title, description, badge or counter.
   */
  @Override
  public TabLayoutMediator.TabConfigurationStrategy createTabsConfigurationStrategy() {
    return (tab, position) -> {
      tab.setCustomView(R.layout.tws_tab_item);
      PageAdapter pageAdapter = pageAdapter();
      if (pageAdapter != null) {
        tab.setText(pageAdapter.getPageTitle(position));
        tab.setContentDescription(pageAdapter.getContentDescription(position));
        View customView = tab.getCustomView();
        if (customView != null) {
          // This uses the same badge rule that onPageSelected clears through markSeen and
          // notifyItemChanged.
          BaseUIUtil.setVisibleOrGone(customView.findViewById(R.id.new_badge), pageAdapter.isNewBadge(position));
          TextView counterHolder = customView.findViewById(R.id.counter);
          if (counterHolder != null) {
            counterHolder.setText(pageAdapter.getCounterText(position));
          }
        }
      }
    };
  }

  @Override
  public AccountChoicerView getAccountChoicerView() {
    return m_accountChoicerView;
  }

  @Override
  public int layoutResId() {
    return R.layout.portfolio_container;
  }

  @Override
  public String loggerName() {
    return "PortfolioContainerFragment";
  }

  @Override
  public void onPauseGuarded() {
    if (m_accountChooser != null) {
      m_accountChooser.pause();
    }
    super.onPauseGuarded();
  }

  @Override
  public void onResumeGuarded() {
    if (m_accountChooser != null) {
      m_accountChooser.resume();
    }
    super.onResumeGuarded();
  }

  @Override
  public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
    super.onViewCreatedGuarded(view, savedInstanceState);

    m_appBarLayout = view.findViewById(R.id.appBarLayout);

    // isAccountChanging is checked so that a restore during an account switch does not force the
    // bar open.
    if (savedInstanceState != null && !ConnectionController.getInstance().getSubscriptionManager().isAccountChanging()) {
      // keep the app bar expanded on restore unless the account is being changed
      m_appBarLayout.setExpanded(true);
    }

    // The observer is added to the view's lifecycle, so it is tied to this view instance rather
    // than to the fragment.
    getViewLifecycleOwner().getLifecycle().addObserver(
        new TwsLocalBroadcastObserver(Arrays.asList("atws.SCROLL_UP_ACTION", "atws.PORTFOLIO_RIBBON_DROP_DOWN_TOGGLED"), (context, intent) -> {
          String action = intent.getAction();
          if (action.equals("atws.SCROLL_UP_ACTION")) {
            ViewPager2 pager = pager();
            if (pager != null) {
              Fragment fragment = fragmentForPosition(pager.getCurrentItem());
              // false parameter means not to animate the expansion
              if (fragment instanceof BaseContainerForWebAppWithAccountSelector || fragment instanceof WebDrivenFragment) {
                m_appBarLayout.setExpanded(true, false);
              } else {
                m_appBarLayout.setExpanded(true);
              }
            }
          } else if (action.equals("atws.PORTFOLIO_RIBBON_DROP_DOWN_TOGGLED")) {
            // A ribbon toggle always expands the bar without animation, whatever page is showing.
            m_appBarLayout.setExpanded(true, false);
          }
          // The callback is a Kotlin function type, so it has to return Unit.
          return Unit.INSTANCE;
        })
    );

    // The account chooser is set up after the observer. It needs the view hierarchy, because
    // setAccountChooser looks up views by id.
    m_accountChoicerView = setAccountChooser();
    // This runs on every layout pass. Because refreshTabsIfNeeded uses getAndSet(false), the tabs
    // are rebuilt only once per editor close.
    view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> refreshTabsIfNeeded());
  }

  /**
   * Consumes the editor-closed flag atomically. When it was set, it rebuilds the tabs from the
   * view and then refreshes the drawer. Without a drawer it asks the menu provider to reload its
   * items instead.
   */
  public void refreshTabsIfNeeded() {
    if (getOrCreateSubscription().getEditorClosed().getAndSet(false)) {
      initTabs(requireView(), true);
      FragmentActivity activity = getActivity();
      if (activity instanceof BaseActivity) {
        NavMenuDrawerBase drawer = ((BaseActivity) activity).navigationDrawer();
        if (drawer != null) {
          drawer.refresh();
        } else {
          NavMenuConfigProvider.INSTANCE.getMenuItems(activity, true);
          logger().warning(".refreshTabs navigation menu items were not updated. Navigation drawer was not found. Menu items provider refreshed");
        }
      } else {
        logger().err(".refreshTabs.onReceive can't update navigation menu. Activity missed");
      }
    }
  }

  /**
   * The chooser is created and attached only on the first call. Later calls reuse it and only look
   * up the spinner view again. The result is null when acc_spinner is missing or is not an
   * AccountChoicerView.
   */
  public AccountChoicerView setAccountChooser() {
    m_accContainer = requireViewById(R.id.account_selector_container);

    if (m_accountChooser == null) {
      // This throws if the fragment is not attached to a context.
      m_accountChooser = AccountChooser.create(Objects.requireNonNull(getContext()));
      m_accountChooser.setShowSpinner(false);
      m_accountChooser.attachTo(m_accContainer);
    }

    View accountChoicer = findViewById(R.id.acc_spinner);
    return accountChoicer instanceof AccountChoicerView ? (AccountChoicerView)accountChoicer : null;
  }

  @Override
  public void showAccountChooserInGUI(boolean isShow) {
    BaseUIUtil.setVisibleOrGone(m_accContainer, isShow);
  }

  /**
   * Whether a bottom sheet is supported is decided per page. Without a pager or adapter, the base
   * class default is used and an error is logged.
   */
  @Override
  public boolean supportsBottomSheetConfigMenu() {
    PageAdapter adapter = pageAdapter();
    ViewPager2 pager = pager();
    if (adapter != null && pager != null) {
      return adapter.supportsBottomSheet(pager.getCurrentItem());
    } else {
      logger().err(".supportsBottomSheetConfigMenu can't determine visibility of bottom sheet. Default value used");
      return super.supportsBottomSheetConfigMenu();
    }
  }

  /**
   * Nothing starts when no safe activity is available. The subscription's receiver reacts to the
   * "PortfolioPagesEditorClosed" broadcast.
   */
  private void openTabsEditPage() {
    Activity activity = getActivityIfSafe();
    if (activity != null) {
      activity.startActivity(PortfolioPagesEditActivity.createStartIntent(activity));
    }
  }

  /**
   * Registers its editor-closed receiver in the constructor and unregisters it in onClosed. The
   * launchpad listener is added in onAttached and removed in onDetached, so badge updates arrive
   * only while a host is attached.
   */
  public static class PortfolioContainerSubscription extends BasePortfolioContainerSubscription {
    /**
     * Set by the receiver and cleared by refreshTabsIfNeeded through getAndSet. The AtomicBoolean
     * makes the check-and-clear a single step.
     */
    public final AtomicBoolean editorClosed = new AtomicBoolean(false);

    /**
     * Monitor the event "Portfolio pages editor have closed" to apply updates in tabs.
     */
    public final BroadcastReceiver editorClosedReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (StringUtils.isEqual(intent.getAction(), "PortfolioPagesEditorClosed")) {
          editorClosed.set(true);
        }
      }
    };

    /**
     * Both callbacks post to the UI thread before touching the badge. A status message clears the
     * orders count, and an update applies the new counters.
     */
    public PortfolioListener portfolioListener = new PortfolioListener() {
      private void clearOrders() {
        updateOrdersBadge(null);
      }

      private void setOrders(RecentQuotesCounters.CounterData data) {
        updateOrdersBadge(data);
      }

      @Override
      public void onStatus(String status) {
        BaseTwsPlatform.runOnUiThread(this::clearOrders);
      }

      @Override
      public void onUpdate(RecentQuotesCounters.CounterData data) {
        BaseTwsPlatform.runOnUiThread(() -> setOrders(data));
      }
    };

    /**
     * The receiver is registered on the application context's LocalBroadcastManager, so it stays
     * registered until onClosed unregisters it.
     */
    public PortfolioContainerSubscription(SubscriptionKey key) {
      super(key);
      LocalBroadcastManager.getInstance(TwsApp.i().getApplicationContext()).registerReceiver(
          editorClosedReceiver,
          new IntentFilter("PortfolioPagesEditorClosed")
      );
    }

    @Override
    public void onAttached(ActivityHost host) {
      super.onAttached(host);
      TradeLaunchpadDataManager.getInstance().addListener(portfolioListener);
    }

    public AtomicBoolean getEditorClosed() {
      return editorClosed;
    }

    /**
     * Acts only when the host is this fragment type and has a safe activity. It first updates the
     * ORDERS page count, which is null when data is null. The tab text is changed only when an
     * adapter exists, the Orders tab is found and data is non-null, so a null update leaves the
     * displayed counter as it was.
     */
    public final void updateOrdersBadge(RecentQuotesCounters.CounterData data) {
      ActivityHost host = getHost();

      if (host != null && host.getActivityIfSafe() != null && host instanceof PortfolioContainerFragment) {
        PortfolioContainerFragment fragment = (PortfolioContainerFragment) host;
        String count = null;
        if (data != null) {
          PortfolioPages.ORDERS.count(data.getOpenCount());
        } else {
          PortfolioPages.ORDERS.count(null);
        }
        if (fragment.pageAdapter() != null) {
          TabLayout tabLayout = fragment.tabs();
          // -1 means there is no Orders tab at present.
          int ordersTabIndex = tabIndexFor(PortfolioPages.ORDERS.symbol());
          if (ordersTabIndex != -1 && tabLayout != null && data != null) {
            TabLayout.Tab tab = tabLayout.getTabAt(ordersTabIndex);
            if (tab != null) {
              View customView = tab.getCustomView();
              if (customView != null) {
                // clampCount is the same shortening used for the count text shown in the badge.
                count = BaseUIUtil.clampCount(data.getOpenCount());
                CounterBadgeTextView badgeTextView = customView.findViewById(R.id.counter);
                badgeTextView.setText(count);
              }
            }
          }
        }
      }
    }

    @Override
    public void onDetached(ActivityHost host) {
      // The listener is removed before the base class detaches, so no further badge update is
      // posted for this host.
      TradeLaunchpadDataManager.getInstance().removeListener(portfolioListener);
      super.onDetached(host);
    }

    @Override
    public void onClosed(ActivityHost host) {
      LocalBroadcastManager.getInstance(TwsApp.i().getApplicationContext()).unregisterReceiver(editorClosedReceiver);
      super.onClosed(host);
    }

    @Override
    public String loggerName() {
      return "PortfolioContainerSubscription";
    }
  }
}
