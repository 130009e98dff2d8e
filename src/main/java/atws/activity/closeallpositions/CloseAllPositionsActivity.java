/*
 * Shows a screen for closing positions in which OrderCapPanel builds the order and a
 * CloseAllPositionsSubscription sends it, either as a cost-report preview or as a pending order.
 * Confirm does not send anything itself. It asks roRwSwitchLogic() to switch to read-write, and
 * the overridden dispatchRoRwUpgrade submits the order. The cost-report button first asks for
 * storage permission; while that is outstanding, a pending flag on the subscription lets
 * onStoragePermissionsChanged resume the request. The panel's buy and sell offsets survive
 * recreation through the instance state, and the panel is also saved on pause, loaded on resume
 * and has its caps reset on stop.
 */
package atws.activity.closeallpositions;

import app.bridge.SubscriptionKeys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import account.Account;

import app.order.CostReportData;
import app.order.MarketDataRow;
import app.order.OrderRequest;

import app.orders.cap.CloseAllPositionsCallbacks;
import app.orders.cap.CloseAllPositionsSubscription;
import app.orders.cap.OrderCapPanel;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic2;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PermissionsManager;

import control.ConnectionController;

import ui.dialog.CapErrorDialog;

import utils.SnackbarHelper;
import utils.Logger2;

import app.resources2.ResourceStrings;

public class CloseAllPositionsActivity extends BaseActivity<CloseAllPositionsSubscription> implements CloseAllPositionsCallbacks, ConfigMenuHost {
    private OrderCapPanel m_logic;

    /**
     * Cached so that every getSubscription call after the first returns the same instance.
     */
    private CloseAllPositionsSubscription m_subscription;
    private View m_costReportButton;

    /**
     * Reuses the subscription found by locateSubscription when there is one, and otherwise creates
     * one with the CLOSE_ALL_POSITIONS key, so the result is never null.
     */
    @Override
    public CloseAllPositionsSubscription getSubscription() {
        if (m_subscription == null) {
            m_subscription = locateSubscription();
        }
        if (m_subscription == null) {
            m_subscription = new CloseAllPositionsSubscription(createSubscriptionKey());
        }
        return m_subscription;
    }

    /**
     * Static entry point that lets the anonymous RoRwSwitchLogic2 submit through this activity's
     * private method.
     */
    public static void submitOrderFromActivity(CloseAllPositionsActivity activity) {
        activity.transmitOrderSubmitMessage();
    }

    public static void startActivity(BaseActivity activity) {
        RoRwSwitchLogic2.startActivity(activity, new Intent(activity, CloseAllPositionsActivity.class), null);
    }

    /**
     * Builds the order from the panel and sends it with OrderRequest.fromOrder for a cost-report
     * preview; if the panel returns null, nothing is sent.
     */
    private void transmitIbkrCostReportMessage() {
        MarketDataRow order = m_logic.buildOrder();
        if (order != null) {
            getSubscription().sendMessage(OrderRequest.fromOrder(order));
        }
    }

    /**
     * Same build step as the preview, but wraps the order with OrderRequest.ofPendingOrder so it
     * is sent as an order to submit.
     */
    private void transmitOrderSubmitMessage() {
        MarketDataRow order = m_logic.buildOrder();
        if (order != null) {
            getSubscription().sendMessage(OrderRequest.ofPendingOrder(order));
        }
    }

    @Override
    public RoRwSwitchLogic2 createRoRwSwitchLogic() {
        return new RoRwSwitchLogic2(this) {
            @Override
            public boolean dispatchRoRwUpgrade(Activity activity, Intent sourceIntent) {
                // If the superclass handles the upgrade, it returns true without submitting.
                // Otherwise the order is submitted and true is still returned, so the upgrade
                // always counts as consumed.
                if (super.dispatchRoRwUpgrade(activity, sourceIntent)) return true;
                submitOrderFromActivity(CloseAllPositionsActivity.this);
                return true;
            }

            @Override
            public String getLogTag() {
                return "CloseAllPositionsActivity.RoRwSwitchLogic";
            }
        };
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionKeys.CLOSE_ALL_POSITIONS;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_close_all_positions;
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // Dialog id 110 is the disclaimer that onCreateGuarded shows; id 113 is the error dialog
        // whose text onPrepareDialog fills in.
        if (id == 110) {
            return getSubscription().createDisclaimerDialog();
        }

        if (id == 113) {
            return getSubscription().createErrorDialog(this, args);
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setRootContainerType(ContainerType.COORDINATOR_LAYOUT);
        setContentView(R.layout.close_all_positions);
        View view = contentView();

        // One listener serves both the toolbar navigation icon and the cancel button, so both
        // behave like Back.
        final View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        };

        TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null) {
            toolbar.setTitleText(ResourceStrings.getString(R.string.CLOSE_POSITIONS));
            toolbar.getNavigationView().setOnClickListener(cancelListener);
            toolbar.setBackgroundColor(BaseUIUtil.getColorFromView(view, R.attr.common_red_100));
            toolbar.setLightContent(true);
        }

        tintStatusBar(BaseUIUtil.getColorFromView(view, R.attr.common_red_statusbar), false);

        view.findViewById(R.id.cap_cancel).setOnClickListener(cancelListener);
        // Submission happens later, inside dispatchRoRwUpgrade, once the read-write switch has
        // gone through.
        view.findViewById(R.id.cap_confirm).setOnClickListener(v -> roRwSwitchLogic().switchToReadWrite(null));
        m_costReportButton = view.findViewById(R.id.cap_cost_impact);
        m_costReportButton.setOnClickListener(v -> requestOrderPreviewWithIbkrEuCostReport());
        // Restores the offset strings saved under the same keys in onSaveInstanceStateGuarded; on
        // a fresh start both are null.
        final String timeInterval = savedInstanceState != null ? savedInstanceState.getString("atws.cap.order.time.extra") : null;
        final String cancelTimeInterval = savedInstanceState != null ? savedInstanceState.getString("atws.cap.order.cancel.time.extra") : null;
        m_logic = new OrderCapPanel(this, (ViewGroup) view.findViewById(R.id.container), timeInterval, cancelTimeInterval);

        // The button is shown only when the cached cost-report data is enabled;
        // processInitialResponse can later show or hide it again.
        CostReportData costReportData = getSubscription().getCostReportData();
        if (costReportData != null && costReportData.isCostReportEnabled()) {
            m_costReportButton.setVisibility(View.VISIBLE);
        }

        // A null savedInstanceState means this is the first creation, so recreating the activity
        // does not show the disclaimer a second time.
        if (savedInstanceState == null && Account.isDisclaimerRequired(ConnectionController.getInstance().getCurrentAccount())) {
            showDialog(110);
        }

        new SnackbarHelper().attach(this, m_costReportButton);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (m_logic != null) {
            m_logic.saveToPersistent();
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle prepareArguments) {
        // Takes the message from the "cap_error_message" argument and falls back to an empty
        // string when it is absent.
        if (id == 113 && dialog instanceof CapErrorDialog) {
            ((CapErrorDialog) dialog).setErrorMessage(prepareArguments.getString("cap_error_message", ""));
        }
        super.onPrepareDialog(id, dialog, prepareArguments);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        if (m_logic != null) {
            m_logic.loadFromPersistent();
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // m_logic is used without a null check, so this relies on onCreateGuarded having created
        // the panel.
        outState.putString("atws.cap.order.time.extra", m_logic.getBuyOffsetValue());
        outState.putString("atws.cap.order.cancel.time.extra", m_logic.getSellOffsetValue());
    }

    @Override
    public void onStop() {
        super.onStop();
        if (m_logic != null) {
            m_logic.resetCaps();
        }
    }

    /**
     * Runs only when permission was granted and a cost-report request is still pending. The retry
     * is posted to run later instead of running inside this callback.
     */
    @Override
    public void onStoragePermissionsChanged(boolean hasPermission) {
        if (hasPermission) {
            if (getSubscription().isCostReportPending()) {
                BaseTwsPlatform.post(this::requestOrderPreviewWithIbkrEuCostReport);
            }
        }
    }

    @Override
    public void processInitialResponse(CostReportData data) {
        BaseUIUtil.setVisibleOrGone(m_costReportButton, data.isCostReportEnabled());
    }

    /**
     * Sets the pending flag before asking for permission so that onStoragePermissionsChanged can
     * resume the request. If requestStoragePermissions returns false, the flag is cleared and the
     * preview is sent at once; otherwise the flag stays set and the missing permission is logged.
     */
    public void requestOrderPreviewWithIbkrEuCostReport() {
        CloseAllPositionsSubscription subscription = getSubscription();
        subscription.setCostReportPending(true);
        if (!PermissionsManager.requestStoragePermissions(activity())) {
            subscription.setCostReportPending(false);
            transmitIbkrCostReportMessage();
        } else {
            Logger2.log("CloseAllPositionsActivity.requestOrderPreviewWithIbkrEuCostReport: no external storage permission");
        }
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
