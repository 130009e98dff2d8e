/*
 * Runs the exit strategy screen for an order: it reads the order id, side and allocation id from
 * the launching intent, builds an ExitStrategyTraderPanel over the window, and routes subscription
 * callbacks to that panel. The subscription is looked up by the fixed EXIT_STRATEGY key or created
 * on first use from those intent values and the panel's record. Dialog ids 175, 13 and 16 map to
 * the preview, error and confirm dialogs, and record and order updates are posted to the UI thread
 * before the panel is touched.
 */
package atws.activity.orders;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.chart.ChartRenderTarget;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeOption;

import control.AllowedFeatures;
import control.Record;
import control.Side;

import app.bridge.SubscriptionKeys;

import lombok.SneakyThrows;

import records.RecordUpdatable;

import utils.Logger2;
import utils.SnackbarHelper;

public class ExitStrategyActivity extends BaseActivity<ExitStrategySubscription> implements ChartSubscription.ChartHostActivity,
        RecordUpdatable, ConfigMenuHost {

    /**
     * Created in onCreateGuarded; receives record updates, button refreshes and chart state
     * saving, restoring and destruction.
     */
    private ExitStrategyTraderPanel m_uiLogic;
    /**
     * Cached by getSubscription after the first lookup or creation.
     */
    private ExitStrategySubscription m_subscription;
    /**
     * 0 when the intent carries no order id.
     */
    private long m_orderId;
    /**
     * '?' when the intent carries no side.
     */
    private char m_side;
    /**
     * null when the intent carries no partition id.
     */
    private String m_allocationId;

    @Override
    public ExitStrategySubscription getSubscription() {
        if (m_subscription == null) {
            // reuse an already registered subscription if there is one
            m_subscription = locateSubscription(createSubscriptionKey());
            if (m_subscription == null) {
                // otherwise create a new instance
                m_subscription = new ExitStrategySubscription(m_orderId, m_side, m_uiLogic.getRecord(), m_allocationId);
            }
        }
        return m_subscription;
    }

    public static Intent createIntent(Context contractContext, char side) throws android.content.pm.PackageManager.NameNotFoundException {
        // The target class is resolved against the app package context; a missing package is
        // the caller's NameNotFoundException.
        Intent intent = new Intent(contractContext.createPackageContext(BaseUIUtil.APP_PACKAGE_NAME, 0), ExitStrategyActivity.class);
        // Stored under the same key that onCreateGuarded reads the side from.
        intent.putExtra("atws.act.contractdetails.orderSide", side);
        return intent;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public boolean configItemsPresent() {
        // Config menu items are present only when extended features are allowed.
        return AllowedFeatures.isAtwsExtendedAllowed();
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        // A fixed key, so getSubscription reuses whatever subscription is already registered under
        // it.
        return SubscriptionKeys.EXIT_STRATEGY;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public ChartRenderTarget getChartPaintCallback() {
        return m_uiLogic.getRenderTarget();
    }

    @Override
    public int getThemeId() {
        // Chooses among four theme variants: light and dark, each with a plain or inverted colored
        // window title.
        return ThemeOption.findBestTheme(this,
                new ThemeOption(R.style.TwsLightTheme_ColoredWindowTitle, 0, false, false),
                new ThemeOption(R.style.TwsDarkTheme_ColoredWindowTitle, 1, false, false),
                new ThemeOption(R.style.TwsLightThemeInverted_ColoredWindowTitle, 0, true, false),
                new ThemeOption(R.style.TwsDarkThemeInverted_ColoredWindowTitle, 1, true, false));
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        if (id == 175) {
            dialog = new ExitStrategyPreviewDialog(this);

        } else if (id == 13) {
            dialog = m_subscription.createErrorDialog();
        } else if (id == 16) {
            dialog = m_subscription.createConfirmDialog();
        } else {
            dialog = super.onCreateDialog(id, args);
            // Ids the base class does not handle are logged.
            if (dialog == null) {
                Logger2.w("unsupported id=" + id + " in ExitStrategyActivity.onCreateDialog");
            }
        }
        return dialog;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The root container type is set before setContentView below.
        setRootContainerType(ContainerType.COORDINATOR_LAYOUT);

        Intent it = getIntent();
        m_orderId = it.getLongExtra("atws.act.order.orderId", 0L);
        m_side = it.getCharExtra("atws.act.contractdetails.orderSide", '?');
        // A missing side is logged, and so is a side that is neither the BUY nor the SELL code,
        // but the activity carries on in both cases.
        if (m_side == '?') {
            Logger2.w("ExitStrategyActivity error: no SIDE passed");
        } else {
            if (m_side != Side.BUY.getCode() && m_side != Side.SELL.getCode()) {
                Logger2.w("invalid ORDER_SIDE=" + m_side);
            }
        }
        m_allocationId = it.getStringExtra("atws.pportfolio.partition.id");
        setContentView(R.layout.exit_strategy);
        getTwsToolbar().getNavigationView().setOnClickListener((View v) -> onBackPressed());
        m_uiLogic = new ExitStrategyTraderPanel();
        // The panel is attached to the window's decor view with the order and allocation id read
        // above.
        m_uiLogic.attachToActivity(this, getWindow().getDecorView(), m_orderId, m_allocationId);
        // Snackbars are anchored to the chart container.
        new SnackbarHelper().attach(this, findViewById(R.id.full_screen_chart_container));
    }

    @Override
    public void onDestroyGuarded() {
        // The chart is destroyed before the base class tears down.
        m_uiLogic.destroyChart();
        super.onDestroyGuarded();
    }

    public void onOrderSubmitted() {
        // The screen closes once the order has been submitted.
        finish();
    }

    public void onParentOrderLoaded() {
        m_uiLogic.loadParentOrder();
    }

    public void onParentOrderUpdated() {
        // Button updates are posted to the UI thread.
        runOnUiThread(() -> m_uiLogic.updateButtons());
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // The preview dialog is bound to this activity and the current arguments each time it is
        // prepared.
        if (id == 175) {
            ((ExitStrategyPreviewDialog) dialog).bindSubscription(this, args);
        }
        super.onPrepareDialog(id, dialog, args);
    }

    public void onPriceProbabilityLoaded() {
        // The panel refreshes on the UI thread.
        m_uiLogic.refreshOnUiThread();
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle state) {
        super.onRestoreInstanceStateGuarded(state);
        // Chart state is restored from the same bundle that onSaveInstanceStateGuarded writes.
        m_uiLogic.restoreChartState(state);
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle state) {
        super.onSaveInstanceStateGuarded(state);
        m_uiLogic.saveChartState(state);
    }

    public void onSubmitPressed() {
        // Submission is delegated to the subscription.
        m_subscription.submitOrder();
    }

    @Override
    public boolean subscribeInBind() {
        return true;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    // no chart resizing is done here
    @Override
    public void updateChartSize() {
    }

    @Override
    public void updateFromRecord(final Record record) {
        runOnUiThread(() -> {
            // The posted update is skipped if the activity has been destroyed by the time it runs.
            if (!isDestroyed()) {
                m_uiLogic.updateRecord(record);
            }
        });
    }

    public void updateSnapshotButton() {
        runOnUiThread(() -> m_uiLogic.updateButtons());
    }
}
