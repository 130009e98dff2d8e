/*
 * Shows the details of one executed trade or order as a list of label and value rows, a price
 * panel and a set of action buttons. onCreateGuarded must run first, because it creates the
 * adapter, the header views and the price panel and reads the intent extras that every later call
 * uses. Either onTradeDetailsUi overload turns an Order or an AggTradeDataService.Trade into plain
 * strings and flags and hands them to updateUi, which rebuilds the rows and buttons each time.
 * updateFromRecord and onOrderStatusUpdate arrive later and re-enable those buttons. They share
 * m_record and the button fields with the click handlers that updateUi installs.
 */
package atws.activity.trades;

import account.Account;
import account.AllocationDataHolder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.helper.widget.Flow;

import atws.activity.contractdetails.PricePanelViewModel;
import atws.activity.contractdetails2.OrderActionsHelper;
import atws.activity.melneno.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.table.ColumnTableAdapter;
import atws.shared.util.BaseUIUtil;

import columns.ColumnValues;

import app.contract.select.ContractSelectedParcelable;

import control.ConnectionController;
import control.Record;
import control.Side;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

import app.resources2.ResourceStrings;

import app.contracts.ConidExchange;

import orders.OrderStatusSubscription;

import org.json.JSONException;
import org.json.JSONObject;

import text.StringUtils;

import app.trades.state.Order;

import utils.DateUtils2;
import utils.Logger2;
import utils.SpannableTextUtils;

import ws.services.AggTradeDataService;

public class TradeDetailsActivity extends BaseTradeDetailsActivity implements ConfigMenuHost {
    private TradeDetailsAdapter m_adapter;
    private TradePricePanel m_pricePanel;
    private View m_liquidationWarningContainer;
    /**
     * Latest record passed to updateFromRecord and stored on the UI thread. It stays null until
     * the first call, and every click handler that needs it does nothing while it is null.
     */
    private Record m_record;
    /**
     * Guards the price panel click listener so it is installed only on the first updateFromRecord
     * call.
     */
    private boolean m_listenersSet = false;
    private android.view.ViewGroup m_tradeOrderDetailsPanel;
    private android.view.ViewGroup m_tradeAndOrderActionsContainer;
    private android.view.ViewGroup m_tradeOnlyActionsContainer;
    private atws.shared.ui.component.ChevronView m_tradeOrderDetailsChevron;
    private android.widget.TextView m_tradeOrderDetailsDescription;
    private Flow m_tradeAndOrderActionsFlow;
    private Flow m_tradeOnlyActionsFlow;
    /**
     * Button fields are replaced by each updateUi call. A button that a call does not add keeps
     * its earlier value, or null if it was never added.
     */
    private View m_closeButton;
    private View m_exitStrategyButton;
    private View m_duplicateOrderButton;
    private View m_oppositeOrderButton;
    private View m_createAlertButton;
    private View m_bottomPanel;
    private View m_manageRecInv;
    /**
     * Symbol from the "atws.trade.symbol" extra, or from the unlimited trade when that extra is
     * empty. Passed to the tax optimizer screen.
     */
    private String m_symbol;
    /**
     * Trade parsed from the JSON extra in onCreateGuarded. It stays null when the extra is missing
     * or does not parse, and is handed to the controller with setAggTrade.
     */
    private AggTradeDataService.Trade m_unlimitedTrade;

    @Override
    public void onTradeDetailsUi(Order orderObject, boolean isLiquidation) {
        // Order path: every value comes from the Order. Time, commission, net amount and realized
        // P&L are formatted by ColumnValues, using the current Calendar for the time. The order id
        // string becomes a Long through parseLongKey. isRecurringInvestment drives the bottom
        // panel.
        updateUi(orderObject.getSideChar(),
                orderObject.getSideText(),
                orderObject.getQuantityText(),
                orderObject.getCashQuantityText(),
                orderObject.getCurrency(),
                orderObject.getPriceText(),
                orderObject.getExchange(),
                orderObject.getAccount(),
                orderObject.getDisplayName(),
                orderObject.getExecId(),
                orderObject.getExchangeOrderId(),
                orderObject.getOrderIdText(),
                orderObject.getClearingAccount(),
                ColumnValues.time(orderObject, Calendar.getInstance()),
                ColumnValues.commission(orderObject),
                ColumnValues.netAmount(orderObject),
                ColumnValues.realizedPnl(orderObject),
                orderObject.isRecurringInvestment(),
                orderObject.isPending(),
                orderObject.isRegulatoryFee(),
                utils.BaseDataRecord.parseLongKey(orderObject.getOrderId()),
                orderObject.getContractClarification(),
                orderObject.getOrderDescription(),
                orderObject.canClose(),
                orderObject.getContractMonth(),
                orderObject.getPriceLabel(),
                orderObject.canShowExitStrategy(),
                orderObject.canDuplicate(),
                orderObject.isTaxEligible(),
                orderObject.getConidExchange(),
                orderObject.getSymbol(),
                isLiquidation
        );
    }

    @Override
    public void onTradeDetailsUi(AggTradeDataService.Trade tradeObject, boolean isLiquidation) {
        // Trade path: there is no cash quantity, display name, exchange order id or order id text.
        // The close, exit strategy, duplicate and tax lot flags are all false, so of the
        // conditional buttons only create alert is added.
        Character sideChar = tradeObject.getSide().code();

        // A non-empty description replaces the side's display name as the action text.
        String sideText = StringUtils.isNotEmpty(tradeObject.getDescription()) ? tradeObject.getDescription() : tradeObject.getSide().displayName();
        // plainText gives text such as "100.0" for a quantity of 100, never in exponent form, and
        // the same format is used for commission, net amount and P&L.
        String quantityText = plainText(tradeObject.getQuantity());
        String currencyText = tradeObject.getCurrency();
        String priceText = tradeObject.getPrice();
        String exchangeText = tradeObject.getExchange();
        String accountText = tradeObject.getAccount();
        String transactionNumberText = tradeObject.getTransactionNumber();

        // Despite its name, this holds the account and fills updateUi's clearing account slot.
        // That slot feeds the real-account check.
        String displayNameText = tradeObject.getAccount();
        String timeText = DateUtils2.dayMonthTimeFormat.format(tradeObject.getTime());
        String commissionText = plainText(tradeObject.getCommission());
        String netAmount = plainText(tradeObject.getNetAmount());
        String realizedPnLText = plainText(tradeObject.getRealizedPnl());
        // A commission of exactly zero relabels the commission row as a regulatory fee.
        boolean isRegulatoryFee = tradeObject.getCommission() == 0d;
        // A null order id makes updateUi treat this as a bare trade and use the trade-only actions
        // container.
        Long orderId = tradeObject.getOrderId();
        String contractClarification = tradeObject.getContractClarification();
        // Without a description, the text is built from the side's display name, the quantity text
        // such as "100.0", the symbol and the price display, joined by single spaces.
        String orderDescription = StringUtils.isNotEmpty(tradeObject.getDescription()) ?
                "" + tradeObject.getDescription() :
                tradeObject.getSide().displayName() + " " + quantityText + " " + tradeObject.getSymbol() + " " + tradeObject.getPriceDisplay();
        updateUi(
                sideChar,
                sideText,
                quantityText,
                null,
                currencyText,
                priceText,
                exchangeText,
                accountText,
                "",
                transactionNumberText,
                "",
                "",
                displayNameText,
                timeText,
                commissionText,
                netAmount,
                realizedPnLText,
                false,
                false,
                isRegulatoryFee,
                orderId,
                contractClarification,
                orderDescription,
                false,
                "",
                tradeObject.getPriceLabel(),
                false,
                false,
                false,
                tradeObject.getConidExchange(),
                "",
                isLiquidation);
    }

    /**
     * Rebuilds the detail rows and the action buttons from already formatted values. Each optional
     * row is added only when its text is non-empty, in a fixed order. orderId decides between the
     * collapsible order panel and the trade-only panel. updateFromRecord runs at the end so the
     * new buttons pick up the record's alert and close rules.
     */
    private void updateUi(
            Character sideChar,
            String sideText,
            String quantityText,
            String cashQuantityText,
            String currencyText,
            String priceText,
            String exchangeText,
            String accountText,
            String displayNameText,
            String transactionNumberText,
            String exchangeOrderIdText,
            String orderIdText,
            String displayClearingAccText,
            String timeText,
            String commissionText,
            String netAmount,
            String realizedPnLText,
            boolean showBottomPanel,
            boolean pendingTrade,
            boolean isRegulatoryFee,
            Long orderId,
            String contractClarification,
            String orderDescription,
            boolean showCloseButton,
            String contractMonth,
            String priceLabel,
            boolean showExitStrategy,
            boolean showDuplicateOrder,
            boolean isTaxLot,
            String conidExchange,
            String symbol,
            boolean isLiquidationWarning
    ) {
        // The record is attached first: the buttons below read it (allowCreateAlertButton).
        getSubscription().setRecord(ConnectionController.instance().findRecord(conidExchange));
        // Rows are cleared first so a repeated call replaces the list instead of appending to it.
        List<ValueRow> rows = m_adapter.getRows();
        rows.clear();

        m_pricePanel.setLabelText(priceLabel);

        // Liquidation styling needs both the subscription feature and the caller's flag.
        boolean isLqtWarning = ConnectionController.instance().getSubscriptionManager().allowLiquidationTrades() && isLiquidationWarning;
        // An unknown or null side code gives no action row. It also rules out the cash quantity
        // size row below.
        Side side = sideChar != null ? Side.fromCode(sideChar) : null;
        if (side != null) {
            String sideTextDisplay = StringUtils.isNotEmpty(sideText) ? sideText : side.displayName();
            // The liquidation suffix wins over the pending format, so a pending liquidation trade
            // shows only the abbreviation.
            if (isLqtWarning) {
                sideTextDisplay += " (" + ResourceStrings.getString(R.string.LIQUIDATION_TRADE_ABBREVATION) + ")";
            } else {
                if (pendingTrade) {
                    sideTextDisplay = ResourceStrings.format(R.string.SIDE_PENDING, sideTextDisplay);
                }
            }
            rows.add(ValueRow.create(
                    new ValueRow.Builder(ResourceStrings.getString(R.string.ACTION), sideTextDisplay, PrivacyDisplayMode.NORMAL, false)
                            .setLiquidation(isLqtWarning)));
        }

        // Cash quantity is shown as the size only when the side allows it. Otherwise the share
        // quantity is used if present.
        if (StringUtils.isNotEmpty(cashQuantityText) && side != null && side.allowsCashQuantity()) {
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.SIZE), cashQuantityText, PrivacyDisplayMode.NORMAL, false)));
        } else {
            if (!StringUtils.isEmpty(quantityText)) {
                rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.SIZE), quantityText, PrivacyDisplayMode.NORMAL, false)));
            }
        }

        // Price, commission, net amount and P&L are prefixed with the currency through
        // SpannableTextUtils.withCurrency.
        if (StringUtils.isNotEmpty(priceText)) {
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.PRICE), SpannableTextUtils.withCurrency(currencyText, priceText), PrivacyDisplayMode.NORMAL, true)));
        }
        if (StringUtils.isNotEmpty(exchangeText)) {
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.EXCHANGE), exchangeText, PrivacyDisplayMode.NORMAL, false)));
        }
        if (StringUtils.isNotEmpty(timeText)) {
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.TIME), timeText, PrivacyDisplayMode.NORMAL, false)));
        }

        if (StringUtils.isNotEmpty(accountText)) {
            // The account is shown in MASK mode. Net amount and realized P&L use HIDE, and the
            // other rows use NORMAL.
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.ACCOUNT), accountText, PrivacyDisplayMode.MASK, true)));
        }
        if (StringUtils.isNotEmpty(displayNameText)) {
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.NAME), displayNameText, PrivacyDisplayMode.NORMAL, false)));
        }
        if (StringUtils.isNotEmpty(commissionText)) {
            rows.add(ValueRow.create(new ValueRow.Builder(isRegulatoryFee ? ResourceStrings.getString(R.string.REGULATORY_FEE) : ResourceStrings.getString(R.string.COMMISSION), SpannableTextUtils.withCurrency(currencyText, commissionText), PrivacyDisplayMode.NORMAL, false)));
        }
        if (StringUtils.isNotEmpty(netAmount)) {
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.NET_AMOUNT), SpannableTextUtils.withCurrency(currencyText, netAmount), PrivacyDisplayMode.HIDE, true)));
        }
        if (StringUtils.isNotEmpty(realizedPnLText)) {
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.REALIZED_PNL), SpannableTextUtils.withCurrency(currencyText, realizedPnLText), PrivacyDisplayMode.HIDE, true)));
        }
        if (StringUtils.isNotEmpty(transactionNumberText)) {
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.EXCH_EXEC_ID), transactionNumberText, PrivacyDisplayMode.NORMAL, true)));
        }
        if (StringUtils.isNotEmpty(exchangeOrderIdText)) {
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.EXCH_ORDER_ID), exchangeOrderIdText, PrivacyDisplayMode.NORMAL, true)));
        }
        if (StringUtils.isNotEmpty(orderIdText)) {
            rows.add(ValueRow.create(new ValueRow.Builder(ResourceStrings.getString(R.string.ORDER_ID), orderIdText, PrivacyDisplayMode.NORMAL, true)));
        }

        // The warning container is only ever switched to visible here.
        if (isLqtWarning) {
            m_liquidationWarningContainer.setVisibility(View.VISIBLE);
        }

        // The contract clarification row goes after all the value rows.
        addContractClarificationRow(contractClarification, m_adapter, rows);

        Account account;
        // A real account needs a non-empty clearing account that AllocationDataHolder finds and
        // that reports isReal. This gates the tax lot button only.
        boolean isRealAc = StringUtils.isNotEmpty(displayClearingAccText) && (account = AllocationDataHolder.findAccount(displayClearingAccText)) != null && account.isReal();
        // The trade-only container is the default. An order id switches the buttons into the
        // collapsible order container.
        android.view.ViewGroup currentActionsContainer = m_tradeOnlyActionsContainer;
        Flow currentActionsFlow = m_tradeOnlyActionsFlow;
        boolean isOrderEntity = orderId != null;
        if (isOrderEntity) {
            currentActionsContainer = m_tradeAndOrderActionsContainer;
            currentActionsFlow = m_tradeAndOrderActionsFlow;
            m_tradeOrderDetailsDescription.setText(orderDescription);
            // Each tap flips the stored expanded state and shows or hides the order actions with a
            // matching chevron. If user storage is unavailable, the tap does nothing.
            m_tradeOrderDetailsPanel.setOnClickListener(v -> {
                PersistentStorage persistentStorage = UserPersistentStorage.instance();
                if (persistentStorage != null) {
                    boolean isExpanded = !persistentStorage.tradeOrderDetailsExpanded();
                    persistentStorage.tradeOrderDetailsExpanded(isExpanded);
                    if (isExpanded) {
                        m_tradeAndOrderActionsContainer.setVisibility(View.VISIBLE);
                        m_tradeOrderDetailsChevron.setDirection(atws.shared.ui.component.Chevron.Direction.UP);
                    } else {
                        m_tradeAndOrderActionsContainer.setVisibility(View.GONE);
                        m_tradeOrderDetailsChevron.setDirection(atws.shared.ui.component.Chevron.Direction.DOWN);
                    }
                }
            });
        }
        // With no user storage, the order actions count as expanded.
        boolean isExpended = UserPersistentStorage.instance() == null || UserPersistentStorage.instance().tradeOrderDetailsExpanded();

        // Exactly one panel is in use: trade-only for bare trades, or the details panel for
        // orders. Order actions are shown only while expanded.
        BaseUIUtil.visibleOrGone(m_tradeOnlyActionsContainer, !isOrderEntity);
        BaseUIUtil.visibleOrGone(m_tradeAndOrderActionsContainer, isOrderEntity && isExpended);
        m_tradeOrderDetailsChevron.setDirection(isExpended ? atws.shared.ui.component.Chevron.Direction.UP : atws.shared.ui.component.Chevron.Direction.DOWN);
        BaseUIUtil.visibleOrGone(m_tradeOrderDetailsPanel, isOrderEntity);

        // Keeps the first child and drops the buttons added by an earlier call, so buttons do not
        // pile up when updateUi runs again.
        currentActionsContainer.removeViews(1, currentActionsContainer.getChildCount() - 1);

        if (showCloseButton) {
            // The close button sends the contract month to the close position order. The click is
            // ignored until a record has arrived.
            m_closeButton = addTradeAction(currentActionsContainer,
                    currentActionsFlow,
                    R.drawable.close_white,
                    R.string.CLOSE_POSITION);
            m_closeButton.setOnClickListener(v -> {
                if (m_record != null) {
                    new OrderActionsHelper(this, ContractSelectedParcelable.fromRecord(m_record))
                            .createClosePositionOrder(contractMonth);
                }
            });
        }
        // Order actions are allowed only when an order status subscription exists and reports that
        // the order exists.
        boolean isSecDef = getSubscription().isSecDef();
        OrderStatusSubscription existingOrderStatus = getSubscription().getOrderStatus();
        boolean allowActionsWithOrder = existingOrderStatus != null && existingOrderStatus.orderExists();
        // Exit strategy is never offered for a sec-def subscription. For a bare trade it is
        // enabled regardless of order status.
        if (showExitStrategy && !isSecDef) {
            m_exitStrategyButton = addTradeAction(currentActionsContainer,
                    currentActionsFlow,
                    2131231922,
                    R.string.EXIT_STRATEGY);
            m_exitStrategyButton.setOnClickListener(v -> onExitStrategyButtonClick(sideChar, orderId, isOrderEntity));
            // for an order the button is usable only when the order status was found
            BaseUIUtil.enable(m_exitStrategyButton, !isOrderEntity || allowActionsWithOrder);
        }
        // Duplicate and opposite buttons appear only for orders. Their handlers read the order
        // status again at click time. Opposite also requires that the status does not forbid it.
        if (showDuplicateOrder && isOrderEntity && !isSecDef) {
            m_duplicateOrderButton = addTradeAction(currentActionsContainer,
                    currentActionsFlow,
                    2131231105,
                    R.string.DUPLICATE_ORDER);
            m_oppositeOrderButton = addTradeAction(currentActionsContainer,
                    currentActionsFlow,
                    2131231923,
                    R.string.OPPOSITE_ORDER);

            m_duplicateOrderButton.setOnClickListener(v -> OrderActionsHelper.duplicateOrder(this, m_record, getSubscription().getOrderStatus(), false));
            m_oppositeOrderButton.setOnClickListener(v -> OrderActionsHelper.duplicateOrder(this, m_record, getSubscription().getOrderStatus(), true));
            BaseUIUtil.enable(m_duplicateOrderButton, allowActionsWithOrder);
            BaseUIUtil.enable(m_oppositeOrderButton, allowActionsWithOrder && allowOppositeOrder(existingOrderStatus));
        }
        // Create alert is added on every call. Its handler looks up the account from the trade's
        // account text when clicked.
        m_createAlertButton = addTradeAction(currentActionsContainer,
                currentActionsFlow,
                2131231078,
                R.string.CREATE_ALERT);
        m_createAlertButton.setOnClickListener(v -> {
            if (m_record != null) {
                OrderActionsHelper helper = new OrderActionsHelper(this, ContractSelectedParcelable.fromRecord(m_record));
                Account accountObject = AllocationDataHolder.findAccount(accountText);
                startActivity(OrderActionsHelper.createAlertIntent(this, helper.getContractData(), helper.getContractData().getContract().conIdExchange(), accountObject));
            }
        });

        // First enabling, before any record arrives. updateFromRecord re-applies the same rule.
        BaseUIUtil.enable(m_createAlertButton, allowCreateAlertButton());

        // The tax lot button needs all four conditions: the feature enabled, a tax-eligible trade,
        // a real clearing account and a transaction number.
        if (ConnectionController.instance().getSubscriptionManager().allowTaxOptimizer() && isTaxLot && isRealAc && StringUtils.isNotEmpty(transactionNumberText)) {
            View taxlotButton = addTradeAction(currentActionsContainer,
                    currentActionsFlow,
                    2131232000,
                    R.string.CHANGE_TAX_LOTS);
            taxlotButton.setVisibility(View.VISIBLE);
            taxlotButton.setOnClickListener(v -> {
                // A parsed conid equal to Integer.MAX_VALUE is passed on as null instead of as a
                // number.
                int conId = ConidExchange.parseConid(conidExchange);
                Intent intent = TaxOptimizerWebAppActivity.getStartIntent(this, conId != Integer.MAX_VALUE ? conId : null, m_symbol, symbol, transactionNumberText, displayClearingAccText);
                intent.putExtra("atws.activity.transparent", true);
                roRwSwitchLogic().launch(intent);
            });
        } else {
            // The debug line names every condition that failed, so several reasons can appear
            // together.
            if (Logger2.isDebugEnabled()) {
                Logger2.debug("Taxlot button was hidden due: " +
                        (!ConnectionController.instance().getSubscriptionManager().allowTaxOptimizer() ? " no allowed feature received" : "") +
                        (!isTaxLot ? " no Tax eligible flag received" : "") +
                        (!isRealAc ? " trade was made not for accountStr" : "") +
                        (StringUtils.isEmpty(transactionNumberText) ? " no trade id found" : ""));
            }
        }
        // Notified only after all rows are rebuilt, so the list redraws once.
        m_adapter.notifyDataSetChanged();

        // The buttons exist now: updateFromRecord enables the alert and close buttons again
        // against the record.
        updateFromRecord(getSubscription().getRecord());

        // The panel is only made visible here. Its click asks the controller for the recurring
        // investment id.
        if (showBottomPanel) {
            m_bottomPanel.setVisibility(View.VISIBLE);
            m_manageRecInv.setOnClickListener(v -> getSubscription().requestRecurringInvestmentId());
        }
    }

    /**
     * Inflates one action button without attaching it, then adds it to the container and registers
     * it with the Flow. Flow places its children by view id, so each button gets a fresh generated
     * id before it is added to the flow.
     */
    private View addTradeAction(final android.view.ViewGroup container,
                                final Flow actionsFlow,
                                final int icon,
                                final int text) {
        View actionButton = getLayoutInflater().inflate(R.layout.trade_details_order_action_button, container, false);
        actionButton.setId(View.generateViewId());
        container.addView(actionButton);
        actionsFlow.addView(actionButton);

        ((ImageView) actionButton.findViewById(R.id.trade_action_icon)).setImageResource(icon);
        ((TextView) actionButton.findViewById(R.id.trade_action_text)).setText(text);
        return actionButton;
    }

    @Override
    public TradeDetailsController createSubscription(String conid, String screenId) {
        return new TradeDetailsController(
                conid,
                screenId, createSubscriptionKey());
    }

    /**
     * Alerts need both the controller's permission and the record's allowsAlerts.
     */
    private boolean allowCreateAlertButton() {
        TradeDetailsController controller = getSubscription();
        Record record = controller.getRecord();
        return controller.isAlertAllowed() && (record.allowsAlerts());
    }

    /**
     * A missing status blocks the opposite order, the same as an explicit refusal.
     */
    private boolean allowOppositeOrder(OrderStatusSubscription existingOrderStatus) {
        return existingOrderStatus != null && !existingOrderStatus.oppositeNotAllowed();
    }

    /**
     * BigDecimal.valueOf throws on NaN or infinity, so those are printed as "NaN" or "Infinity"
     * instead. Other values avoid exponent form: 1.5E-5 becomes "0.000015".
     */
    private static String plainText(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }
        return BigDecimal.valueOf(value).toPlainString();
    }

    /**
     * For an order, the exit strategy opens only if the order still exists at click time, and it
     * is passed the order id. A bare trade always opens it with a null order id. Nothing happens
     * before a record has arrived.
     */
    private void onExitStrategyButtonClick(Character sideChar, Long orderId, boolean isOrderEntity) {
        if (m_record != null) {
            OrderActionsHelper helper = new OrderActionsHelper(this, ContractSelectedParcelable.fromRecord(m_record));
            if (isOrderEntity) {
                OrderStatusSubscription existingOrderStatus = getSubscription().getOrderStatus();
                if (existingOrderStatus != null && existingOrderStatus.orderExists()) {
                    OrderActionsHelper.showExitStrategyForOrder(this, helper.getContractData(), sideChar, orderId);
                }
            } else {
                OrderActionsHelper.showExitStrategyForOrder(this, helper.getContractData(), sideChar, null);
            }
        }
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_privacy_back_3dot;
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Exit strategy results are handled before the base class sees the result.
        OrderActionsHelper.onExitStrategyResult(this, requestCode, resultCode, data);
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The base class runs first. The views looked up below are read after it returns.
        super.onCreateGuarded(savedInstanceState);

        m_adapter = new TradeDetailsAdapter(this);
        ListView listView = (ListView) findViewById(R.id.trade_list);
        listView.setAdapter(m_adapter);
        if (ConnectionController.instance().getSubscriptionManager().allowLiquidationTrades()) {
            // Row clicks react only to liquidation rows, and only when the liquidation feature is
            // enabled. The header occupies list positions, so with one header a click at position
            // 3 reads adapter row 2. A click on the header gives a negative index and is ignored.
            listView.setOnItemClickListener((adapterView, view, i, l) -> {
                int index = i - listView.getHeaderViewsCount();
                if (index >= 0) {
                    DetailTable.DetailRowBase row = (DetailTable.DetailRowBase) m_adapter.getItem(index);
                    if (row.isLiquidationRow()) {
                        onLqtClicked();
                    }
                }
            });
        }

        View headerView = getLayoutInflater().inflate(R.layout.trade_detail_header, listView, false);

        listView.addHeaderView(headerView);
        listView.setNestedScrollingEnabled(true);

        // A missing or invalid JSON extra leaves m_unlimitedTrade null. Parse errors are only
        // logged.
        String tradeJson = getIntent().getExtras() != null ? getIntent().getExtras().getString("atws.trade.unlimited.json") : "";
        if (StringUtils.isNotEmpty(tradeJson)) {
            try {
                m_unlimitedTrade = new AggTradeDataService.Trade(new JSONObject(tradeJson));
            } catch (JSONException e) {
                Logger2.err("TradeDetails: No valid unlimited trade object");
            }
        }
        m_symbol = getIntent().getExtras() != null ? getIntent().getExtras().getString("atws.trade.symbol") : "";
        if (StringUtils.isEmpty(m_symbol) && m_unlimitedTrade != null) {
            m_symbol = m_unlimitedTrade.getSymbol();
        }
        // When the extra is empty, the unlimited trade's symbol is used as the price panel title.
        String conidExchange = getIntent().getExtras() != null ? getIntent().getExtras().getString("atws.trade.info") : "";
        if (StringUtils.isEmpty(conidExchange) && m_unlimitedTrade != null) {
            conidExchange = m_unlimitedTrade.getSymbol();
        }
        // The controller receives the parsed trade, which may be null.
        getSubscription().setAggTrade(m_unlimitedTrade);

        TextView watermarkTextView = headerView.findViewById(R.id.watermark_text);
        BaseUIUtil.setupWatermark(watermarkTextView);

        m_liquidationWarningContainer = headerView.findViewById(R.id.liquidation_container);
        m_tradeOrderDetailsPanel = headerView.findViewById(R.id.trade_order_details_panel);
        m_tradeOrderDetailsDescription = m_tradeOrderDetailsPanel.findViewById(R.id.trade_order_details_description);
        m_tradeOrderDetailsChevron = m_tradeOrderDetailsPanel.findViewById(R.id.trade_order_details_chevron);

        m_tradeAndOrderActionsContainer = headerView.findViewById(R.id.trade_order_action_buttons);
        m_tradeAndOrderActionsFlow = m_tradeAndOrderActionsContainer.findViewById(R.id.trade_actions_flow);
        m_tradeOnlyActionsContainer = headerView.findViewById(R.id.trade_only_action_buttons);
        m_tradeOnlyActionsFlow = m_tradeOnlyActionsContainer.findViewById(R.id.trade_actions_flow);

        m_bottomPanel = findViewById(R.id.bottomPanel);
        m_manageRecInv = findViewById(R.id.manage_recurring_investment);

        // The price panel is built last. updateUi and updateFromRecord both rely on it existing.
        m_pricePanel = new TradePricePanel(this, findViewById(R.id.pricePanel), conidExchange);
    }

    @Override
    public void onOrderStatusUpdate(OrderStatusSubscription subscription, boolean updated) {
        // Order buttons are enabled only once the order's status has arrived (the controller's
        // orderStatusUpdated), while the order exists and is not done.
        boolean entityExists = subscription.orderExists() && !subscription.isDone();
        // Buttons are enabled only when this callback reports an update and the order exists and
        // is not done. For example, an existing order that is done turns all three buttons off.
        boolean newDetailsLoaded = updated && subscription.orderExists() && entityExists;

        BaseUIUtil.enable(m_exitStrategyButton, newDetailsLoaded);
        BaseUIUtil.enable(m_duplicateOrderButton, newDetailsLoaded);
        BaseUIUtil.enable(m_oppositeOrderButton, newDetailsLoaded && allowOppositeOrder(subscription));
    }

    @Override
    public void updateFromRecord(final Record record) {
        runOnUiThread(() -> {
            m_record = record;
            if (!m_listenersSet) {
                // The listener captures the record from the first call. Later records do not
                // replace it.
                m_pricePanel.setOnPriceClickListener(view -> BaseUIUtil.showContractDescription(TradeDetailsActivity.this, record.getContractDescription()));
                m_listenersSet = true;
            }

            int bbo2ndLineConid = BaseUIUtil.getBboSecondLine(m_record, m_record.getSecType(), false);
            m_pricePanel.bindRecord(m_record, bbo2ndLineConid);

            BaseUIUtil.enable(m_createAlertButton, allowCreateAlertButton());
            // Close is enabled when the subscription ignores close restrictions or the record is
            // not close restricted.
            BaseUIUtil.enable(m_closeButton, ConnectionController.instance().getSubscriptionManager().ignoreCloseRestriction() || !m_record.isCloseRestricted());

        });
    }

    @Override
    public int contentViewId() {
        return R.layout.trade_detail;
    }

    @Override
    public boolean configItemsPresent() {
        return allowFeedback();
    }

    /**
     * Table adapter with no columns. Rows are supplied through getRows by updateUi.
     */
    public static class TradeDetailsAdapter extends ColumnTableAdapter {
        public TradeDetailsAdapter(Activity activity) {
            super(activity, R.layout.trade_detail_row_layout, 0, new DetailTable(new String[0]));
        }
    }

    /**
     * Price panel whose title is the raw conidExchange string. It shows the full description icon
     * and opens contract details through the controller on a tap.
     */
    public class TradePricePanel extends PricePanelViewModel {
        public TradePricePanel(final Activity activity, final View panel, final String conidExchange) {
            super(activity, panel, null, false);
            setupPanel();
            getTitleView().setText(conidExchange);
            panel.findViewById(R.id.full_cd_icon).setVisibility(View.VISIBLE);
            panel.setOnClickListener(this::onPricePanelClicked);
        }

        private void onPricePanelClicked(View view) {
            TradeDetailsActivity.this.getSubscription().openContractDetails();
        }

        /**
         * Passes the text to setTextOrGone on the label view.
         */
        public void setLabelText(String text) {
            BaseUIUtil.setTextOrGone(getLabelView(), text);
        }

        @Override
        public void onPanelReset() {
        }
    }
}
