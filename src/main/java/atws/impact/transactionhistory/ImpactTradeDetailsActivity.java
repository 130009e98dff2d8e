/*
 * Shows the details of one executed order. Intent extras supply the symbol, trade info and
 * security type, and onTradeDetailsUi rebuilds the list rows from the order. That method also
 * creates the contract record, which reaches the top panel and the company-logo load through
 * updateFromRecord. The nested top panel holder writes the header and status subtitle, while a
 * list header view carries the descriptions and the liquidation warning. onCreateGuarded must run
 * first, because the other methods use the adapter, views and holder it creates.
 */
package atws.impact.transactionhistory;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.impact.ui.TradeExecutionSubscription;

import atws.activity.trades.BaseTradeDetailsActivity;
import atws.activity.trades.DetailTable;
import atws.activity.trades.ValueRow;
import atws.app.R;
import atws.shared.logos.CompanyLogoLoader;
import atws.shared.ui.CheckableImageView;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.table.ColumnTableAdapter;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.FeatureUtils;

import control.AllowedFeatures;
import control.ConnectionController;
import control.Record;

import columns.ColumnValues;

import app.resources2.ResourceStrings;

import app.contracts.SecType;

import orders.OrderStatusSubscription;

import trades.impact.ImpactOrderRowRenderer;

import app.recordpanel.TopPanelHolder;

import remotefileloader.CompanyLogoLoaderCallbacks;

import text.StringUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import utils.SpannableTextUtils;

import ws.services.AggTradeDataService;

import app.trades.state.Order;

/**
 * The subscription type also serves the manage-recurring-investment button through
 * requestRecurringInvestmentId.
 */
public class ImpactTradeDetailsActivity extends BaseTradeDetailsActivity<TradeExecutionSubscription> {
    /**
     * Read from the intent; it is the top panel header text and the symbol bound with the record.
     */
    private String m_symbol;
    private DetailsAdapter m_adapter;
    /**
     * Appended after the formatted description, but only for types other than stocks and funds.
     */
    private String m_tradeInfo;
    private TextView m_mainDescription;
    private TextView m_secondaryDescription;
    /**
     * Chooses the description style in setDescriptions and is handed to the top panel holder.
     */
    private SecType m_secType;
    private TopPanelHolder m_topPanelHolder;
    private View m_liquidationWarningContainer;
    private View m_manageRecInv;
    /**
     * Shown only when the displayed order is a recurring investment.
     */
    private View m_botomPannel;

    @Override
    public int contentViewId() {
        return R.layout.impact_trade_detail;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public void onBackPressed() {
        // Hides any open top panel tooltip before the activity goes away; onPause does the same.
        m_topPanelHolder.hideTooltipIfShowing();
        super.onBackPressed();
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // 203: transaction fees tooltip, opened from the transaction fees row
        if (id == 203) {
            Dialog dialog = BaseUIUtil.createDialogWithTitle(this, ResourceStrings.getString(R.string.TRANSACTION_FEES_HSBC_TOOLTIP_TEXT), R.string.DONE, 0, null, null, ResourceStrings.getString(R.string.TRANSACTION_FEES));
            // Cancelable, so back or a tap outside closes the tooltip as well as the DONE button.
            dialog.setCancelable(true);
            return dialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setFeatureFullscreen();
        super.onCreateGuarded(savedInstanceState);
        m_adapter = new DetailsAdapter(this);
        ListView listView = (ListView) findViewById(R.id.trade_list);
        listView.setAdapter(m_adapter);

        // Inflated with the list as parent for layout params but not attached; as a list header it
        // scrolls together with the detail rows.
        View topPanel = getLayoutInflater().inflate(R.layout.impact_trade_detail_header, listView, false);
        listView.addHeaderView(topPanel);
        listView.setNestedScrollingEnabled(true);

        m_mainDescription = topPanel.findViewById(R.id.description);
        m_secondaryDescription = topPanel.findViewById(R.id.description_2);
        m_botomPannel = findViewById(R.id.bottomPanel);
        m_manageRecInv = findViewById(R.id.manage_recurring_investment);

        BaseBundle extras = getIntent().getExtras();
        // Without extras these fall back to an empty string, an empty string and UNKNOWN. With
        // extras but a missing key, getString yields null.
        m_symbol = extras != null ? extras.getString("atws.trade.symbol") : "";
        m_tradeInfo = extras != null ? extras.getString("atws.trade.info") : "";
        m_secType = extras != null ? SecType.fromCode(extras.getString("atws.activity.secType")) : SecType.UNKNOWN;

        m_liquidationWarningContainer = topPanel.findViewById(R.id.liquidation_container);
        m_liquidationWarningContainer.setOnClickListener(v -> onLqtClicked());
        // The content view serves as both the panel parent and the highlight root.
        m_topPanelHolder = new TopPanelHolder(this, (ViewGroup) contentView(), (ViewGroup) contentView(), m_secType);
    }

    @Override
    public TradeExecutionSubscription createSubscription(String requestId, String accountId) {
        return new TradeExecutionSubscription(requestId, accountId, createSubscriptionKey());
    }

    /**
     * Status updates are ignored; the rows change only through onTradeDetailsUi.
     */
    @Override
    public void onOrderStatusUpdate(OrderStatusSubscription subscription, boolean isInitial) {
    }

    /**
     * Rebuilds the page from scratch: clears the rows, then adds one row per value with text, in a
     * fixed order. For example, an order with only an account and an average price gives two rows,
     * plus a clarification row if addContractClarificationRow adds one.
     */
    @Override
    public void onTradeDetailsUi(Order order, boolean isAggregated) {
        String avgPrice = order.getAvgPrice();
        String exchange = order.getExchange();
        String account = order.getAccount();
        String name = order.getName();
        String execId = order.getExecId();
        String exchOrderId = order.getExchOrderId();
        String orderId = order.getOrderId();
        boolean isRecurringInvestment  = order.isRecurringInvestment();

        Calendar currentTime = Calendar.getInstance();
        String time = ColumnValues.time(order, currentTime);
        String commission = ColumnValues.commission(order);
        String amount = ColumnValues.netAmount(order);
        String pnl = ColumnValues.realizedPnl(order);
        String vat = ColumnValues.formatValue(order.getVat());
        String totalToPay = ColumnValues.formatValue(order.getTotalToPay());
        String transactionFees = ColumnValues.formatValue(order.getTransactionFees());

        String currency = order.getCurrency();

        // The record is stored on the subscription and read back, so the top panel and logo use
        // the same record later callbacks see.
        Record rec = ConnectionController.getInstance().createRecordForConid(order.getConidExchange());
        getSubscription().setRecord(rec);
        updateFromRecord(getSubscription().getRecord());

        List rows = m_adapter.getRows();
        rows.clear();

        // The warning needs both an enabled subscription manager and an aggregated order.
        boolean isLiquidation = ConnectionController.getInstance().getSubscriptionManager().isEnabled() && isAggregated;
        setDescriptions(order, isAggregated);

        if (StringUtils.hasText(account)) {
            // Privacy modes differ by row: the account is masked, money amounts other than the
            // average price are hidden, and ids stay normal.
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.ACCOUNT), account, PrivacyDisplayMode.MASK, true)));
        }
        if (StringUtils.hasText(avgPrice)) {
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.AVG_PX_LABEL_LONG), SpannableTextUtils.formatCurrency(currency, avgPrice), PrivacyDisplayMode.NORMAL, true)));
        }
        if (StringUtils.hasText(exchange)) {
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.EXCHANGE), exchange, PrivacyDisplayMode.NORMAL, false)));
        }
        if (StringUtils.hasText(time)) {
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.TIME), time, PrivacyDisplayMode.NORMAL, false)));
        }
        if (StringUtils.hasText(name)) {
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.NAME), name, PrivacyDisplayMode.NORMAL, false)));
        }
        if (StringUtils.hasText(amount)) {
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.NET_AMOUNT), SpannableTextUtils.formatCurrency(currency, amount), PrivacyDisplayMode.HIDE, true)));
        }
        // In this mode the commission row is dropped and the transaction fees row opens dialog
        // 203; otherwise the fees row gets no dialog id.
        boolean isHsbc = AllowedFeatures.isHsbcMode();
        if (StringUtils.hasText(commission) && !isHsbc) {
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(order.isRegulatoryFee() ? R.string.REGULATORY_FEE : R.string.COMMISSION), SpannableTextUtils.formatCurrency(currency, commission), PrivacyDisplayMode.HIDE, true)));
        }
        if (StringUtils.hasText(transactionFees)) {
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.TRANSACTION_FEES), SpannableTextUtils.formatCurrency(currency, transactionFees), PrivacyDisplayMode.HIDE, true)
                    .setDialogId(isHsbc ? Integer.valueOf(203) : null)));
        }
        if (StringUtils.hasText(vat)) {
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.VALUE_ADDED_TAX), SpannableTextUtils.formatCurrency(currency, vat), PrivacyDisplayMode.HIDE, true)));
        }
        if (StringUtils.hasText(totalToPay)) {
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.TOTAL_TO_PAY), SpannableTextUtils.formatCurrency(currency, totalToPay), PrivacyDisplayMode.HIDE, true)));
        }
        if (StringUtils.hasText(pnl)) {
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.REALIZED_PNL), SpannableTextUtils.formatCurrency(currency, pnl), PrivacyDisplayMode.HIDE, true)));
        }
        if (StringUtils.hasText(orderId)) {
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.ORDER_ID), orderId, PrivacyDisplayMode.NORMAL, true)));
        }
        if (StringUtils.hasText(execId)) {
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.EXCH_EXEC_ID), execId, PrivacyDisplayMode.NORMAL, true)));
        }
        if (StringUtils.hasText(exchOrderId)) {
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.EXCH_ORDER_ID), exchOrderId, PrivacyDisplayMode.NORMAL, true)));
        }
        if (isLiquidation) {
            m_liquidationWarningContainer.setVisibility(View.VISIBLE);
        }

        // Added after the fixed rows so it always comes last, before the single notify below.
        addContractClarificationRow(order.getContractClarification(), m_adapter, rows);

        m_topPanelHolder.updateTopPanel(m_symbol, order);

        // One notify after all rows are in place, so the list redraws once per update.
        m_adapter.notifyDataSetChanged();
        if (isRecurringInvestment) {
            m_botomPannel.setVisibility(View.VISIBLE);
            // Tapping asks the subscription for the recurring investment id.
            m_manageRecInv.setOnClickListener(v -> getSubscription().requestRecurringInvestmentId());
        }
    }

    /**
     * Stocks and funds get both lines from the shared row renderer. Other types get the formatted
     * description, a space and the trade info on the first line, and the second line is hidden.
     * The null checks cover a header layout without these views.
     */
    private void setDescriptions(Order order, boolean isAggregated) {
        if (SecType.isStock(m_secType) || SecType.isFund(m_secType)) {
            ImpactOrderRowRenderer.bindDescriptions(getContext(), order, m_mainDescription, m_secondaryDescription);
        } else {
            if (m_mainDescription != null) {
                m_mainDescription.setText(TextUtils.concat(ColumnValues.formatDescription(order, isAggregated), " ", m_tradeInfo));
            }
            if (m_secondaryDescription != null) {
                m_secondaryDescription.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The trade-data variant is not used here and leaves the page unchanged.
     */
    @Override
    public void onTradeDetailsUi(AggTradeDataService.Trade trade, boolean isAggregated) {
    }

    @Override
    public void onPause() {
        super.onPause();
        m_topPanelHolder.hideTooltip();
    }

    /**
     * Ensures the logo load is requested at most once per activity, even though updateFromRecord
     * can run on every details update.
     */
    private boolean m_logoRequested = false;

    /**
     * When a logo load finishes, re-reads the current record and reapplies the logo on the UI
     * thread.
     */
    private final CompanyLogoLoaderCallbacks.LogoLoadCallback m_companyLogoCallback = (k, p) -> runOnUiThread(() -> setCompanyLogo(getSubscription().getRecord()));

    /**
     * Requests the load only when the record has a contract-exchange id and no request was made
     * yet. It then calls setCompanyLogo as well, so the panel does not wait on the load callback.
     */
    private void initCompanyLogo() {
        Record rec = getSubscription().getRecord();
        CompanyLogoLoader.getInstance().addCallback(m_companyLogoCallback);
        if (rec != null && StringUtils.hasText(rec.conidEx()) && !m_logoRequested) {
            CompanyLogoLoader.getInstance().loadLogoForContract(rec, CompanyLogoLoader.CompanyLogoType.ORIGINAL);
            m_logoRequested = true;
        }
        setCompanyLogo(rec);
    }

    private void setCompanyLogo(Record rec) {
        // Keyed by the holder's hash code; a null bitmap leaves the current photo in place.
        CompanyLogoLoader.getInstance().loadLogoForContractAsync(rec, CompanyLogoLoader.CompanyLogoType.ORIGINAL, m_topPanelHolder.hashCode(), (Bitmap p) ->
        {
            if (p != null)
                m_topPanelHolder.setPhoto(p);
        });
    }

    @Override
    public void onDestroyGuarded() {
        // Unregisters before super so a destroyed activity stops receiving logo callbacks.
        CompanyLogoLoader.getInstance().removeCallback(m_companyLogoCallback);
        super.onDestroyGuarded();
    }

    @Override
    public void updateFromRecord(Record rec) {
        // Posts the binding to the UI thread, since it touches views whatever thread calls it.
        runOnUiThread(() -> {
            m_topPanelHolder.bindRecord(rec, m_symbol);
            initCompanyLogo();
        });
    }

    @Override
    public List<CheckableImageView> privacyModeToggles() {
        // Before onCreateGuarded builds the holder there are no toggles, so an empty list is
        // returned.
        return m_topPanelHolder != null ? m_topPanelHolder.getCheckableIcons() : Collections.emptyList();
    }

    /**
     * Starts with an empty DetailTable; onTradeDetailsUi fills it through getRows.
     */
    public static class DetailsAdapter extends ColumnTableAdapter {
        public DetailsAdapter(Activity activity) {
            super(activity, R.layout.impact_trade_detail_row_layout, 0, new DetailTable(new String[0]));
        }
    }

    /**
     * Takes its header and subtitle from the order rather than from the record.
     */
    public static class TopPanelHolder extends app.recordpanel.TopPanelHolder {

        public TopPanelHolder(Activity activity, ViewGroup panelParent, ViewGroup highlightRoot, SecType secType) {
            super(activity, panelParent, highlightRoot, secType);
        }

        /**
         * Left empty so record updates do not overwrite the order status shown as the subtitle.
         */
        @Override
        public void updateSubtitle(Record rec) {
            // Nothing to do: the subtitle is set from the order status in updateTopPanel
        }

        /**
         * Funds go through updateSymbol with the order's description and exchange. For other types
         * the header starts as the plain symbol, and both primary header views get the same text.
         * For every type, both subtitles show the order status.
         */
        public void updateTopPanel(String symbol, Order order) {
            CharSequence header = symbol;
            if (SecType.isFund(SecType.fromCode(order.getSecType()))) {
                updateSymbol(symbol, order.getDescription(), order.getExchange());
            } else {
                if (activity != null) {
                    // When this eligibility check passes, the header joins the symbol with the
                    // order's formatted value as sized text.
                    boolean isMooLoo = FeatureUtils.meetsEligibility(Boolean.TRUE,
                            order.getExchange(), order.getSecType(),
                            null, order.getStatus(),
                            order.getOrderType(),
                            SecType.fromCode(order.getSecType()).isBagType());
                    if (isMooLoo) {
                        header = FeatureUtils.buildSizedText(activity, symbol, BaseUIUtil.formatValue(activity, order));
                    }
                    // Bidi wrapping happens only when an activity is present; without one the
                    // plain symbol is shown.
                    header = BaseUIUtil.wrapBidi(header);
                }
                if (primaryHeader != null) {
                    primaryHeader.setText(header);
                }
                if (primaryHeaderAlt != null) {
                    primaryHeaderAlt.setText(header);
                }
            }
            BaseUIUtil.setStatusLabel(subtitle, order.getStatus());
            BaseUIUtil.setStatusLabel(subtitleAlt, order.getStatus());
        }
    }
}
