/*
 * Hosts the order entry and edit screen: it creates an OrderEditFragment from the launch intent's
 * extras and forwards most callbacks to it. When the subscription manager enables split layout,
 * the content is put in a sliding pane with a chart trader panel on the right. Back presses, from
 * the key or the toolbar arrow, first close that panel if it is open and otherwise ask the
 * fragment to navigate away. On re-creation from saved state, the subscription is bound to the new
 * fragment instance.
 */
package atws.activity.orders;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.orders.OrderSizeListener;
import atws.shared.chart.ChartTraderModel;
import atws.shared.util.RequestCodes;
import atws.shared.util.SelectContractIntents;

import control.ConnectionController;

import navigation.NavigateAwayListener;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import utils.Logger2;

public class OrderEditActivity extends BaseOrderEditActivity<OrderEditSubscription, OrderEditFragment>
        implements NavigateAwayListener, OrderSizeListener {
    @Override
    public OrderEditFragment createFragment() {
        OrderEditFragment orderEditFragment = new OrderEditFragment();
        orderEditFragment.setArguments(getIntent().getExtras());
        return orderEditFragment;
    }

    /**
     * Main content goes into sliding_main and a newly inflated chart trader layout into
     * sliding_right; without split layout the content is returned unchanged.
     */
    private View wrapInSlidingPaneIfNeeded(View contentPanel) {
        if (ConnectionController.getInstance().getSubscriptionManager().isSplitLayoutEnabled()) {
            View root = getLayoutInflater().inflate(R.layout.right_sliding_panel, null);
            FrameLayout sm = (FrameLayout) root.findViewById(R.id.sliding_main);
            sm.addView(contentPanel);
            View inflate = getLayoutInflater().inflate(R.layout.chart_trader, null);
            FrameLayout sr = (FrameLayout) root.findViewById(R.id.sliding_right);
            sr.addView(inflate);
            return root;
        }
        return contentPanel;
    }

    @Override
    public boolean canShowNavigationCes() {
        return false;
    }

    @Override
    public void childNavigation(boolean navigationEnabled) {
        // Enabling or disabling child navigation switches the fragment subscription's presenter on
        // or off.
        getFragmentSubscription().setPresenterEnabled(navigationEnabled);
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // Returns an empty list rather than null when there is no fragment or it supplies no
        // items.
        List<PageConfigContext> configItemsList = null;

        if (fragment() != null) {
            configItemsList = fragment().configItemsList();
        }

        return configItemsList == null ? new ArrayList<>() : configItemsList;
    }

    @Override
    public int customTitleLayoutId() {
        // An OCA group id in the intent selects the title layout without search.
        String ocaGroupId = getIntent().getStringExtra("atws.act.order.oca_group_id");
        return StringUtils.isNotEmpty(ocaGroupId) ? R.layout.order_entry_title_no_search : R.layout.order_entry_title;
    }

    public OrderEditSubscription getFragmentSubscription() {
        return fragment().getSubscription();
    }

    @Override
    public void invokeFullSearch(final String symbol) {
        // The search screen is started only from the runnable handed to the fragment's
        // navigateAway; any side other than 'B' or 'S' falls back to 'B'.
        fragment().navigateAway(() -> {
            char side = getSide();
            if (side != 'B' && side != 'S') {
                side = 'B';
            }
            startActivity(SelectContractIntents.newOrderEditIntent(OrderEditActivity.this, side, symbol, true));
        });
    }

    @Override
    public int listId() {
        return R.id.live_orders_list;
    }

    @Override
    public void navigateAway(final Runnable runnable) {
        fragment().navigateAway(runnable);
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // A dialog result reopens dialog 139 and a restart result lets the fragment restart via
        // its restart intent; every result is then passed on to the base class.
        if (requestCode == RequestCodes.DIALOG_RESULT) {
            showDialog(139);
        } else if (requestCode == RequestCodes.RESTART) {
            fragment().restartActivityWithRestartIntent();
        }

        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        if (fragment instanceof ChartPriceSelectFragment) {
            // The holder fragment is cast to OrderEditFragment, so it must be one whenever a
            // ChartPriceSelectFragment attaches; price selection is then synced with it.
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);

            if (currentFragment != null) {
                final ChartPriceSelectFragment selectPriceFragment = (ChartPriceSelectFragment) fragment;
                final OrderEditFragment orderFragment = (OrderEditFragment) currentFragment;
                orderFragment.syncChartPriceSelectSubscription(selectPriceFragment);
            }
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The container type is set before base creation runs.
        setRootContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        super.onCreateGuarded(savedInstanceState);
        // After re-creation, the existing subscription is given the new fragment instance to work
        // with.
        if (savedInstanceState != null) {
            OrderEditSubscription subscription = getFragmentSubscription();
            OrderEditFragment orderEditFragment = fragment();
            if (subscription != null && orderEditFragment != null) {
                subscription.setFragmentData(orderEditFragment);
            }
        }
        // The keyboard starts hidden and the window resizes when it does appear.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in both branches: an open right panel is closed first, and only a
        // closed or missing panel leads to navigating away. Other keys, or a back press the base
        // check rejects, go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && isKeyDownAllowed(keyCode, this, this, navigationDrawer())) {
            SlidingPaneLayout slidingPanel = fragment().slidingPanel();
            if (slidingPanel != null) {
                boolean panelOpened = slidingPanel.isOpen();
                if (ChartTraderModel.isDebug()) {
                    Logger2.debug("slidingPanel.isOpen=" + panelOpened);
                }
                if (panelOpened) {
                    //its chart obj panel
                    fragment().closeRightPanel();
                    return true;
                }
            }

            //back arrow
            fragment().navigateAway();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntentGuarded(Intent intent) {
        super.onNewIntentGuarded(intent);
        // New intent extras replace the fragment's arguments.
        fragment().getFragment().setArguments(intent.getExtras());
    }

    @Override
    public void setOrderSize(double size) {
        OrderEditFragment fragment = fragment();
        if (fragment != null) {
            fragment.setOrderSize(size);
        }
    }

    @Override
    public void setupNavigationViewClickListener() {
        // The toolbar navigation arrow acts like the back key, passing a null event.
        getTwsToolbar().getNavigationView().setOnClickListener(v -> onKeyDown(KeyEvent.KEYCODE_BACK, null));
    }

    public void startPostTrade() {
        fragment().startPostTrade();
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public View wrapContentPanelIfNeeded(View contentPanel) {
        // The sliding pane wrapping is done first, and the base class then wraps that result.
        return super.wrapContentPanelIfNeeded(wrapInSlidingPaneIfNeeded(contentPanel));
    }
}
