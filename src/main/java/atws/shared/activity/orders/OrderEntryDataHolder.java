package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import account.Account;
import account.Account2;
import account.AllocationMethods;

import app.contracts.ContractDetails;
import app.flags.OrderPreviewModel;
import app.resources2.ResourceStrings;

import atws.app.R;
import atws.shared.ui.component.TwsSlider;
import atws.shared.util.BaseUIUtil;

import control.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import orders.AlgoConfigResponse;
import orders.AttachOrderDisplayStatus;
import orders.ExchangeCapability;
import orders.Order;
import orders.OrderFields;
import orders.OrderList;
import orders.OrderPresets;
import orders.OrderRule;
import orders.OrderRulesResponse;
import orders.OrderRequest;
import orders.OrderRulesType;
import orders.OrderTypeToken;
import app.contracts.SecType;
import orders.TimeInForce;

import messages.InvalidDataException;

import org.json.JSONObject;

import text.StringUtils;

import utils.Logger2;

/**
 * The regular order entry's data holder. It keeps the order's values (side, account, order type,
 * quantity, prices, TIF), takes them from the order and its rules, and tells its host when they
 * change. The rows that edit those values are the holder's own elements.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class OrderEntryDataHolder extends BaseOrderEntryDataHolder implements OrderSideAware {

    public static final String TRUE_TEXT = "true";
    public static final String FALSE_TEXT = "false";
    public static final String QUANTITY_LABEL = ResourceStrings.getString(R.string.QUANTITY);

    /** Whether the "presets applied" notice is still shown for this order. */
    public static class PresetsState {
        public boolean m_suppressed;

        public boolean suppressed() {
            return m_suppressed;
        }

        public void suppressed(boolean suppressed) {
            m_suppressed = suppressed;
        }
    }

    public final OrderEntryView2 m_host;
    private String m_amountText;
    private String m_totalText;
    public final PresetsState m_presetsState = new PresetsState();

    public Account m_account;
    public OrderRule m_orderRule;
    public ExchangeCapability m_tif;
    public Double m_quantity;
    public Double m_cashAmount;
    public Double m_limitPrice;
    public Double m_stopPrice;
    public Double m_triggerPrice;
    public Double m_priceCap;
    public Double m_relativeOffset;
    public Double m_trailingAmount;
    public String m_trailingUnit;
    public final OrderTypeDropDown m_orderTypeRow;
    public final OrderPreviewHeaderPanel m_previewPanel;
    public String m_destination;
    public AllocationMethods m_allocationMethod;
    public CellHolder m_buyingPower;
    public List m_allowedOrderTypes;
    public AttachOrderDisplayStatus m_profitTakerStatus;
    public AttachOrderDisplayStatus m_stopLossStatus;
    public Double m_profitTakerPrice;
    public Double m_stopLossPrice;
    public OrderPreviewModel.OrderPreviewInfo m_previewInfo;
    public Object m_previewContext;
    public String m_clarificationValue;
    public String m_inputState;
    public String m_warningsState;
    public int m_displayState;

    public boolean m_cashQuantity;
    public boolean m_previewExpanded;
    public boolean m_keepPreviewState;
    public boolean m_advancedMode;
    public boolean m_controlsEnabled = true;
    public boolean m_cancelPending;
    public boolean m_overnight;
    public boolean m_orderTypeFilterApplied;
    public boolean m_priceCapChanged;
    public boolean m_modified;
    public boolean m_attachedModified;
    public boolean m_pending;

    public OrderEntryDataHolder(OrderEntryView2 host) {
        super(host);
        m_host = host;
        // The rows of the price and the quantity: what the user types reaches the order's values. The limit price row
        // shows for the order types that take a limit, the stop price row for those that take a stop price.
        add(new AlgoOrderEntryView(host, (row, value) -> {
            if (value instanceof Double) {
                limitPrice((Double) value);
            }
        }, this) {
            @Override
            public void onUpdate() {
                super.onUpdate();
                setLocked(!isPriceEditorHidden());
            }
        });
        add(new NumericOrderField(host, (row, value) -> {
            if (value instanceof Double) {
                stopPrice((Double) value);
            }
        }, this) {
        });
        add(new AbstractTrailingAmountEntry(host, (row, value) -> {
            if (value instanceof Double) {
                m_trailingAmount = (Double) value;
                notifyChanged();
            }
        }, this) {
        });
        new OrderParamItemQty(this, host.getActivity(), this, host.findViewById(R.id.quantity_row), R.id.quantity_field,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, R.id.quantityHint, (row, value) -> {
                    if (value instanceof Double) {
                        setQuantityFromEditor((Double) value);
                    }
                });
        // The done key of a row's editor hands the typed text to the row, and the row's value to the order.
        for (OrderFieldBase row : this) {
            EditText editor = ((BaseOrderEntryHolder) row).getEditText();
            if (editor != null) {
                BaseUIUtil.setEnterKeyListener(host.getActivity(), editor, () -> {
                    ((BaseOrderEntryHolder) row).applyTypedText(editor.getText().toString());
                    row.getRows().onChange(row, row.getValue());
                });
            }
        }
        // The order type row offers the types of the order rules; the trailing unit row shows with the trailing amount.
        m_orderTypeRow = new OrderParamItemWithAlert(host, new ArrayList<>(), host.findViewById(R.id.orderTypeHolder), (row, value) -> {
            if (value instanceof OrderRule) {
                setOrderType((OrderRule) value);
            }
        }, this) {
        };
        add(m_orderTypeRow);
        add(new TrailingAmountUnitItem(host, (row, value) -> {
            m_trailingUnit = (String) value;
            notifyChanged();
        }, this) {
            @Override
            public Object findValueByText(String text) {
                return parseValue(text);
            }
        });
        m_previewPanel = new OrderPreviewHeaderPanel(host);
        // The OCA row takes the order as the other rows do (its applyValue shows it by the order's rules).
        if (getSectionController() != null) {
            add(getSectionController());
        }
    }

    // --- static helpers

    /**
     * The side code of the exit orders of a parent of the kind (ExitStrategySubscription.createExitOrder): the opposite
     * side's, or Side none's code when there is none.
     */
    public static char sideChar(Character kind) {
        control.Side exit = kind != null ? control.Side.fromCharacter(Character.toUpperCase(kind)).opposite() : null;
        return exit != null ? exit.getCode() : control.Side.none.getCode();
    }

    // --- host and record

    @Override
    public OrderEntryView2 getOrderEntryHost() {
        return m_host;
    }

    public OrderEntryView2 getOrderView() {
        return m_host;
    }

    public Record getRecord() {
        return m_host.getRecord();
    }

    /**
     * The estimated value of the order's quantity at the quote's price (e.g. "~$1,234"); empty without rules, a quote
     * price, a quantity or an account.
     */
    public String getEstimateText(OrderRulesResponse rules, boolean includeTildaSign, boolean showCurrency) {
        Double quotePrice = OrderPriceRules.getLimitFromQuote(m_host.getRecordOrSnapshot(), rules);
        Account account = getAccount();
        if (rules == null || quotePrice == null || Logger2.isUnset(quotePrice) || m_quantity == null || m_quantity <= 0 || account == null) {
            return "";
        }
        return OrderEntryUtils.formatQuantity(rules, quotePrice, "", false, OrderPriceRules.hasLimitOrder(rules, account), m_quantity, includeTildaSign, showCurrency);
    }

    public String getCustomLabel() {
        Account account = getAccount();
        return account != null ? account.accountCode() : null;
    }

    @Override
    public void onCompleted() {
        refreshRows();
        m_host.checkButtons();
    }

    /** Tells the host that a value changed: rows refresh, buttons and the preview follow. */
    public void notifyChanged() {
        m_modified = true;
        m_host.checkButtons();
        if (m_previewExpanded) {
            m_host.requestOrderPreview();
        }
    }

    // --- account

    @Override
    public Account getAccount() {
        return m_account;
    }

    public void setAccount(Account account) {
        if (m_account != account) {
            m_account = account;
            m_host.setAccount(account);
            refreshAccountViews();
        }
    }

    /** The account picked in the account row. */
    public void setSelectedAccount(Account account) {
        setAccount(account);
    }

    public String accountCode() {
        return m_account != null ? m_account.accountCode() : null;
    }

    /** Takes the first selected account of the host while none is chosen yet. */
    public void updateAccount() {
        if (m_account == null) {
            Collection accounts = m_host.getSelectedAccounts();
            if (accounts != null) {
                for (Object o : accounts) {
                    if (o instanceof Account) {
                        setAccount((Account) o);
                        break;
                    }
                }
            }
        }
    }

    public void clearAccountState() {
        m_account = null;
    }

    public void refreshAccountViews() {
        refreshView();
        refreshRows();
    }

    public void updateAccountData() {
        refreshAccountData(m_host.getRecordOrSnapshot());
        refreshRows();
    }

    public boolean hasAllocation() {
        return m_allocationMethod != null;
    }

    public AllocationMethods getAllocationMethod() {
        return m_allocationMethod;
    }

    public boolean isAllocationEnabled() {
        return isEditable() && hasAllocation();
    }

    /** The account's buying power cell; the order's cost is checked against it. */
    public void buyingPower(CellHolder cell) {
        m_buyingPower = cell;
        m_host.checkButtons();
    }

    /** The funds on hold of the account (its amount text), kept as buyingPower keeps the buying power. */
    public String m_fundsOnHold;
    public Account2 m_fundsOnHoldAccount;

    public void fundsOnHold(String funds, Account2 account) {
        m_fundsOnHold = funds;
        m_fundsOnHoldAccount = account;
        m_host.checkButtons();
    }

    public String getDestination() {
        return m_destination;
    }

    // --- order type and TIF

    @Override
    public OrderRule getOrderType() {
        return m_orderRule;
    }

    public void setOrderType(OrderRule rule) {
        m_orderRule = rule;
        checkVisibility();
        notifyChanged();
    }

    public List getRuleList() {
        OrderRulesResponse rules = getRulesResponse();
        OrderList list = rules != null ? rules.getOrderRules(false) : null;
        return list != null ? list : new ArrayList();
    }

    public boolean isPriceable() {
        return OrderTypeToken.isPriced(getOrderTypeToken());
    }

    public boolean isTrailingType() {
        return OrderTypeToken.isTrailingType(getOrderTypeToken());
    }

    public boolean hasTrailOption() {
        return getRuleList().contains(new OrderRule(OrderTypeToken.TRAILING_STOP.getCode()));
    }

    /** An empty trail value is allowed while the order type is not a trailing one. */
    public boolean isEmptyValueAllowed() {
        return !isTrailingType();
    }

    /** Takes the order type; a read-only one locks the controls. */
    @Override
    public void applyOrder(OrderRule order, boolean isReadOnly) {
        setOrderType(order);
        controlsEnabled(!isReadOnly);
    }

    public boolean isTrailingUnitApplicable() {
        return isTrailingType();
    }

    public boolean isTrailingLimitApplicable() {
        return getOrderTypeToken() == OrderTypeToken.TRAILING_STOP_LIMIT;
    }

    public boolean isLimitPriceOffsetActive() {
        return getOrderTypeToken() == OrderTypeToken.TRAILING_STOP_LIMIT && !isReadOnlyOrder();
    }

    public boolean isPercentageEnabled() {
        return hasAllocation() && m_allocationMethod == AllocationMethods.PctChange;
    }

    /** Keeps only the order types the order allows; an empty or null list lifts the filter. */
    public void orderTypeFilter(List allowedOrderTypes, boolean enable) {
        m_allowedOrderTypes = allowedOrderTypes;
        orderTypeFilterApplied(enable && !Logger2.isEmpty(allowedOrderTypes));
    }

    public void orderTypeFilterApplied(boolean applied) {
        m_orderTypeFilterApplied = applied;
        checkVisibility();
    }

    @Override
    public TimeInForce getTifType() {
        return m_tif != null ? m_tif.getExchange() : null;
    }

    // --- quantity

    public Double quantity() {
        return m_quantity;
    }

    public void orderSize(double quantity) {
        m_quantity = quantity;
        m_host.onQuantityChanged(m_quantity);
        notifyChanged();
    }

    public void setAmount(double amount) {
        m_cashAmount = amount;
        m_cashQuantity = true;
        notifyChanged();
    }

    public boolean isCashQuantity() {
        return m_cashQuantity;
    }

    public void restoreCashQuantity(boolean cashQuantity) {
        m_cashQuantity = cashQuantity;
    }

    public void switchToShares() {
        m_cashQuantity = false;
        m_cashAmount = null;
        setControlType(ControlType.QUANTITY);
        notifyChanged();
    }

    /** The quantity editor's cash/shares switch: from cash back to shares, or from shares to a cash amount. */
    public void toggleCashQuantity() {
        if (m_cashQuantity) {
            switchToShares();
        } else {
            m_cashQuantity = true;
            setControlType(ControlType.AMOUNT);
            notifyChanged();
        }
    }

    /** A value picked in the quantity editor: the cash amount in cash mode, else the share quantity. */
    public void setQuantityFromEditor(double value) {
        if (m_cashQuantity) {
            setAmount(value);
        } else {
            orderSize(value);
        }
    }

    public boolean fractionsAllowed() {
        OrderRulesResponse rules = getRulesResponse();
        return rules != null && rules.hasFractionalRules();
    }

    public boolean isFractionalQuantity() {
        return m_quantity != null && m_quantity != Math.floor(m_quantity);
    }

    /** The extra parameter of the order's contract clarification: the chosen time in force. */
    public TimeInForce clarificationQuantity() {
        return getTifType();
    }

    public void clarificationValue(String value) {
        m_clarificationValue = value;
        m_host.checkButtons();
    }

    public ControlType controlType() {
        return getControlType();
    }

    public void restoreControlType(ControlType type) {
        setControlType(type);
    }

    /**
     * The host's status text (the position in the selected account) and disclaimer text (the commissions of the
     * contract's orders): shown on the quantity's info line, as the impact holder shows them at its quantity field.
     */
    @Override
    public void setAmountText(String amount) {
        m_amountText = amount;
        showQuantityInfo();
    }

    @Override
    public void setTotalText(String total) {
        m_totalText = total;
        showQuantityInfo();
    }

    private void showQuantityInfo() {
        String text = StringUtils.isEmpty(m_amountText) ? StringUtils.nullToEmpty(m_totalText)
                : StringUtils.isEmpty(m_totalText) ? m_amountText : m_amountText + "\n" + m_totalText;
        for (OrderFieldBase item : this) {
            if (item instanceof OrderParamItemQty && ((OrderParamItemQty) item).infoView != null) {
                ((OrderParamItemQty) item).infoView.setText(text);
                BaseUIUtil.setVisible(((OrderParamItemQty) item).infoView, StringUtils.isNotEmpty(text));
            }
        }
    }

    // --- prices

    public Double limitPrice() {
        return m_limitPrice;
    }

    public void limitPrice(double price) {
        m_limitPrice = price;
        notifyChanged();
    }

    public Double stopPrice() {
        return m_stopPrice;
    }

    public void stopPrice(double price) {
        m_stopPrice = price;
        notifyChanged();
    }

    public Double triggerPrice() {
        return m_triggerPrice;
    }

    public void triggerPrice(double price) {
        m_triggerPrice = price;
        notifyChanged();
    }

    public Double priceCap() {
        return m_priceCap;
    }

    public void priceCap(double price) {
        m_priceCap = price;
        notifyChanged();
    }

    public void markPriceCapChanged() {
        m_priceCapChanged = true;
    }

    public Double relativeOffset() {
        return m_relativeOffset;
    }

    /** The algo of the list (AlgoConfigResponse.Algo entries) with the id or name; null when none has it. */
    public static AlgoConfigResponse.Algo findAlgo(Collection algos, String idOrName) {
        if (algos != null && idOrName != null) {
            for (Object o : algos) {
                if (o instanceof AlgoConfigResponse.Algo) {
                    AlgoConfigResponse.Algo algo = (AlgoConfigResponse.Algo) o;
                    if (idOrName.equals(algo.getId()) || idOrName.equals(algo.getName())) {
                        return algo;
                    }
                }
            }
        }
        return null;
    }

    /** The details of the order's contract; null before they came. */
    public ContractDetails getContractDetails() {
        Record record = getOrderEntryHost() != null ? getOrderEntryHost().getRecord() : null;
        return record != null ? record.getContractDetails() : null;
    }

    /**
     * The order types an existing order may take: an order of a type and security type keeps its type, so only a
     * rule of the same type is accepted.
     */
    public interface RuleSet {
        boolean accept(OrderRule rule);
    }

    public static RuleSet getRuleSetFor(OrderTypeToken type, SecType secType) {
        return rule -> rule != null && type != null && type.getCode().equals(rule.getToken() != null ? rule.getToken().getCode() : null);
    }

    /** The bid of the order's contract, or null while there is none. */
    public Double getBidPrice() {
        Record record = getRecord();
        return record != null ? OrderEntryUtils.parseDoubleOrNull(record.bidPrice()) : null;
    }

    /** The ask of the order's contract, or null while there is none. */
    public Double getAskPrice() {
        Record record = getRecord();
        return record != null ? OrderEntryUtils.parseDoubleOrNull(record.askPrice()) : null;
    }

    /** The price may stay empty: the order type takes no price, or the algo market prices it. */
    public boolean allowsEmptyPrice() {
        return !isPriceable() || getDropDownMode().isAlgoMarket();
    }

    /** The order being entered. */
    public OrderFields getOrderData() {
        return getCurrentOrder();
    }

    /** The TIF offers the algo routing of the order: it has order capabilities and the order carries a routing. */
    public boolean supportsRouting(OrderFields order, ExchangeCapability tif) {
        return tif != null && tif.hasOrderCapability() && order != null && order.getRouting() != null;
    }

    /** The TIF offers the order's ORTH flag: it has order capabilities and the order carries the flag. */
    public boolean supportsOrderFlag(OrderFields order, ExchangeCapability tif) {
        return tif != null && tif.hasOrderCapability() && order != null && order.getOrderFlag() != null;
    }

    /** The host of the order entry (its panel). */
    public OrderEntryView2 getHost() {
        return getOrderEntryHost();
    }

    /** The price the order's quantity is worth at: the limit price, else the stop price. */
    public Double getPrice() {
        return m_limitPrice != null ? m_limitPrice : m_stopPrice;
    }

    /** The dominant price goes to the limit for limit-like orders, else to the stop. */
    public void dominantPrice(Double price) {
        if (price == null) {
            return;
        }
        OrderTypeToken token = getOrderTypeToken();
        if (token.isStopLike() && !token.isLimitLike()) {
            stopPrice(price);
        } else {
            limitPrice(price);
        }
    }

    public void exitStrategyPrices(Double profitTakerPrice, Double stopLossPrice) {
        m_profitTakerPrice = profitTakerPrice;
        m_stopLossPrice = stopLossPrice;
        updateChildOrders();
    }

    public boolean isAutoPrice() {
        return getOrderTypeToken() == OrderTypeToken.MIDPRICE;
    }

    public boolean isPriceEditing() {
        return m_limitPrice != null && m_modified;
    }

    public boolean isPriceEditorHidden() {
        return !getOrderTypeToken().isLimitLike();
    }

    /** The order type takes a stop price: the stop price row shows. */
    public boolean isPriceLocked() {
        return Order.isPriceType(getOrderTypeToken());
    }

    /** The chart can move the line of each price the order type uses. */
    public boolean supportsLineTypes(ArrayList lineTypes) {
        return !Logger2.isEmpty(lineTypes) && isEditable();
    }

    public boolean isChartTraderDisabled() {
        return isReadOnlyOrder();
    }

    // --- attached orders

    public AttachOrderDisplayStatus profitTakerStatus() {
        return m_profitTakerStatus;
    }

    public AttachOrderDisplayStatus stopLossStatus() {
        return m_stopLossStatus;
    }

    /** Shows each attached order whose price is set, and hides the others. */
    public void updateChildOrders() {
        m_profitTakerStatus = AttachOrderDisplayStatus.fromToken(isSet(m_profitTakerPrice) ? OrderTypeToken.LIMIT : null);
        m_stopLossStatus = AttachOrderDisplayStatus.fromToken(isSet(m_stopLossPrice) ? OrderTypeToken.STOP : null);
    }

    public static boolean isSet(Double price) {
        return price != null && price != Double.MAX_VALUE;
    }

    public boolean isAttachedOrder() {
        return isSet(m_profitTakerPrice) || isSet(m_stopLossPrice);
    }

    public boolean isSecondaryOrder() {
        return isOcaSecondaryOrder();
    }

    public boolean hasModifiedAttachedOrders() {
        return m_attachedModified;
    }

    public void applyAttachedOrderRules(OrderRulesResponse rules) {
        m_attachedModified = false;
        for (OrderFieldBase row : this) {
            row.setOrderRules(rules);
        }
    }

    public void onOcaGroupChanged() {
        m_modified = true;
        m_host.checkButtons();
    }

    public boolean isOsaOrder() {
        return getSectionController() != null && isOcaSecondaryOrder();
    }

    // --- rules and order

    public void applyOrderRules(OrderRulesResponse rules, char side) {
        applyRulesResponse(rules, side);
        if (m_orderRule == null && rules != null) {
            OrderList list = rules.getOrderRules(false);
            if (list != null && !list.isEmpty()) {
                m_orderRule = (OrderRule) list.get(0);
            }
        }
        m_orderTypeRow.updateValues(new ArrayList(getRuleList()));
        m_orderTypeRow.setValue(m_orderRule);
        if (m_tif == null && rules != null && !Logger2.isEmpty(rules.getTifs())) {
            Object tif = rules.getTifs().get(0);
            if (tif instanceof ExchangeCapability) {
                m_tif = (ExchangeCapability) tif;
            }
        }
        checkVisibility();
    }

    public void updatePresets() {
        OrderPresets presets = getRulesDetails();
        m_presetsState.suppressed(presets == null);
    }

    public PresetsState presetsState() {
        return m_presetsState;
    }

    /** The rows take the order's values; the holder keeps side, account, type and prices. */
    @Override
    public void applyOrder(OrderFields order, List allRows, boolean fromServer, OrderRulesType ordersType) {
        super.applyOrder(order, allRows, fromServer, ordersType);
        if (order == null) {
            return;
        }
        Object side = order.getSide();
        if (side instanceof Character) {
            setSide((Character) side);
        }
        if (order.getAccount() instanceof Account) {
            m_account = (Account) order.getAccount();
        }
        if (order.getSymbolRule() instanceof OrderRule) {
            m_orderRule = (OrderRule) order.getSymbolRule();
        }
        // the names under which both order fields (the live order's and the presets') give them, as the rows read them
        m_quantity = toDouble(order.getLimitValue(), m_quantity);
        m_limitPrice = toDouble(order.getPresetName(), m_limitPrice);
        m_stopPrice = toDouble(order.getPresetPrice(), m_stopPrice);
        m_triggerPrice = toDouble(order.getStopLevel(), m_triggerPrice);
        m_relativeOffset = toDouble(order.getPresetSize(), m_relativeOffset);
        m_destination = order.getExchange();
        if (order.isActive()) {
            for (Object row : allRows) {
                ((OrderFieldBase) row).applyValue(order);
            }
        }
        m_modified = false;
        checkVisibility();
    }

    public static Double toDouble(Object value, Double fallback) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        Double parsed = value != null ? OrderEntryUtils.parseDoubleOrNull(value.toString()) : null;
        return parsed != null ? parsed : fallback;
    }

    public void initFromOrder(OrderFields order) {
        updateFromOrder(order);
        m_modified = false;
    }

    /** Takes side, type, quantity, prices, TIF and account from the live order (applyOrder). */
    public void updateFromOrder(OrderFields order) {
        if (order == null) {
            return;
        }
        setOrder(order);
    }

    /**
     * The order the entry's values make, for the contract (conid@exchange) and, for an existing order, its id
     * (ORDER_ID) and local id. A complete order must pass verify, else InvalidDataException with its message; the
     * OCA validation preview asks for one that may be incomplete. The close flag and the partition stay with the
     * screen that sends the order; a transmitted parent of a one-cancels-another group takes the group's staged orders
     * as its children, with the group's type as their memo (Order.writeTo sends them with it).
     */
    public OrderRequest createOrderRequest(String conidEx, Long orderId, Long localOrderId, Boolean closePosition,
                                           boolean complete, String partitionId, boolean transmit) throws InvalidDataException {
        if (complete) {
            String message = verify(VerificationType.Regular);
            if (StringUtils.isNotEmpty(message)) {
                throw new InvalidDataException(message);
            }
        }
        TimeInForce tif = getTifType();
        OrderTypeToken type = getOrderTypeToken();
        // the limit and stop prices that the type takes; a trailing type's amount and unit
        Order order = new Order(accountCode(), conidEx, side(), m_cashQuantity ? m_cashAmount : m_quantity, null, type.getCode(),
                Order.isAmountType(type) ? m_limitPrice : null, Order.isPriceType(type) ? m_stopPrice : null, null, null, null,
                tif != null ? tif.getCode() : null, null, null, null, null, null, null, null, null, null,
                isTrailingType() ? m_trailingUnit : null,
                isTrailingType() && m_trailingAmount != null ? m_trailingAmount.toString() : null, false, false);
        order.setTicket(getDestination());
        order.setTimestamp(orderId);
        order.version = localOrderId;
        OrderRequest request = new OrderRequest(order);
        OneCancelsAnotherController group = getSectionController();
        List<Order> children = transmit && group != null && !isOcaSecondaryOrder() ? group.getStagedOrderRequests() : null;
        if (children != null && !children.isEmpty()) {
            request.setChildren(children);
            request.setMemo(group.getGroupTypeCode());
        }
        return request;
    }

    public void revertToOrder(OrderFields order) {
        initFromOrder(order);
        resetModifications();
    }

    public void updateFromOrderData(OrderDataParcelable data) {
        if (data == null) {
            return;
        }
        if (StringUtils.isNotEmpty(data.getSide())) {
            setSide(data.getSide().charAt(0));
        }
        if (StringUtils.isNotEmpty(data.getOrderType())) {
            m_orderRule = new OrderRule(data.getOrderType());
        }
        m_quantity = toDouble(data.getQuantity(), m_quantity);
        m_limitPrice = toDouble(data.getLimitPrice(), m_limitPrice);
        m_stopPrice = toDouble(data.getStopPrice(), m_stopPrice);
        m_triggerPrice = toDouble(data.getTriggerPrice(), m_triggerPrice);
        if (StringUtils.isNotEmpty(data.getTif())) {
            m_tif = new ExchangeCapability(data.getTif(), 0);
        }
        m_modified = true;
        refreshRows();
        m_host.checkButtons();
    }

    @Override
    public OrderDataParcelable toParcelable(OrderDataParcelable.ParcelableContext context) {
        OrderTypeToken token = getOrderTypeToken();
        return isVisible()
                ? new OrderDataParcelable()
                        .setAccount(accountCode())
                        .setSide(Character.toString(side()))
                        .setOrderType(OrderTypeToken.isEmptyType(token) ? null : token.getCode())
                        .setLimitPrice(m_limitPrice != null ? m_limitPrice.toString() : null)
                        .setStopPrice(m_stopPrice != null ? m_stopPrice.toString() : null)
                        .setQuantity(m_quantity != null ? m_quantity.toString() : null)
                        .setTif(m_tif != null ? m_tif.getExchange().getCode() : null)
                        .setOutsideRth(Boolean.toString(m_overnight))
                        .setValue("currency", getRecord() != null ? getRecord().currency() : null)
                        .setValue("conid", getRecord() != null ? getRecord().conid() : null)
                : null;
    }

    @Override
    public JSONObject buildRequestJson(OrderRulesType requestType, boolean external) {
        OrderRule rule = getOrderType();
        if (OrderRule.isNullOrDefault(rule)) {
            Logger2.err("Cannot request order rules as the order type is invalid");
            return null;
        }
        TimeInForce tif = getTifType();
        return OrderPresets.buildRulesRequest(getRuleSet(), requestType, external,
                m_cashQuantity ? null : m_quantity, m_cashQuantity ? m_cashAmount : null, null, rule.getToken().getDisplayName(),
                m_limitPrice, m_stopPrice, null, null, null, tif != null ? tif.getCode() : null, m_overnight, null, null, null, null);
    }

    /**
     * Checks side, order type and TIF, then each visible row. With process set, the failing row's
     * message goes to the host.
     */
    @Override
    public boolean validate(boolean process, boolean isTemplate, boolean checkOnly) {
        try {
            validateInput(getOrderType(), m_tif);
        } catch (Exception e) {
            if (process) {
                m_host.setMessageState(e.getMessage());
            }
            return false;
        }
        if (!isTemplate && !isSideValid()) {
            return false;
        }
        for (OrderFieldBase row : this) {
            if (row.isVisible() && !row.isValidValue()) {
                return false;
            }
        }
        return true;
    }

    /** A regular order also needs a quantity, or a cash amount. */
    @Override
    public String verify(VerificationType type) {
        String message = super.verify(type);
        if (message.isEmpty() && type == VerificationType.Regular
                && (m_cashQuantity ? m_cashAmount == null : (m_quantity == null || m_quantity <= 0))) {
            return ERROR_PREFIX + " " + QUANTITY_LABEL;
        }
        return message;
    }

    public boolean isSubmittable() {
        return hasResponse() && isSideValid() && !isSubmitted() && validateDefault();
    }

    public boolean isModified() {
        return m_modified;
    }

    public void clearDirtyFlags() {
        m_modified = false;
        m_attachedModified = false;
        for (OrderFieldBase row : this) {
            row.setChanged(false);
        }
    }

    public void resetModifications() {
        clearDirtyFlags();
        setOrderSilently(getCurrentOrder());
        resetEdits();
    }

    public void onOrderSubmitted() {
        markSubmitted();
        m_previewInfo = null;
        m_previewExpanded = false;
    }

    public boolean isCancelPending() {
        return m_cancelPending;
    }

    public void resetPending() {
        m_pending = false;
    }

    // --- state of the screen

    @Override
    public boolean isEditable() {
        return m_controlsEnabled && !isReadOnlyOrder();
    }

    public void controlsEnabled(boolean enabled) {
        m_controlsEnabled = enabled;
        refreshView();
    }

    public boolean isReadOnlyOrder() {
        return isReadOnlyMode() || isCurrentOrderReadOnly();
    }

    public boolean isRestricted() {
        return isReadOnlyMode();
    }

    public boolean isTradingAllowed() {
        return !isRestricted();
    }

    public boolean isModifyMode() {
        return isExistingOrder();
    }

    public boolean isEventContract() {
        Record record = m_host.getRecord();
        return record != null && record.isEventTrader();
    }

    @Override
    public void refreshView() {
        for (OrderFieldBase row : this) {
            row.setEnabled(isEditable());
        }
    }

    public void updateVisibility() {
        checkVisibility();
    }

    public void clearFocus() {
        View focus = m_view != null ? m_view.findFocus() : null;
        if (focus != null) {
            focus.clearFocus();
        }
    }

    public boolean hasEditorFocus() {
        return m_view != null && m_view.findFocus() != null;
    }

    /** The quantity's editor opened: the quantity is the control being edited. */
    public void onQuantityEditorShown() {
        setControlType(ControlType.QUANTITY);
    }

    /** The quantity's editor closed: the rows that follow the quantity show it. */
    public void onQuantityEditorDismissed() {
        refreshDependentFields();
    }

    /** The rows that depend on a changed value show it again. */
    public void refreshDependentFields() {
        refreshRows();
    }

    /** The row of the order's limit price (the price row); null while the entry has none. */
    public AlgoOrderEntryView limitPriceHolder() {
        for (OrderFieldBase row : this) {
            if (row instanceof AlgoOrderEntryView) {
                return (AlgoOrderEntryView) row;
            }
        }
        return null;
    }

    /** The row of the order's quantity; null while the entry has none. */
    public OrderParamItemQty quantityHolder() {
        for (OrderFieldBase row : this) {
            if (row instanceof OrderParamItemQty) {
                return (OrderParamItemQty) row;
            }
        }
        return null;
    }

    /** The largest quantity the order may take; the rules set no limit. */
    public Double getMaxValue() {
        return Double.MAX_VALUE;
    }

    public boolean isQuantityEditorFocused() {
        return hasEditorFocus() && m_controlType == ControlType.QUANTITY;
    }

    public boolean isHintSuppressed() {
        return isSubmitted() || isReadOnlyOrder();
    }

    public void overnightTrading(boolean enabled) {
        m_overnight = enabled;
        notifyChanged();
    }

    public void switchView(int view) {
        m_displayState = view;
        checkVisibility();
    }

    public boolean advancedMode() {
        return m_advancedMode;
    }

    public void restoreAdvancedMode(boolean advanced) {
        m_advancedMode = advanced;
    }

    public int displayState() {
        return m_displayState;
    }

    public void restoreDisplayState(int state) {
        m_displayState = state;
    }

    public String inputState() {
        return m_inputState;
    }

    public void restoreInputState(String state) {
        m_inputState = state;
    }

    public String warningsState() {
        return m_warningsState;
    }

    public void restoreWarningsState(String state) {
        m_warningsState = state;
    }

    public void restoreExpandedSections() {
        if (getConditionsController() != null) {
            checkVisibility();
        }
    }

    public void onResumed() {
        m_visible = true;
        refreshRows();
    }

    public void onPostResumed() {
        m_host.checkButtons();
    }

    public void onRecordUpdated() {
        refreshAccountData(m_host.getRecordOrSnapshot());
        refreshRows();
    }

    /** A preview with costs came (the preview section's refreshCosts): the buttons follow it. */
    public void recalculateCosts() {
        m_host.checkButtons();
    }

    public void updateFractionsAd() {
        m_host.checkButtons();
    }

    public void updateAskIbot() {
        refreshRows();
    }

    public void processIbalgoParameters() {
        setDropDownMode(isPriceable() ? OrderTypeDropDownMode.IbAlgoModeLimit : OrderTypeDropDownMode.IbAlgoModeMarket);
        checkVisibility();
    }

    public void processIbalgoConfig() {
        checkVisibility();
    }

    // --- preview

    public boolean isPreviewExpanded() {
        return m_previewExpanded;
    }

    /** Opening the preview section asks the host for the preview; closing it drops the last one. */
    public void previewExpanded(boolean expanded) {
        if (m_previewExpanded == expanded) {
            return;
        }
        m_previewExpanded = expanded;
        if (expanded) {
            m_previewPanel.setExpandedAnimated(true);
        } else if (!m_keepPreviewState) {
            m_previewInfo = null;
            m_previewPanel.setExpandedAnimated(false);
            m_host.collapseOrderPreview();
        }
    }

    public void keepPreviewState(boolean keep) {
        m_keepPreviewState = keep;
    }

    public boolean isPreviewed() {
        return m_previewInfo != null && m_previewInfo.isSuccess();
    }

    public boolean isPreviewRequired() {
        Record record = m_host.getRecord();
        return record != null && app.contracts.SecType.isMunicipalBond(record);
    }

    public void onOrderPreviewData(OrderPreviewModel.OrderPreviewInfo info, Object context) {
        m_previewInfo = info;
        m_previewContext = context;
        // the preview comes on the platform's thread; the section shows it on the screen's
        postRunnable(() -> m_previewPanel.setPreviewData(info, m_buyingPower, getRulesResponse()));
        m_host.checkButtons();
    }

    // --- buttons

    public void bindTransmitSlider(TwsSlider slider) {
        bindSlider(slider, ResourceStrings.getString('B' == side() ? R.string.SLIDE_TO_BUY : R.string.SLIDE_TO_SELL));
    }

    public void bindTransmitModifySlider(TwsSlider slider) {
        bindSlider(slider, ResourceStrings.getString(R.string.MODIFY_ORDER));
    }

    public void bindEditModeSlider(TwsSlider slider) {
        bindSlider(slider, ResourceStrings.getString(R.string.MODIFY));
    }

    /** With a preview required and none taken yet, the slider asks for the preview first. */
    public void bindSlider(TwsSlider slider, String title) {
        if (slider == null) {
            return;
        }
        boolean previewFirst = isPreviewRequired() && !isPreviewed();
        slider.setTitle(previewFirst ? ResourceStrings.getString(R.string.PREVIEW_ORDER) : title);
        slider.setProgressText(ResourceStrings.getString(R.string.SUBMITTING));
        slider.setDoneText(ResourceStrings.getString(R.string.SUBMITTING));
        applySliderStyle(slider);
        slider.setEnabled(isEditable() || isExistingOrder());
    }

    public void bindPreviewButton(FloatingActionButton button) {
        if (button != null) {
            button.setActivated(m_previewExpanded);
            button.setContentDescription(ResourceStrings.getString(R.string.PREVIEW));
            button.setEnabled(hasResponse());
        }
    }

    public Activity activity() {
        return m_host.getActivity();
    }

    @Override
    public int getSliderActiveTint() {
        return BaseUIUtil.resolveColor(activity(), R.attr.buy_color);
    }

    @Override
    public int getSliderInactiveTint() {
        return BaseUIUtil.resolveColor(activity(), R.attr.buy_sell_color);
    }

    @Override
    public int getBuyDrawableRes() {
        return R.drawable.btn_impact_order_buy;
    }

    @Override
    public int getSellDrawableRes() {
        return R.drawable.btn_impact_order_sell;
    }

    @Override
    public int getBuyBackgroundColor() {
        return BaseUIUtil.resolveColor(activity(), R.attr.buySideColor);
    }

    @Override
    public int getSellBackgroundColor() {
        return BaseUIUtil.resolveColor(activity(), R.attr.sellSideColor);
    }
}
