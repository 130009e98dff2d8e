/*
 * Hosts the Orders and Trades screen as a single-fragment activity, and the fragment receives the
 * launching intent's extras as its arguments. Most host callbacks, such as back, navigation menu,
 * config items, launchpad clicks and snackbar actions, go to the fragment first and use a default
 * only when it is missing or declines. Whether the page was opened in the navigation root decides
 * the toolbar's behaviour: outside the root, the search view stays hidden and navigation shows a
 * back arrow.
 */
package atws.activity.jaltavio;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavigationRootHost;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.orderstrades.OrdersTradesPageType;
import atws.shared.orderstrades.OrdersTradesUtils;
import counters.TradeLaunchpadHost;
import atws.shared.ui.TwsToolbar;

import java.util.ArrayList;
import java.util.List;

import app.counters.QuotesProviderHost;

/**
 * Activity to display Orders and Trades page.
 */
public class OrdersTradesActivity extends BaseSingleFragmentActivity<OrdersTradesFragment> implements NavigationRootHost, QuotesProviderHost, TradeLaunchpadHost {

    /**
     * The fragment reads the same extras the activity uses in isInSearchMode, so search parameters
     * reach both.
     */
    @Override
    public OrdersTradesFragment createFragment() {
        OrdersTradesFragment f = new OrdersTradesFragment();
        f.setArguments(getIntent().getExtras());
        return f;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    /**
     * Both the fragment and openInRoot must agree. Without a fragment, openInRoot alone decides.
     */
    @Override
    public boolean isNavigationRoot() {
        if (fragment() != null) {
            return fragment().isNavigationRoot() && openInRoot();
        } else {
            return openInRoot();
        }
    }

    /**
     * Search mode holds when the extras carry either a conid/exchange pair or local search text.
     */
    public boolean isInSearchMode() {
        return OrdersTradesUtils.hasConidExchange(getIntent().getExtras()) || OrdersTradesUtils.hasLocalSearchText(getIntent().getExtras());
    }

    /**
     * When the page is not opened in the root, the requested visibility is ignored and the search
     * view is always GONE.
     */
    @Override
    public void setSearchVisibility(int visibility) {
        TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null) {
            View searchView = toolbar.getSearchView();
            if (searchView != null) {
                searchView.setVisibility(openInRoot() ? visibility : View.GONE);
            }
        }
    }

    /**
     * Outside the root, any requested navigation drawable is replaced by BACK.
     */
    @Override
    public void setNavigationType(TwsToolbar.NavDefaultDrawable navType) {
        super.setNavigationType(openInRoot() ? navType : TwsToolbar.NavDefaultDrawable.BACK);
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    /**
     * Never returns null: a missing fragment or a null list from it both give an empty list.
     */
    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> res = fragment() != null ? fragment().configItemsList() : null;
        return res != null ? res : new ArrayList<>();
    }

    /**
     * The fragment may consume back (returns true); otherwise the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        OrdersTradesFragment fragment = fragment();
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * The config button view exists only after super has built the layout, so it is handed to the
     * fragment after super; a missing fragment is logged instead of failing.
     */
    @Override
    public void onCreateGuarded(Bundle bundle) {
        super.onCreateGuarded(bundle);
        OrdersTradesFragment fragment = fragment();
        if (fragment != null) {
            fragment.setConfigBtn(requireViewById(R.id.configure));
        } else {
            logger().err(".onCreateGuarded: cannot find fragment for orders trades");
        }
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_orders_and_trades_3dot;
    }

    /**
     * If the fragment does not consume the click, a page opened outside the root treats the menu
     * icon as back.
     */
    @Override
    public void onNavMenuClick(View v) {
        OrdersTradesFragment fragment = fragment();
        if (fragment == null || !fragment.onNavMenuClick(v)) {
            if (!openInRoot()) {
                super.onBackPressed();
            } else {
                super.onNavMenuClick(v);
            }
        }
    }

    /**
     * Reports the click as handled even when there is no fragment to process it.
     */
    @Override
    public boolean processTradeLaunchpadClick(OrdersTradesPageType pageType) {
        OrdersTradesFragment fragment = fragment();
        if (fragment != null) {
            fragment.processTradeLaunchpadClick(pageType);
        }
        return true;
    }

    @Override
    public void orderSubmitSnackbarAction() {
        OrdersTradesFragment fragment = fragment();
        if (fragment != null) {
            fragment.orderSubmitSnackbarAction();
        }
    }

    /**
     * Subscriptions start as soon as the fragment is registered, not waiting for later lifecycle
     * steps.
     */
    @Override
    public void registerFragment(Fragment fragment) {
        super.registerFragment(fragment);
        if (fragment() != null) {
            fragment().earlySubscriptionInit();
        }
    }
}
