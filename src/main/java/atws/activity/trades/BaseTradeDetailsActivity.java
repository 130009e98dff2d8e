/*
 * Base activity for trade details. On creation it reuses a located subscription, or asks the
 * subclass to build one from the execution id and trade time intent extras, and then inflates the
 * subclass's layout. Trade data reaches onTradeDetails as an order or an aggregated trade and is
 * passed to the abstract UI methods only while the activity is neither paused nor destroyed,
 * together with the liquidation flag from the intent. onLqtClicked shows dialog 178, which
 * onCreateDialog builds from the subscription's liquidation result, and the CQE callbacks then
 * update that dialog if it exists.
 */
package atws.activity.trades;

import android.app.Dialog;
import android.os.Bundle;

import app.bridge.SubscriptionKeys;
import app.clarification.ClarificationCache;
import app.trades.state.Order;
import orders.OrderStatusSubscription;
import app.resources2.ResourceStrings;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.table.ColumnTableAdapter;

import control.Record;

import cqe.CqeManager;
import cqe.ConfigItem;

import crypto.ContractClarificationOrigin;

import text.StringUtils;

import ui.dialog.MessageDialog;

import java.util.List;

import ws.services.AggTradeDataService;

/**
 * Base class for Trade Details Activity.
 */
public abstract class BaseTradeDetailsActivity<T extends TradeDetailsController> extends BaseActivity<T> {

    /**
     * Either the subscription found by locateSubscription or one made by createSubscription;
     * getSubscription returns it.
     */
    private T m_tradeSubscription;
    private boolean m_liquidationTrade;
    private MessageDialog m_cqeDialog;

    @Override
    public T getSubscription() {
        return m_tradeSubscription;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // A previously registered subscription takes precedence; createSubscription is called only
        // when none is found.
        T tradeSubscription = (T) locateSubscription();
        // Defaults to false when the launching intent omits the extra.
        m_liquidationTrade = getIntent().getBooleanExtra("atws.trade.liquidation", false);
        String exec_id = getIntent().getStringExtra("atws.trade.execId");
        String trade_time = getIntent().getStringExtra("atws.trade.time");
        m_tradeSubscription = tradeSubscription != null ? tradeSubscription : createSubscription(
                exec_id, trade_time);

        setContentView(contentViewId());

        TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null) {
            toolbar.getNavigationView().setOnClickListener(v -> finish());
        }
    }

    public abstract int contentViewId();

    public abstract T createSubscription(String exec_id, String trade_time);

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionKeys.TRADE_DETAILS;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    public void onLqtClicked() {
        // showDialog creates the dialog through onCreateDialog on first use, so m_cqeDialog is set
        // before any CQE callback arrives.
        showDialog(178);
        // When the service is unavailable, no request is sent and the existing dialog is just
        // refreshed.
        if (CqeManager.getInstance().isServiceAvailable("explain_liquidation_trades")) {
            m_tradeSubscription.requestLiquidationTrades(this);
        } else if (m_cqeDialog != null) {
            m_cqeDialog.refresh();
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        if (id == 178) {
            m_cqeDialog = MessageDialog.createSimple(this, ResourceStrings.getString(R.string.LIQUIDATION_TRADE_DEFAULT_EXPLANATION),
                    m_tradeSubscription.getLiquidationResult(), () -> removeDialog(id));
            m_cqeDialog.setTitle(R.string.TRADE_LIQUIDATION_MESSAGE);
            return m_cqeDialog;
        } else {
            return super.onCreateDialog(id, args);
        }
    }

    public abstract void updateFromRecord(Record newRecord);

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    public void addContractClarificationRow(String conId, ColumnTableAdapter adapter,
            List<DetailTable.DetailRowBase> rows) {
        // The row is added only for a non-empty conId that the clarification cache allows for the
        // POSITION origin.
        if (StringUtils.isNotEmpty(conId) && ClarificationCache.getInstance().isAllowed(conId, ContractClarificationOrigin.POSITION)) {
            DetailTable.TooltipRow tooltipRow = new DetailTable.TooltipRow(conId);
            // A close event removes the row from the adapter's rows; any other event still
            // triggers a redraw.
            tooltipRow.setTooltip(close -> {
                if (close) {
                    adapter.getRows().remove(tooltipRow);
                }
                adapter.notifyDataSetChanged();
            });
            rows.add(tooltipRow);
        }
    }

    public abstract void onOrderStatusUpdate(OrderStatusSubscription s, boolean added);

    public void onTradeDetails(Order trade) {
        // Null results and results that arrive after pause or destruction are ignored.
        if (trade != null && !isPausedOrDestroyed()) {
            onTradeDetailsUi(trade, m_liquidationTrade);
        }
    }

    public abstract void onTradeDetailsUi(Order trade, boolean liquidationTrade);

    public abstract void onTradeDetailsUi(AggTradeDataService.Trade aggTrade, boolean liquidationTrade);

    public void onTradeDetails(AggTradeDataService.Trade aggTrade) {
        if (aggTrade != null && !isPausedOrDestroyed()) {
            onTradeDetailsUi(aggTrade, m_liquidationTrade);
        }
    }

    public void onCqeFailed() {
        // Stays null until dialog 178 has been shown once.
        if (m_cqeDialog != null) {
            m_cqeDialog.refresh();
        }
    }

    /**
     * Hands the received item to the open dialog; nothing happens if the dialog was never created.
     */
    public void onCqeSucceeded(ConfigItem item) {
        if (m_cqeDialog != null) {
            m_cqeDialog.setData(item);
        }
    }
}
