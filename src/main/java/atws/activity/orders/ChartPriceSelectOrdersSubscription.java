/*
 * Keeps a price-select chart for one contract and, when the contract is tradable, an orders table
 * for that contract that the chart shows. The constructor subscribes the chart state to the
 * contract and hands it the orders model. The model then follows the screen: onResume starts it
 * with an account, onPause unsubscribes it, and binding a host or detaching an activity cancels
 * its refresh. createStateForKey builds the chart state, seeding it from another subscription's
 * saved state when the key carries that subscription's request id.
 */
package atws.activity.orders;

import android.app.Activity;
import android.os.Bundle;

import account.Account;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseActivity;
import atws.activity.contractdetails2.ContractDetailsSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.StatefulActivityBase;
import atws.shared.activity.base.SubscriptionDelegate;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;

import control.ConnectionController;
import control.Record;

import app.orders.FilterableModel;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import app.jaltavio.table.OrdersTableModel;

public class ChartPriceSelectOrdersSubscription extends StatefulActivityBase {

    /**
     * Null when the contract is not tradable, so each helper below checks it before use.
     */
    public final OrdersTableModel jaltaVioModel;
    /**
     * Filled with the connection's current account the first time the model starts without one.
     */
    public Account account;
    public boolean updatesPaused;
    private boolean m_chartTraderOrigin;

    /**
     * Shared by every instance; each model gets its own copy of it, so later changes to this list
     * do not reach models already built.
     */
    public static final List initialOrders = new ArrayList<>();

    public static final class ContractOrdersKey extends BaseSubscription.SubscriptionKey {

        public ContractOrdersKey(BaseSubscription.SubscriptionKey key, int requestId) {
            super(key);
            // -1 means no source subscription, and createStateForKey then starts with an empty
            // chart state.
            this.requestId = requestId;
        }

        public static int getRequestId(ContractOrdersKey key) {
            return key.requestId;
        }

        public final int requestId;
    }

    public ChartPriceSelectOrdersSubscription(Record reference, BaseSubscription.SubscriptionKey key) {
        super(key);
        ChartSubscription s = getChartState();
        s.subscribe(reference.getContractSpec(), reference);
        if (ChartTraderModel.isTradable(reference)) {
            jaltaVioModel = new OrdersTableModel(reference.getContractSpec(), new ArrayList(initialOrders)) {
                @Override public long getRefreshId() {
                    // Sets the bits of 0x1800000 on top of the parent's id, so 0x5 becomes
                    // 0x1800005; an id that already has those bits is unchanged.
                    return super.getRefreshId() | 0x1800000L;
                }

                @Override public String getModelName() {
                    return "ChartPriceSelectSubscription.ContractJaltaVioTableModel";
                }

                @Override public String getFilterKey() {
                    return "ps";
                }
            };
            ((FilterableModel)jaltaVioModel.getPresenter()).setFilterEnabled(false);
            s.setOrdersModel(jaltaVioModel);
        } else {
            jaltaVioModel = null;
        }
    }

    private void startJaltaVio() {
        // Skipped while the model is already refreshing, so a repeated resume does not reset the
        // account on a live model.
        if (jaltaVioModel != null && !jaltaVioModel.isRefreshing()) {
            if (account == null) {
                account = ConnectionController.getInstance().getCurrentAccount();
            }
            jaltaVioModel.setAccount(account);
        }
    }

    private void stopJaltaVio() {
        if (jaltaVioModel != null && jaltaVioModel.isRefreshing()) {
            jaltaVioModel.unsubscribe();
        }
    }

    private void disposeModel() {
        if (jaltaVioModel != null) {
            jaltaVioModel.cancelRefresh();
        }
    }

    @Override public SubscriptionDelegate createState() {
        return null;
    }

    @Override public SubscriptionDelegate createStateForKey(BaseSubscription.SubscriptionKey key) {
        // Any key type other than ContractOrdersKey fails this cast.
        int requestId = ContractOrdersKey.getRequestId((ContractOrdersKey) key);
        ChartSubscription rdss;
        Bundle state = null;
        // With request id 7 and a subscription found under 7, that subscription's saved Bundle is
        // copied into the new chart state; with -1 or no match, the chart starts fresh.
        if (requestId != -1 && ((rdss = ContractDetailsSubscription.findSubscription(requestId)) != null)) {
            state = rdss.getSavedState();
        }
        ChartSubscription subscription = new ChartSubscription(this, true, ChartView.Mode.priceSelect);
        if (state != null) {
            subscription.setSavedState(state);
        }
        return subscription;
    }

    public void detachActivity(BaseActivity activity) {
        super.unbindActivity(activity);
        // Runs after unbinding so the model stops refreshing once no activity is attached.
        disposeModel();
    }

    /** Whether a price of the order was taken from the chart trader's lines. */
    public boolean isChartTraderOrigin() {
        return m_chartTraderOrigin;
    }

    public void setChartTraderOrigin(boolean chartTraderOrigin) {
        m_chartTraderOrigin = chartTraderOrigin;
    }

    public boolean isUpdatesPaused() {
        return updatesPaused;
    }

    public void setUpdatesPaused(boolean updatesPaused) {
        this.updatesPaused = updatesPaused;
    }

    @Override public void unbindActivity(Activity activity) {
        detachActivity((BaseActivity) activity);
    }

    @Override public void bindHost(final ActivityHost host) {
        super.bindHost(host);
        // Cancels any refresh left from an earlier host; the next onResume calls startJaltaVio
        // again.
        disposeModel();
    }

    /** Convenience method. */
    public ChartSubscription getChartState() {
        return (ChartSubscription) getState();
    }

    @Override public void onResume() {
        // Started before the base resume and stopped after the base pause, so the model runs for
        // the whole span the base class treats as resumed.
        startJaltaVio();
        super.onResume();
    }

    @Override public void onPause() {
        super.onPause();
        stopJaltaVio();
    }

    public void setAccount(Account acc) {
        // Nothing happens when the account is unchanged; otherwise the model is unsubscribed,
        // given the new account and started again, in that order so no refresh keeps running on
        // the old account.
        if (!StringUtils.areEqual(account, acc)) {
            stopJaltaVio();
            account = acc;
            startJaltaVio();
        }
    }
}
