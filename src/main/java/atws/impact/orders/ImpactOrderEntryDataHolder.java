/*
 * Holds the state of the order entry form for one contract and drives its editors: the account,
 * order type, TIF, market hours, amount, quantity, limit and stop editors, plus three display-only
 * rows, all built from the host's views. Every editor change arrives through one shared listener
 * in handleFieldChanged, which recomputes crypto amount mode, visibility, hints, the
 * amount/quantity link, editability, TIF and hours lists and the total estimate, then notifies the
 * host. Rules responses and orders come in through applyRulesResponse and applyOrder, which push
 * values into the editors. The editors are read back to build rules requests (buildRequestJson),
 * orders (buildOrderRequestInternal) and saved state (toParcelable). The inherited busy flag
 * serves as amount mode, and for crypto it makes the amount editor drive the order size. The
 * editor bottom sheet reads and sets fields through editorCallback, and the account sheet reports
 * through accountSelectionCallback.
 */
package atws.impact.orders;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.account.AccountSelectionListener;
import atws.shared.account.ExpandableAllocationDisplayMode;
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.CryptoDisplayRule;
import atws.shared.activity.orders.FieldViewsBuilder;
import atws.shared.activity.orders.OrderDataParcelable;
import atws.shared.activity.orders.OrderEntryUtils;
import atws.shared.activity.orders.OrderEntryView2;
import atws.shared.activity.orders.OrderFieldBase;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.OrderPriceRules;
import atws.shared.activity.orders.oe2.MarketHours;
import atws.shared.activity.orders.oe2.Oe2EditorBottomSheetDialog;
import atws.shared.activity.orders.oe2.Oe2EditorType;
import atws.shared.activity.orders.oe2.Oe2OrderType;
import atws.shared.app.DefaultTradeAccountManager;
import activity.orders.editor.ImpactQuantityParam.QuantityStepper;
import atws.shared.ui.component.TwsSlider;
import atws.shared.util.BaseUIUtil;

import activity.orders.editor.FilledValueEditor;
import activity.orders.editor.ImpactAccountParam;
import activity.orders.editor.ImpactAmountParam;
import activity.orders.editor.ImpactLimitPriceParam;
import activity.orders.editor.ImpactLogoParam;
import activity.orders.editor.ImpactMarketHoursParam;
import activity.orders.editor.ImpactOrderStatusParam;
import activity.orders.editor.ImpactOrderType;
import activity.orders.editor.ImpactQuantityParam;
import activity.orders.editor.ImpactQuantityRow;
import activity.orders.editor.OrderEditorBase;
import activity.orders.editor.QuantityEditorBase;
import activity.orders.editor.StopPriceParam;
import activity.orders.editor.TimeInForceParam;

import app.orderedit.OrderEditorCallback;
import app.orderedit.OrderEditorParcel;
import app.orderedit.OrderQuantityModel;

import account.Account;

import control.ConnectionController;
import control.Side;
import control.PriceRule;
import control.PriceValue;
import control.Record;

import logging.Logger;

import app.resources2.ResourceStrings;

import app.contracts.SecType;
import app.contracts.ConidExchange;

import text.StringUtils;

import ui.dialog.DialogSuppressionStore;

import utils.OptionalValue;
import utils.Logger2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.InvalidDataException;

import orders.ExchangeCapability;
import orders.Order;
import orders.OrderFields;
import orders.OrderPresets;
import orders.OrderRule;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderTypeToken;
import orders.TimeInForce;

import org.json.JSONObject;

/**
 * Also serves as the OrderQuantityModel that the quantity-type editors query for multiplier,
 * fraction support, percent price modes and amount visibility. Most of its getters read the
 * current value holder of one editor, so they change as soon as that editor's value changes.
 */
public class ImpactOrderEntryDataHolder extends BaseOrderEntryDataHolder implements OrderQuantityModel {

    /**
     * The order entry screen this holder serves: it supplies the activity, views, record, side and
     * fragment, and receives the refresh, estimate and rules-request calls.
     */
    public final ImpactOrderEditDelegate host;
    public final Logger logger = new Logger("ImpactOrderEntryDataHolder");
    /**
     * These three flags are read from the host once, in the constructor, and later changes on the
     * host are not seen here.
     */
    public final boolean closePosition;
    public final boolean closeSide;
    public final String orderOrigin;
    /**
     * Resolved once, when the class is loaded, and used as the fallback text when an order value
     * can't be formatted.
     */
    public static final String NOT_AVAILABLE_TEXT = ResourceStrings.getString(R.string.N_A);

    /**
     * The pressed colors are the same values as the normal ones, so the slider's active and
     * inactive tints, and the buy and sell backgrounds, look alike.
     */
    public final int textColor;
    public final int textColorPressed;
    public final int accentColor;
    public final int accentColorPressed;
    public final ImpactAccountParam accountField;
    public final ImpactOrderType orderTypeField;
    public final TimeInForceParam tifField;
    public final ImpactMarketHoursParam marketHoursField;
    public final ImpactAmountParam amountField;
    public final ImpactQuantityParam quantityField;
    public final ImpactLimitPriceParam limitPriceField;
    public final StopPriceParam stopPriceField;
    /**
     * Written only by updateHintText, and only when the quote-derived price is valid; once it is
     * true, refreshFromRecord stops recomputing the hint for non-crypto contracts.
     */
    public final AtomicBoolean hasValidPrices = new AtomicBoolean(false);

    /**
     * Kept from applyOrder and returned by getRulesBackedOrder; it is replaced only when a
     * rules-backed fields object is applied and is not cleared by other kinds of order.
     */
    public OrderFields.RulesBackedOrderFields lastRulesBackedOrder;

    /**
     * The estimate text below the size editors, written by updateHintText and updateEditorText and
     * read by the sheet through getCurrentMessage; volatile makes the last write visible to a
     * reader on another thread.
     */
    public volatile String currentMessage;

    /**
     * This one listener is given to all eight editable fields. While it is switched off, changes
     * are only logged and never reach handleFieldChanged.
     */
    public final OrderFieldBase.SwitchableListener managedOrderChangeCallback = new OrderFieldBase.SwitchableListener() {
        @Override
        public void onChange(Object editor, Object value) {
            if (!isEnabledFlag()) {
                Logger2.log("ImpactOrderEntryDataHolder.ManagedOrderChangeCallback ignored " + editor + "|value" + value, true);
                return;
            }
            handleFieldChanged(editor, value);
        }
    };

    /**
     * Builds every editor against its holder view inside the host layout and registers it, then
     * creates the sheet callback and reconnects any sheets that are already attached to the
     * fragment manager.
     */
    public ImpactOrderEntryDataHolder(final ImpactOrderEditDelegate host) {
        super(host);
        this.host = host;
        final Activity activity = host.getActivity();
        closePosition = host.isClosePosition();
        closeSide = host.isCloseSide();
        orderOrigin = host.orderOrigin();

        textColor = ContextCompat.getColor(host.getActivity(), R.color.impact_button_secondary_text_color_selector);
        textColorPressed = textColor;
        accentColor = BaseUIUtil.resolveColor(host.getActivity(), R.attr.impact_accent);
        accentColorPressed = accentColor;
        // The account row shows its selected value in the label view instead of a separate value
        // view.
        accountField = new ImpactAccountParam(this, new FieldViewsBuilder()
                .setView(host.getActivity().findViewById(R.id.account_label_container))
                .setActivity(activity)
                .setCallbacks(managedOrderChangeCallback)
                .setPrimaryViewId(R.id.SpinnerAccount)
                .setLabelViewId(R.id.accountTextPrimary)
                .setLabelAsValue(true));
        orderTypeField = new ImpactOrderType(this, new FieldViewsBuilder()
                .setView(host.findViewById(R.id.orderTypeHolder))
                .setActivity(host.getActivity())
                .setCallbacks(managedOrderChangeCallback)
                .setPrimaryViewId(R.id.SpinnerOType)
                .setTertiaryViewId(R.id.TextViewOTypeValue)
                .setLabelViewId(R.id.SpinnerOrdTypeLabel));
        tifField = new TimeInForceParam(this, new FieldViewsBuilder()
                .setView(host.findViewById(R.id.LinearLayoutTIFHolder))
                .setActivity(host.getActivity())
                .setCallbacks(managedOrderChangeCallback)
                .setPrimaryViewId(R.id.SpinnerTIF)
                .setTertiaryViewId(R.id.TextViewTIFValue)
                .setLabelViewId(R.id.SpinnerTifLabel));

        marketHoursField = new ImpactMarketHoursParam(this, new FieldViewsBuilder()
                .setView(host.findViewById(R.id.LinearLayoutMarketHoursHolder))
                .setActivity(host.getActivity())
                .setCallbacks(managedOrderChangeCallback)
                .setPrimaryViewId(R.id.SpinnerMarketHours)
                .setTertiaryViewId(R.id.TextViewMarketHoursValue)
                .setLabelViewId(R.id.SpinnerMarketHoursLabel));

        // Amount, quantity, limit and stop rows also get plus and minus buttons through the
        // quaternary and quinary view ids, unlike the spinner-style rows above.
        amountField = new ImpactAmountParam(this, new FieldViewsBuilder()
                .setView(host.findViewById(R.id.LinearLayoutAmountHolder))
                .setActivity(host.getActivity())
                .setCallbacks(managedOrderChangeCallback)
                .setPrimaryViewId(R.id.AmountEditor)
                .setTertiaryViewId(R.id.TextViewAmountValue)
                .setQuaternaryViewId(R.id.AmountPlus)
                .setQuinaryViewId(R.id.AmountMinus));

        quantityField = new ImpactQuantityParam(this, new FieldViewsBuilder()
                .setView(host.findViewById(R.id.LinearLayoutQTYHolder))
                .setActivity(host.getActivity())
                .setCallbacks(managedOrderChangeCallback)
                .setPrimaryViewId(R.id.QtyEditor)
                .setTertiaryViewId(R.id.TextViewQTYValue)
                .setQuaternaryViewId(R.id.QtyPlus)
                .setQuinaryViewId(R.id.QtyMinus));

        limitPriceField = new ImpactLimitPriceParam(this, new FieldViewsBuilder()
                .setView(host.findViewById(R.id.LinearLayoutLimitHolder))
                .setActivity(host.getActivity())
                .setCallbacks(managedOrderChangeCallback)
                .setPrimaryViewId(R.id.LmtPriceEditor)
                .setTertiaryViewId(R.id.TextViewLimitValue)
                .setQuaternaryViewId(R.id.LmtPricePlus)
                .setQuinaryViewId(R.id.LmtPriceMinus));

        stopPriceField = new StopPriceParam(this, new FieldViewsBuilder()
                .setView(host.findViewById(R.id.LinearLayoutStopHolder))
                .setActivity(host.getActivity())
                .setCallbacks(managedOrderChangeCallback)
                .setPrimaryViewId(R.id.StopPriceEditor)
                .setTertiaryViewId(R.id.TextViewStopValue)
                .setQuaternaryViewId(R.id.StopPricePlus)
                .setQuinaryViewId(R.id.StopPriceMinus));

        // The order of these add calls is the iteration order used by validate and
        // onCompleted.
        add(accountField);
        add(orderTypeField);
        add(tifField);
        add(marketHoursField);
        add(amountField);
        add(quantityField);
        add(limitPriceField);
        add(stopPriceField);

        // These display-only fields are iterated too, and onCompleted casts every field to
        // OrderEditorBase, so each added field must be an editor.
        add(new ImpactLogoParam(this, new FieldViewsBuilder()
                .setView(host.findViewById(R.id.order_status_details_holder))
                .setActivity(activity)));
        add(new FilledValueEditor(this, new FieldViewsBuilder()
                .setView(host.findViewById(R.id.order_filled_holder))
                .setActivity(activity)));
        add(new ImpactOrderStatusParam(this, new FieldViewsBuilder()
                .setView(host.findViewById(R.id.order_status_holder))
                .setActivity(activity)));

        // Assigned only after every field exists, because the callback's methods read those
        // fields; the field itself is declared further down.
        editorCallback = createEditorCallback();

        // The sheets live in the support fragment manager, so a plain Activity gets no sheet
        // handling at all.
        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            FragmentManager fm = fragmentActivity.getSupportFragmentManager();
            Fragment fragmentByTag = fm.findFragmentByTag("OrderEntryEditorBottomSheetDialog");
            // An editor sheet that is already attached never receives this holder's
            // editorCallback, because showOrderParameterEditorDialogIfNotShown attaches the
            // callback only to a sheet it creates. For that reason any sheet found here is
            // dismissed.
            if (fragmentByTag instanceof Oe2EditorBottomSheetDialog) {
                ((Oe2EditorBottomSheetDialog) fragmentByTag).dismiss();
            }

            // Points an attached account sheet at this holder's accountSelectionCallback, so a
            // selection made there updates this account field.
            Oe2AccountBottomSheetDialogFragment.Companion.updateListener(fm, accountSelectionCallback);
        }
    }

    public final OrderEditorCallback editorCallback;

    /**
     * Builds the bridge that the editor bottom sheet uses. Each method forwards to a field or to
     * the holder when it is called, so the sheet always sees current values, and setters go
     * through the fields' updateIfChanged.
     */
    public final OrderEditorCallback createEditorCallback() {
        return new OrderEditorCallback() {
            // The editor whose row is selected in the sheet; null until selectEditor first runs,
            // and read by clearCurrentFocus.
            public OrderEditorBase currentEditor;

            @Override
            public OrderRulesResponse getOrderRulesResponse() {
                return ImpactOrderEntryDataHolder.this.getRulesResponse();
            }

            @Override
            public Record record() {
                return ImpactOrderEntryDataHolder.this.getOrderEntryHost().getRecord();
            }

            @Override
            public SecType getSecType() {
                // The sheet's security type is whatever getAccountData returns; the same value
                // feeds the SecType.isCrypto checks in the holder.
                return ImpactOrderEntryDataHolder.this.getAccountData();
            }

            @Override
            public boolean isEditMode() {
                return host.isEditMode();
            }

            @Override
            public boolean isQuantityEditable() {
                return quantityField.isQtyEditable();
            }

            @Override
            public String getContractDescription() {
                return host.getContractDescription();
            }

            @Override
            public boolean isAmountMode() {
                // Amount mode is the holder's busy flag, which applyQuantityUpdate sets through
                // setBusy.
                return ImpactOrderEntryDataHolder.this.isBusy();
            }

            @Override
            public String getQuantityHint() {
                // Uses the quantity field's own hint text when there is one (setAmountText writes
                // it); an empty or null hint falls back to the record's default quantity hint.
                String amountText = quantityField.getHintText();
                return StringUtils.isNotEmpty(amountText) ? amountText : record().getDefaultQuantityHint();
            }

            @Override
            public Side getSide() {
                return Side.fromCode(ImpactOrderEntryDataHolder.this.side());
            }

            @Override
            public String getCurrentMessage() {
                return currentMessage;
            }

            @Override
            public List getTifItems() {
                return tifField.getAllowedItems();
            }

            @Override
            public boolean isDecimalInputAllowed() {
                return quantityField.isDecimalInputAllowed();
            }

            @Override
            public List getMarketHoursItems() {
                return marketHoursField.getAllowedItems();
            }

            @Override
            public void onAmountModeChanged(boolean amountMode) {
                // Switching modes from the sheet goes through the same path as toggleAmountMode,
                // minus the sheet refresh.
                applyQuantityUpdate(amountMode);
            }

            @Override
            public QuantityStepper getQuantityStepper() {
                // The cast requires the quantity field's stepper to be a QuantityStepper.
                return (QuantityStepper) quantityField.getStepper();
            }

            @Override
            public List getAvailableEditors() {
                // Lists the editors the sheet may step through, in this fixed order. Price editors
                // only need to be locked; the others must be locked and not editable. For example,
                // a locked but editable order type is left out.
                List<Oe2EditorType> editors = new ArrayList<>();

                if (stopPriceField.isLocked()) {
                    editors.add(Oe2EditorType.STOP_PRICE);
                }
                if (limitPriceField.isLocked()) {
                    editors.add(Oe2EditorType.LIMIT_PRICE);
                }
                if (orderTypeField.isLocked() && !orderTypeField.isEditable()) {
                    editors.add(Oe2EditorType.ORDER_TYPE);
                }
                if (tifField.isLocked() && !tifField.isEditable()) {
                    editors.add(Oe2EditorType.TIF);
                }
                if (marketHoursField.isLocked() && !marketHoursField.isEditable()) {
                    editors.add(Oe2EditorType.MARKET_HOURS);
                }
                if (amountField.isLocked() && !amountField.isEditable()) {
                    editors.add(Oe2EditorType.AMOUNT);
                }
                if (quantityField.isLocked() && !quantityField.isEditable()) {
                    editors.add(Oe2EditorType.QUANTITY);
                }

                return editors;
            }

            @Override
            public List getOrderTypeItems() {
                return orderTypeField.getAllowedItems();
            }

            @Override
            public void setOrderRule(OrderRule rule) {
                orderTypeField.updateIfChanged(new OrderParamValueHolder(rule));
            }

            @Override
            public void setTif(ExchangeCapability tif) {
                tifField.updateIfChanged(new OrderParamValueHolder(tif));
            }

            @Override
            public String getWarningText() {
                return quantityField.getWarningText();
            }

            @Override
            public void setMarketHours(MarketHours marketHours) {
                marketHoursField.updateIfChanged(new OrderParamValueHolder(marketHours));
            }

            @Override
            public void onTransmit() {
                // Focus and row selection are cleared before the transmit starts. The cast
                // requires the host fragment to be an ImpactOrderEditFragment.
                clearCurrentFocus();
                ((ImpactOrderEditFragment) host.getFragment()).transmitOrder();
            }

            // Does something only when an editor has been selected, its presenter exists and the
            // presenter has a focus view; in that case it clears the focus, deselects the row and
            // sends an accessibility event from that view.
            public final void clearCurrentFocus() {
                View currentView = null;
                ImpactQuantityRow presenter = null;
                if (currentEditor != null) {
                    presenter = currentEditor.getPresenter();
                }
                if (presenter != null) {
                    currentView = presenter.getFocusView();
                }
                if (currentView != null) {
                    currentView.clearFocus();
                    presenter.setRowSelected(false);
                    currentView.sendAccessibilityEvent(8);
                }
            }

            @Override
            public void onDismiss() {
                clearCurrentFocus();
            }

            @Override
            public EditText getQuantityEditText() {
                // Each of these four getters requires the editor's presenter to exist and its edit
                // view to be an EditText.
                return (EditText) quantityField.getPresenter().getEditView();
            }

            @Override
            public EditText getLimitPriceEditText() {
                return (EditText) limitPriceField.getPresenter().getEditView();
            }

            @Override
            public EditText getStopPriceEditText() {
                return (EditText) stopPriceField.getPresenter().getEditView();
            }

            @Override
            public EditText getAmountEditText() {
                return (EditText) amountField.getPresenter().getEditView();
            }

            @Override
            public MarketHours getSelectedMarketHours() {
                OrderParamValueHolder orderParamValueHolder = (OrderParamValueHolder) marketHoursField.getCurrentValue();
                // Returns null when the hours holder isn't a valid hours value, so the sheet shows
                // nothing selected.
                return marketHoursField.isHoursValid(orderParamValueHolder) ? (MarketHours) orderParamValueHolder.getValue() : null;
            }

            @Override
            public double getLimitPrice() {
                // resolveValue turns the price holder into a number using the record, side and
                // rules, so the sheet gets the same price that the row resolves.
                return QuantityEditorBase.resolveValue((OrderParamValueHolder) limitPriceField.getCurrentValue(), host.getRecord(),
                        ImpactOrderEntryDataHolder.this.side(), ImpactOrderEntryDataHolder.this.getRulesResponse());
            }

            @Override
            public OrderRule getSelectedOrderRule() {
                OrderParamValueHolder value = (OrderParamValueHolder) orderTypeField.getCurrentValue();
                // Returns null unless isImpactHolder accepts the holder, so the sheet never
                // receives a non-rule value.
                return orderTypeField.isImpactHolder(value) ? (OrderRule) value.getValue() : null;
            }

            @Override
            public ExchangeCapability getSelectedTif() {
                OrderParamValueHolder value = (OrderParamValueHolder) tifField.getCurrentValue();
                return tifField.isTifValid(value) ? (ExchangeCapability) value.getValue() : null;
            }

            @Override
            public double getStopPrice() {
                return QuantityEditorBase.resolveValue((OrderParamValueHolder) stopPriceField.getCurrentValue(), host.getRecord(),
                        ImpactOrderEntryDataHolder.this.side(), ImpactOrderEntryDataHolder.this.getRulesResponse());
            }

            // Maps the sheet's editor type to a field (any other type throws). It then moves the
            // row selection from the previous editor to the new one and requests focus on the new
            // editor's focus view.
            @Override
            public void selectEditor(Oe2EditorType type) {
                ImpactQuantityRow presenter;
                View currentView;

                OrderEditorBase editor;
                switch (type) {
                    case ACCOUNT:
                        editor = accountField;
                        break;
                    case ORDER_TYPE:
                        editor = orderTypeField;
                        break;
                    case LIMIT_PRICE:
                        editor = limitPriceField;
                        break;
                    case STOP_PRICE:
                        editor = stopPriceField;
                        break;
                    case AMOUNT:
                        editor = amountField;
                        break;
                    case QUANTITY:
                        editor = quantityField;
                        break;
                    case TIF:
                        editor = tifField;
                        break;
                    case MARKET_HOURS:
                        editor = marketHoursField;
                        break;
                    default:
                        throw new IllegalArgumentException("Not supported Editor type.");
                }

                // The previous row is deselected first, so at most one row stays highlighted after
                // a switch.
                if (currentEditor != null && currentEditor.getPresenter() != null) {
                    currentEditor.getPresenter().setRowSelected(false);
                }

                currentEditor = editor;

                presenter = editor.getPresenter();
                currentView = null;
                if (presenter != null) {
                    currentView = presenter.getFocusView();
                }
                if (currentView != null) {
                    currentView.requestFocus();
                }
                if (presenter != null) {
                    presenter.setRowSelected(true);
                }
            }

            @Override
            public double getQuantityValue() {
                OrderParamValueHolder orderParamValueHolder = (OrderParamValueHolder) quantityField.getCurrentValue();
                return orderParamValueHolder != null ?
                        Logger2.toDouble((Double) orderParamValueHolder.getValue(), 0.0d) : 0.0d;
            }
        };
    }

    /**
     * Receives the account sheet's result. The field always takes the selected value, but the host
     * is told about the account only when it is non-null and not empty.
     */
    public final AccountSelectionListener accountSelectionCallback = new AccountSelectionListener() {
        @Override
        public void onCancel() {
        }

        @Override
        public void onAccountSelected(Account account) {
            accountField.setValue(new OrderParamValueHolder(account));
            if (account != null && !Account.isEmpty(account)) {
                host.setAccount(account);
            }
        }

        @Override
        public List getAccounts() {
            // The sheet's list comes from the account display names in the current rules response.
            return OrderEntryUtils.getAccountDisplayNames(ImpactOrderEntryDataHolder.this.getRulesResponse());
        }
    };

    /**
     * Every editor except account follows isEditBlocked, and market hours is also frozen in edit
     * mode. For example, when editing an existing order that isn't blocked, every row but market
     * hours stays editable.
     */
    @Override
    public void refreshView() {
        boolean blocked = isEditBlocked();
        quantityField.setEditable(!blocked);
        amountField.setEditable(!blocked);
        tifField.setEditable(!blocked);
        marketHoursField.setEditable(!(blocked || isEditMode()));
        orderTypeField.setEditable(!blocked);
        limitPriceField.setEditable(!blocked);
        stopPriceField.setEditable(!blocked);
    }

    /**
     * On top of the base locking, the account row is made non-editable; refreshView never turns it
     * back on.
     */
    @Override
    public void lockControls() {
        super.lockControls();
        accountField.setEditable(false);
    }

    /**
     * The single reaction to any editor change. The order matters: the order type settles amount
     * mode and visibility first, then hints and links are recomputed, then the host is refreshed,
     * and the quantity notification comes last.
     */
    public final void handleFieldChanged(Object field, Object value) {
        boolean orderTypeChanged = (field == orderTypeField);
        boolean quantityChanged = (field == quantityField);
        boolean limitChanged = (field == limitPriceField);

        if (orderTypeChanged) {
            applyCryptoDisplayRule();
            checkVisibility();
            decorateOrderType();
            refreshEditorModes();
            tifField.applyDefaultTif();
            // validate(true, true, true) is false when no visible field is left besides order
            // type, quantity/amount and market hours. In that case a posted task asks for new
            // rules, which requestOrderTypeChangeRules sends only while a locked price field lacks
            // a valid value.
            if (hasResponse() && !validate(true, true, true)) {
                postRunnable(this::requestOrderTypeChangeRules);
            }
        }

        if (field == marketHoursField && value instanceof OrderParamValueHolder) {
            OrderParamValueHolder paramValueHolder = (OrderParamValueHolder) value;
            // The XOR fires only when the chosen hours disagree with the host's overnight state.
            // For example, if the host is not overnight and OVERNIGHT is picked, extHours is true,
            // so the holder either shows the confirmation dialog carrying the target state or
            // switches directly.
            boolean extHours = paramValueHolder.getValue() == MarketHours.OVERNIGHT;
            if (isOvernight() ^ extHours) {
                // 200 is the id of the overnight trading confirmation dialog
                if (validate(false, false, true) && !DialogSuppressionStore.isSuppressed(200)) {
                    final Bundle bundle = new Bundle();
                    bundle.putBoolean("atws.act.order.overnight_trading_enable_or_disable", extHours);
                    getOrderEntryHost().getActivity().showDialog(200, bundle);
                } else {
                    getOrderEntryHost().switchOvernightTrading(extHours);
                }
            }
        }

        // The hint estimate depends on the order type, the quantity and the limit price, so it is
        // recomputed only for these.
        if (orderTypeChanged || quantityChanged || limitChanged) {
            updateHintText();
        }

        // An amount change also relinks the quantity, although it doesn't refresh the hint.
        if (orderTypeChanged || quantityChanged || field == amountField || limitChanged) {
            syncFieldAfterChange(field);
        }

        // These refreshes run for every change, including account, TIF and stop edits.
        refreshView();
        host.checkButtons();
        host.requestClarification();

        tifField.reloadTifs();
        marketHoursField.refreshHours();

        resetAllRows();
        // The total estimate is refreshed for order type, quantity, limit and stop changes, but
        // not for an amount change.
        if (orderTypeChanged || quantityChanged || limitChanged || stopPriceField == field) {
            host.refreshTotalEstimate();
        }

        if (quantityChanged) {
            notifyQuantityChanged();
        }
    }

    /**
     * Crypto only. The last user-edited editor (control type) sets the direction: AMOUNT makes the
     * amount drive the quantity, and QUANTITY the reverse. With no control type, or NOT_MODIFIED,
     * amount mode decides. force is passed on so a focused result editor can still be overwritten.
     */
    public final void updateAmountQuantityLink(boolean force) {
        if (SecType.isCrypto(getAccountData())) {
            BaseOrderEntryDataHolder.ControlType type = getControlType();
            if (type != null && type != BaseOrderEntryDataHolder.ControlType.NOT_MODIFIED) {
                switch (type) {
                    case AMOUNT:
                        linkAmountAndQuantity(amountField, quantityField, true, force);
                        break;
                    case QUANTITY:
                        linkAmountAndQuantity(quantityField, amountField, false, force);
                        break;
                    default:
                        break;
                }
            } else if (isBusy()) {
                linkAmountAndQuantity(amountField, quantityField, true, force);
            } else {
                linkAmountAndQuantity(quantityField, amountField, false, force);
            }
        }
    }

    /**
     * Reacts to new market data: crypto relinks amount and quantity, and other contracts recompute
     * the hint only until a valid price pair has been seen. The sheet is always refreshed, and the
     * cast requires a FragmentActivity.
     */
    public void refreshFromRecord() {
        if (SecType.isCrypto(getAccountData())) {
            refreshOrderRules();
        } else if (!hasValidPrices.get()) {
            updateHintText();
        }
        Oe2EditorBottomSheetDialog.updateFromRecord((FragmentActivity) host.getActivity());
    }

    /**
     * Builds a rules request only while the order type passes isImpactHolder; otherwise it logs
     * and returns null. The size goes into one of two slots: with busy true and quantity 250,
     * unitQuantity is null and amount is 250.
     */
    @Override
    public JSONObject buildRequestJson(OrderRulesType orderRulesType, boolean isReOrder) {
        OrderRule orderTypeRule = getOrderType();

        if (orderTypeField.isImpactHolder(new OrderParamValueHolder(orderTypeRule))) {

            Object quantity = getEditorValue(quantityField);
            boolean isBusy = isBusy();

            Object unitQuantity = !isBusy ? quantity : null;
            Object amount = isBusy ? quantity : null;

            String tifValue = null;
            // The TIF code is sent only when the TIF field holds a valid value, otherwise null.
            if (tifField.isValidValue()) {
                OrderParamValueHolder tifParam = (OrderParamValueHolder) tifField.getCurrentValue();
                TimeInForce tifCurrVal = ((ExchangeCapability) tifParam.getValue()).getExchange();
                tifValue = tifCurrVal.getCode();
            }
            // Extended hours count only while the market hours row is locked, matching the
            // outsideRTH rule in buildOrderRequestInternal.
            boolean extendedHoursSelected = marketHoursField.isLocked() && marketHoursField.isExtendedHours();

            return OrderPresets.buildRulesRequest(getRuleSet(), orderRulesType, isReOrder,
                    unitQuantity, amount, null, orderTypeRule.getToken().getDisplayName(),
                    getEditorValue(limitPriceField), getEditorValue(stopPriceField), null, null, null,
                    tifValue, extendedHoursSelected, null, null, null, null);
        }

        Logger2.err("Cannot request order rules as the order type is invalid");
        return null;
    }

    /**
     * Relinks without force, so a result editor that the user is typing in keeps its text.
     */
    public void refreshOrderRules() {
        updateAmountQuantityLink(false);
    }

    @Override
    public int getSliderActiveTint() {
        return textColorPressed;
    }

    /**
     * Crypto only. An edit of quantity or amount records that editor's control type and makes it
     * the source of the link. Any other field relinks in the current direction, and an order type
     * change also shows both size rows.
     */
    public void syncFieldAfterChange(Object changedField) {
        if (SecType.isCrypto(getAccountData())) {
            if (changedField == quantityField) {
                setControlType(((ImpactQuantityParam) changedField).getControlType());
                linkAmountAndQuantity(quantityField, amountField, false, false);
            } else if (changedField == amountField) {
                setControlType(((ImpactQuantityParam) changedField).getControlType());
                linkAmountAndQuantity(amountField, quantityField, true, false);
            } else {
                refreshOrderRules();
                if (changedField == orderTypeField) {
                    quantityField.setVisible(true);
                    amountField.setVisible(true);
                }
            }
        }
    }

    @Override
    public int getSliderInactiveTint() {
        return textColor;
    }

    @Override
    public int getBuyDrawableRes() {
        return R.drawable.impact_order_entry_slider_gradient;
    }

    /**
     * Computes the order value estimate only for an unsubmitted order, a security type in the
     * secondary set and a priced order type; in every other case currentMessage becomes null. For
     * crypto the host label is left alone, because updateEditorText owns it there.
     */
    public void updateHintText() {
        OrderRule orderRule = getOrderType();
        String calculatedValueMessage = null;
        if (!isSubmitted()
                && SecType.isInSecondarySet(getAccountData())
                && OrderTypeToken.isPriced(orderRule != null ? orderRule.getToken() : null)) {

            Double pricePerShare = OrderPriceRules.getLimitFromQuote(host.getRecordOrSnapshot(), getRulesResponse());
            if (!Logger2.isInvalid(pricePerShare)) {
                // buildOrderRequestQuietly returns null on any failure, and that null is passed on
                // as the order.
                Double finalOrderValue = OrderPriceRules.getLimitForOrder(getRecordOrSnapshot(), buildOrderRequestQuietly(host.getRecord().getSymbol()), getRulesResponse());
                calculatedValueMessage = OrderEntryUtils.formatQuantity(getRulesResponse(), finalOrderValue,
                        NOT_AVAILABLE_TEXT, isBusy(), isOrderEditable(), getEffectiveQuantity(), false, true);
                // Reached only with a valid quote price, so the flag ends up false only when the
                // order value is invalid.
                hasValidPrices.set(!Logger2.isInvalid(pricePerShare)
                        && !Logger2.isInvalid(finalOrderValue));
            }
        }

        currentMessage = calculatedValueMessage;
        if (!SecType.isCrypto(getAccountData())) {
            host.refreshEstimateLabel(calculatedValueMessage);
        }
    }

    @Override
    public int getSellDrawableRes() {
        return R.drawable.impact_order_entry_slider_gradient;
    }

    /**
     * Any failure while reading or mapping the order type is logged, so change handling goes on
     * without the decoration.
     */
    public final void decorateOrderType() {
        try {
            OrderParamValueHolder current = (OrderParamValueHolder) orderTypeField.getCurrentValue();
            OrderRule orderRule = orderTypeField.isImpactHolder(current) ? (OrderRule) current.getValue() : null;
            host.refreshOrderTypeDecoration(orderRule != null ? Oe2OrderType.Companion.fromOrderRule(orderRule) : null);
        } catch (Exception e) {
            logger.err("failed to decorate order type change", e);
        }
    }

    @Override
    public int getBuyBackgroundColor() {
        return accentColorPressed;
    }

    /**
     * Pushes OVERNIGHT or REGULAR into the market hours row, selected by the flag.
     */
    public void setOvernight(boolean blueOcean) {
        MarketHours marketHours = blueOcean ? MarketHours.OVERNIGHT : MarketHours.REGULAR;
        marketHoursField.pushValue(new OrderParamValueHolder(marketHours));
    }

    @Override
    public int getSellBackgroundColor() {
        return accentColor;
    }

    /**
     * True when a locked limit or stop row lacks a valid value; requestOrderTypeChangeRules asks
     * for rules only in that case.
     */
    public final boolean hasUnsetPriceField() {
        return (limitPriceField.isLocked() && !limitPriceField.isValidValue()) || (stopPriceField.isLocked() && !stopPriceField.isValidValue());
    }

    /**
     * Snapshots the form for transmit or for saved state, and gives null while the holder isn't
     * visible. Order-specific values come from the current order only while it is active;
     * otherwise basis and comment are "" and the rest are null.
     */
    @Override
    public OrderDataParcelable toParcelable(OrderDataParcelable.ParcelableContext pContext) {
        OrderFields currOrder = getCurrentOrder();
        boolean isOrderActive = currOrder != null && currOrder.isActive();

        OrderParamValueHolder accountParam = (OrderParamValueHolder) accountField.getCurrentValue();
        Account currAccount = accountParam != null ? (Account) accountParam.getValue() : null;

        OrderParamValueHolder orderTypeParam = (OrderParamValueHolder) orderTypeField.getCurrentValue();
        OrderRule currOrderRule = orderTypeParam != null ? (OrderRule) orderTypeParam.getValue() : null;

        OrderParamValueHolder tifParam = (OrderParamValueHolder) tifField.getCurrentValue();
        ExchangeCapability currTif = tifParam != null ? (ExchangeCapability) tifParam.getValue() : null;

        OrderPresets rulesDetails = getRulesDetails();
        Boolean pmAlgo = rulesDetails != null ? rulesDetails.getPmAlgo() : null;

        String contentType = null;
        String orderSizeTextWithCurrency = null;
        boolean isOvernight = false;

        // TRANSMIT takes the active editor's text and needs locked hours for overnight. SAVE_STATE
        // takes the control-type editor and reads extended hours regardless. Any other context
        // leaves the size text null and overnight false.
        switch (pContext) {
            case TRANSMIT:
                orderSizeTextWithCurrency = getActiveEditor().getDisplayText();
                isOvernight = marketHoursField.isLocked() && marketHoursField.isExtendedHours();
                break;
            case SAVE_STATE:
                orderSizeTextWithCurrency = getEditorForSaveState().getDisplayText();
                isOvernight = marketHoursField.isExtendedHours();
                break;
        }
        boolean isBusy = isBusy();

        return isVisible() ?
                new OrderDataParcelable()
                        .setAccount(currAccount != null ? currAccount.getAccountId() : null)
                        .setSide(Character.toString(side()))
                        .setLimitPrice(hasLimitPrice() ? limitPriceField.getDisplayText() : null)
                        .setStopPrice(hasStopPrice() ? stopPriceField.getDisplayText() : null)
                        .setOrderType(OrderRule.isNullOrDefault(currOrderRule) ? null : currOrderRule.getToken().getCode())
                        .setOutsideRth(Boolean.toString(isOvernight))
                        .setOrderSizeText(orderSizeTextWithCurrency)
                        .setBracketId(isOrderActive ? currOrder.getBracketId() : null)
                        .setQuantity(isOrderActive ? currOrder.getQuantity() : null)
                        .setTif(currTif != null ? currTif.getExchange().getCode() : null)
                        .setBasis(isOrderActive ? currOrder.getBasis() : "")
                        .setComment(isOrderActive ? currOrder.getComment() : "")
                        .setSettlementFlag(isOrderActive ? currOrder.getSettlementFlag() : null)
                        .setOrderId(isOrderActive ? currOrder.orderId() : null)
                        .setRetryCount(isOrderActive ? currOrder.getRetryCount() : null)
                        .setAmountMode(isBusy)
                        .setConfirmed(isOrderActive && currOrder.isConfirmed())
                        .setPmAlgo(pmAlgo != null ? pmAlgo.toString() : contentType)
                        .setUrgent(isOrderActive && currOrder.isUrgent())
                : null;
    }

    /**
     * Null when the TIF field has no valid value.
     */
    @Override
    public TimeInForce getTifType() {
        Object tifValue = getEditorValue(tifField);
        return tifValue != null ? ((ExchangeCapability) tifValue).getExchange() :
                null;
    }

    /**
     * Puts an order's quantity (null leaves the field as it is) into the quantity field, then links
     * amount and quantity again, force as in updateAmountQuantityLink.
     */
    public void setQuantity(Number quantity, boolean force) {
        if (quantity != null) {
            quantityField.updateIfChanged(new OrderParamValueHolder(quantity.doubleValue()));
            updateAmountQuantityLink(force);
        }
    }

    /**
     * Writes into the active editor, so in crypto amount mode the value lands in the amount field,
     * not the quantity.
     */
    public void updateUnitQuantity(double quantity) {
        ImpactQuantityParam editor = getActiveEditor();
        OrderParamValueHolder sourceValue = new OrderParamValueHolder(quantity);
        editor.updateIfChanged(sourceValue);
    }

    /**
     * Read-only mode titles the slider with the preview text; otherwise the host's side picks buy
     * ('B') or sell. The progress and done texts share one label.
     */
    public void updateSliderLabel(TwsSlider slider) {
        boolean isBuy = 'B' == getOrderEntryHost().side();
        boolean readOnlyMode = isReadOnlyMode();
        String title = ResourceStrings.getString(readOnlyMode ? R.string.PREVIEW_ORDER :
                (isBuy ? R.string.SLIDE_TO_BUY : R.string.SLIDE_TO_SELL));

        slider.setTitle(title);

        int labelStringId = readOnlyMode ? R.string.PREVIEW_ORDER : R.string.SUBMITTING;
        slider.setProgressText(ResourceStrings.getString(labelStringId));
        slider.setDoneText(ResourceStrings.getString(labelStringId));
        applySliderStyle(slider);
    }

    /**
     * Walks the fields in registration order and returns true as soon as one visible field isn't
     * excluded by a flag. Each flag excludes a group: order type, quantity with amount, or market
     * hours. With all flags set and only those groups visible, the result is false.
     */
    @Override
    public boolean validate(boolean firstCheck, boolean secondCheck, boolean thirdCheck) {
        for (OrderFieldBase field : (Iterable<OrderFieldBase>) this) {
            if (field.isVisible() && !(firstCheck && field == orderTypeField)
                    && !(secondCheck && (field == quantityField || field == amountField))
                    && !(thirdCheck && field == marketHoursField)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void applyOrder(OrderFields orderFields,
                           final List fields,
                           boolean force,
                           OrderRulesType where) {
        // The base applies first; the rules-backed order is then kept even when it turns out to be
        // null-checked below.
        super.applyOrder(orderFields, fields, force, where);

        if (orderFields instanceof OrderFields.RulesBackedOrderFields)
            lastRulesBackedOrder = (OrderFields.RulesBackedOrderFields) orderFields;

        if (orderFields == null) {
            return;
        }

        // Editor watchers are disabled during the value pass and re-enabled after it, so the
        // programmatic values don't reach the watchers. Each element of fields must be an
        // OrderEditorBase.
        for (Object f : fields) {
            OrderEditorBase field = (OrderEditorBase) f;
            ImpactQuantityRow row = field.getPresenter();
            if (row != null) {
                row.disableEditorWatcher();
            }
        }
        boolean confirmed = isSubmitted();
        for (Object f : fields) {
            OrderFieldBase field = (OrderFieldBase) f;
            // A value is applied only for an active order, and then when the order is confirmed,
            // or the field is hidden for this rules type, or the field is allowed for it. For
            // example, an unconfirmed order keeps the user's value in a field that is visible but
            // not allowed.
            if (orderFields.isActive() && (confirmed || !field.isVisibleFor(where) || field.isAllowed(where))) {
                field.applyValue(orderFields);
            }
        }
        for (Object f : fields) {
            OrderEditorBase field = (OrderEditorBase) f;
            ImpactQuantityRow row = field.getPresenter();
            if (row != null) {
                row.enableEditorWatcher();
            }
        }
        checkVisibility();
        resetAllRows();
        decorateOrderType();
        // Forced, so derived amounts or quantities replace even a focused editor's text after an
        // order is applied.
        updateAmountQuantityLink(true);
        updateHintText();

        // On an initial response with an invalid side, the TIF falls back to its default.
        if (OrderRulesType.initial(where)) {
            if (!isSideValid()) {
                tifField.applyDefaultTif();
            }
        }
        // The host's account follows the account field after every applied order.
        OrderParamValueHolder accountParam = (OrderParamValueHolder) accountField.getCurrentValue();
        if (accountParam != null) {
            getOrderEntryHost().setAccount((Account) accountParam.getValue());
        }

        notifyQuantityChanged();
    }

    /**
     * Fills the result editor from the origin editor's value, through the order's limit price and
     * getRoundedQuantity. It is skipped when the result isn't locked, or when it has focus and
     * force is false, so typing isn't overwritten. The estimate text is refreshed in every case.
     */
    public final void linkAmountAndQuantity(ImpactQuantityParam linkOriginField, ImpactQuantityParam linkResultField, boolean isAmount, boolean force) {
        if (linkResultField.isLocked() && (force || !linkResultField.getPresenter().getEditView().hasFocus())) {
            OrderParamValueHolder originValueHolder = (OrderParamValueHolder) linkOriginField.getCurrentValue();
            if (originValueHolder != null) {
                Double b = OrderPriceRules.getLimitForOrder(getRecordOrSnapshot(), buildOrderRequestQuietly(host.getRecord().getSymbol()), getRulesResponse());
                // A held null value counts as 0.0 before rounding; isAmount tells the rounding
                // which way the conversion goes.
                double b2 = OrderEntryUtils.getRoundedQuantity(getRulesResponse(), b, isAmount, Logger2.toDouble((Double) originValueHolder.getValue(), 0.0d));
                linkResultField.pushValue(new OrderParamValueHolder(b2));
            }
        }
        updateEditorText();
    }

    /**
     * Shows the editor opposite to the mode: the quantity in amount mode, otherwise the amount.
     * The text is empty when that editor isn't locked or holds no value.
     */
    public final void updateEditorText() {
        ImpactQuantityParam currentQuantityControl = isBusy() ? quantityField : amountField;
        if (currentQuantityControl.isLocked() && currentQuantityControl.getCurrentValue() != null) {
            currentMessage = currentQuantityControl.formatQuantity((Double) ((OrderParamValueHolder) currentQuantityControl.getCurrentValue()).getValue(), false);
            host.refreshEstimateLabel(currentMessage);
        } else {
            currentMessage = "";
            host.refreshEstimateLabel("");
        }
    }

    /**
     * After the base stores the rules, the hint, the link and both input types are refreshed,
     * because the rules may change prices, multiplier or fraction support.
     */
    @Override
    public void applyRulesResponse(OrderRulesResponse rulesResponse, char side) {
        super.applyRulesResponse(rulesResponse, side);
        updateHintText();
        refreshOrderRules();
        quantityField.updateInputType();
        amountField.updateInputType();
    }

    /**
     * For crypto, the display rule for the order type and side may impose amount mode; setBusy is
     * called only on a real change, and it also refreshes the editor modes.
     */
    public void applyCryptoDisplayRule() {
        if (SecType.isCrypto(getAccountData())) {
            CryptoDisplayRule orderTypeAndSide = getCryptoDisplayRule();
            if (orderTypeAndSide != null) {
                boolean ruleAmountMode = orderTypeAndSide.isAmountMode();
                boolean currAmountMode = isBusy();
                if (currAmountMode != ruleAmountMode)
                    setBusy(ruleAmountMode);
            }
        }
    }

    /**
     * The labels and input types of both size editors follow the current amount mode.
     */
    public final void refreshEditorModes() {
        boolean isAmountMode = isBusy();
        quantityField.updateLabel(isAmountMode);
        quantityField.updateInputType();
        amountField.updateLabel(isAmountMode);
        amountField.updateInputType();
    }

    /**
     * Stores the text as the quantity hint (getQuantityHint reads it) and refreshes the sheet's
     * quantity editor.
     */
    @Override
    public void setAmountText(String formattedQuantity) {
        quantityField.setHintText(formattedQuantity);
        Oe2EditorBottomSheetDialog.updateEditor((FragmentActivity) host.getActivity(), Oe2EditorType.QUANTITY);
    }

    /**
     * Stored as the quantity field's warning text, which the sheet reads through getWarningText.
     */
    @Override
    public void setTotalText(String s) {
        quantityField.setWarningText(s);
        Oe2EditorBottomSheetDialog.updateEditor((FragmentActivity) host.getActivity(), Oe2EditorType.QUANTITY);
    }

    /**
     * Order status mode blocks editing on top of the base conditions, and refreshView applies the
     * result.
     */
    @Override
    public boolean isEditBlocked() {
        return super.isEditBlocked()
                || host.isOrderStatusMode();
    }

    @Override
    public boolean isEditMode() {
        return host.isEditMode();
    }

    /** Editable unless the form is read-only or the current order is locked. */
    @Override
    public boolean isEditable() {
        return !isReadOnlyMode() && !isCurrentOrderReadOnly();
    }

    /** The contract multiplier of the order rules; null while the rules give none. */
    @Override
    public Double getMultiplier() {
        OrderRulesResponse rules = getOrderRules();
        Integer multiplier = rules != null ? rules.getMultiplier() : null;
        return multiplier != null ? multiplier.doubleValue() : null;
    }

    @Override
    public boolean isTifEditable() {
        return isEditable();
    }

    /** Fractional sizes only where the order rules allow them. */
    @Override
    public boolean supportsFractions() {
        OrderRulesResponse rules = getOrderRules();
        return rules != null && rules.allowsFractions;
    }

    /** A TIF name that the rules don't list is taken as a custom TIF for a new order only. */
    @Override
    public boolean allowsCustomTif() {
        return !isEditMode();
    }

    /** The percent mode of the limit and stop price editors, as each editor last applied it. */
    private boolean m_limitPercentMode;
    private boolean m_stopPercentMode;

    /**
     * Any other editor type is ignored; the stored modes are read back by isPercentPrice and
     * isStopPercentMode.
     */
    @Override
    public void applyMode(boolean percentMode, Oe2EditorType editorType) {
        if (editorType == Oe2EditorType.LIMIT_PRICE) {
            m_limitPercentMode = percentMode;
        } else if (editorType == Oe2EditorType.STOP_PRICE) {
            m_stopPercentMode = percentMode;
        }
    }

    @Override
    public boolean isPercentPrice() {
        // Reports only the limit editor's mode; the stop editor's mode is read through
        // isStopPercentMode.
        return m_limitPercentMode;
    }

    @Override
    public boolean isStopPercentMode() {
        return m_stopPercentMode;
    }

    /**
     * A null value view is ignored.
     */
    @Override
    public void updateAmountVisibility(boolean visible, View valueView) {
        if (valueView != null) {
            BaseUIUtil.setVisible(valueView, visible);
        }
    }

    @Override
    public boolean isStopOrderType() {
        OrderRule orderTypeRule = getOrderType();
        return orderTypeRule != null && StringUtils.areEqual(orderTypeRule.getToken(), OrderTypeToken.STOP);
    }

    @Override
    public boolean isOrderTypeVisible() {
        OrderRule orderTypeRule = getOrderType();
        // When no order type is chosen, the row counts as visible.
        return orderTypeRule == null || orderTypeRule.getToken().isVisible();
    }

    @Override
    public boolean canEditQuantity() {
        // In amount mode the quantity can't be typed, because the amount drives it.
        return isOrderEditable() && !isBusy();
    }

    @Override
    public boolean isLimitOrderType() {
        OrderRule orderTypeRule = getOrderType();
        return orderTypeRule != null && StringUtils.areEqual(orderTypeRule.getToken(), OrderTypeToken.LIMIT);
    }

    @Override
    public boolean hasStopPrice() {
        // Reads the field's holder directly, not through getOrderType, with the same null
        // handling.
        OrderParamValueHolder orderTypeParam = (OrderParamValueHolder) orderTypeField.getCurrentValue();
        OrderRule orderRule = orderTypeParam != null ? (OrderRule) orderTypeParam.getValue() : null;
        return orderRule != null && StringUtils.areEqual(orderRule.getToken(), OrderTypeToken.STOP);
    }

    @Override
    public boolean hasLimitPrice() {
        OrderParamValueHolder orderTypeParam = (OrderParamValueHolder) orderTypeField.getCurrentValue();
        OrderRule orderRule = orderTypeParam != null ? (OrderRule) orderTypeParam.getValue() : null;
        return orderRule != null && StringUtils.areEqual(orderRule.getToken(), OrderTypeToken.LIMIT);
    }

    @Override
    public boolean isOrderStatusShown() {
        return host.isOrderStatusMode();
    }

    /** What keeps the order from going out (as the main build's verify(Regular) gives it); empty when nothing does. */
    public String validationErrors() {
        return verify(VerificationType.Regular);
    }

    /** The shown order may be modified: the form is writable and the order is not locked (as cancelling needs). */
    public boolean isModifyAllowed() {
        return isEditable();
    }

    /**
     * The data of an edited order is complete: its rules have arrived, its side is valid and its rows validate (the
     * main build's holder asks the same before a modification is submitted).
     */
    public boolean isDataComplete() {
        return hasResponse() && isSideValid() && validateDefault();
    }

    /** The rows are shown or hidden anew for the current order (posted, as the main build's updateVisibility). */
    public void refreshVisibility() {
        checkVisibility();
    }

    /** In the order status mode the rows are read-only, but their labels stay enabled so the order reads normally. */
    @Override
    public boolean isLabelEnabled() {
        return isOrderStatusShown();
    }

    /**
     * The shown values follow the current mode and order: editability (refreshView), the labels and
     * input types of the quantity and amount editors, and the estimate under them (the quantity or
     * amount text for crypto, the hint for the rest, as refreshFromRecord splits them).
     */
    public void refreshValues() {
        refreshView();
        refreshEditorModes();
        if (SecType.isCrypto(getAccountData())) {
            updateEditorText();
        } else {
            updateHintText();
        }
    }

    /**
     * The order to transmit for the record's contract: the entered fields, checked as
     * buildOrderRequest checks them (InvalidDataException when they can't form an order), for the
     * contract's conid and exchange. The close side and the partition are already the holder's and
     * the fragment's; the order ids go with the submit (ImpactOrderEditSubscription.onTransmitStarted).
     */
    public Order createOrder(ConidExchange conidEx, Long orderId, Long localOrderId, Boolean closePosition, String partitionId) throws InvalidDataException {
        Record record = record();
        Order order = buildOrderRequest(conidEx.conidEx(), (long) conidEx.conid(),
                record != null ? record.secType() : null, Boolean.FALSE, null);
        // The exchange is set after building because buildOrderRequest takes no exchange.
        order.exchange = conidEx.exchange();
        return order;
    }

    /**
     * The presets that came with the rules are told to the host (OrderEntryView2.showPresetInfo), as
     * the main build's holder notes them in updatePresets; nothing when the rules brought none.
     */
    public void refreshPresets() {
        if (getRulesDetails() != null) {
            host.showPresetInfo();
        }
    }

    /** The extra parameter of the order's contract clarification: the chosen time in force. */
    public TimeInForce clarificationData() {
        return getTifType();
    }

    /** The holder is active once the fragment's subscription exists: it is shown and saves its order (toParcelable). */
    public void setActive(boolean active) {
        setVisible(active);
    }

    /**
     * Every mode change also refreshes the labels and input types of both size editors.
     */
    @Override
    public void setBusy(boolean isBusy) {
        super.setBusy(isBusy);
        refreshEditorModes();
    }

    /**
     * Saves the editor the user last drove, and falls back to the active editor when no control
     * type is set.
     */
    public final ImpactQuantityParam getEditorForSaveState() {
        ControlType type = getControlType();
        if (type == ControlType.AMOUNT) {
            return amountField;
        } else if (type == ControlType.QUANTITY) {
            return quantityField;
        } else {
            return getActiveEditor();
        }
    }

    /**
     * Only a BaseActivity can host the sheet call; other activities ignore the request.
     */
    @Override
    public void setEditorEnabled(boolean enabled, Oe2EditorType type) {
        Activity activity = host.getActivity();
        if (activity instanceof BaseActivity) {
            Oe2EditorBottomSheetDialog.enableEditor((BaseActivity) activity, enabled, type);
        }
    }

    @Override
    public void onValueChangedByField(Oe2EditorType type) {
        Oe2EditorBottomSheetDialog.valueChangedByField((FragmentActivity) host.getActivity(), type);
    }

    @Override
    public void requestNextEditor() {
        // The cast requires a BaseActivity; when no editor sheet is attached, nothing happens.
        FragmentActivity fragmentActivity = ((BaseActivity) host.getActivity());
        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        Fragment fragmentByTag = fm.findFragmentByTag("OrderEntryEditorBottomSheetDialog");
        if (fragmentByTag instanceof Oe2EditorBottomSheetDialog) {
            ((Oe2EditorBottomSheetDialog) fragmentByTag).requestNextEditor();
        }
    }

    /**
     * Opens the sheet for one editor, or retargets a sheet that is already attached. Account
     * requests open the account chooser instead, and only when a trade account manager is present.
     * A finishing activity or one that isn't a FragmentActivity is skipped.
     */
    @Override
    public void showOrderParameterEditorDialogIfNotShown(final Oe2EditorType type) {
        final Activity activity = host.getActivity();
        if (!(activity instanceof FragmentActivity)) {
            return;
        }

        if (activity.isFinishing()) {
            Logger2.err("ImpactOrderEntryDataHolder.showOrderParameterEditorDialogIfNotShown: failed activity is finishing");
            return;
        }

        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        FragmentManager fm = fragmentActivity.getSupportFragmentManager();

        if (StringUtils.areEqual(type, Oe2EditorType.ACCOUNT)) {
            DefaultTradeAccountManager.getInstance().ifPresent((tradeAccountManager) -> showAccountSelector(fm, tradeAccountManager));
            return;
        }

        Fragment fragmentByTag = fm.findFragmentByTag("OrderEntryEditorBottomSheetDialog");

        if (fragmentByTag != null) {
            if (fragmentByTag instanceof Oe2EditorBottomSheetDialog) {
                ((Oe2EditorBottomSheetDialog) fragmentByTag).updateEditorType(type);
            }
            return;
        }

        // Only a sheet created here gets editorCallback; commit just schedules the add, and the
        // listener is set right after scheduling it.
        Oe2EditorBottomSheetDialog oe2EditorBottomSheetDialog = Oe2EditorBottomSheetDialog.newInstance(new OrderEditorParcel(type));
        fm.beginTransaction().
                add(R.id.coordinator, oe2EditorBottomSheetDialog, "OrderEntryEditorBottomSheetDialog")
                .commit();
        oe2EditorBottomSheetDialog.modifiedValueListener(editorCallback);
    }

    /**
     * The current account is offered as primary and the manager's selection for the current rules
     * as secondary; hidden accounts are shown when that selection is primary.
     */
    public final void showAccountSelector(FragmentManager fm, DefaultTradeAccountManager accountManager) {
        DefaultTradeAccountManager.AccountSelection selection = accountManager.resolveSelection(OptionalValue.of(getOrderRules()));
        Oe2AccountBottomSheetDialogFragment.showIfNeeded(fm, new Oe2AccountBottomSheetDialogFragment.ChooserArgs()
                .setPrimaryAccounts(OptionalValue.ofNullable(getAccount()))
                .setSecondaryAccounts(OptionalValue.ofNullable(selection.getAccount()))
                .setShowHidden(selection.isPrimary())
                .setShowBadges(true)
                .setDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT)
                .setAllowSelection(true), accountSelectionCallback);
    }

    @Override
    public boolean isClosePosition() {
        return closePosition;
    }

    @Override
    public boolean isCloseSide() {
        return closeSide;
    }

    @Override
    public boolean isOvernight() {
        return getOrderEntryHost().isOvernight();
    }

    /**
     * Null for non-crypto contracts or when no order type is chosen; otherwise the rule is looked
     * up by order type token and side.
     */
    @Override
    public CryptoDisplayRule getCryptoDisplayRule() {
        CryptoDisplayRule rule = null;
        if (SecType.isCrypto(getAccountData())) {
            OrderRule orderRule = getOrderType();
            if (orderRule != null) {
                rule = CryptoDisplayRule.getByOrderTypeAndSide(orderRule.getToken(), side());
            }
        }
        return rule;
    }

    /**
     * Sets the mode, rounds the quantity to the increment for the new mode and shows both size
     * rows. A focused quantity text is selected in full, so the next typing replaces it. In amount
     * mode with a multiplier, the rule dialog is shown.
     */
    private void applyQuantityUpdate(boolean toggleAmountAndQuantity) {
        setBusy(toggleAmountAndQuantity);
        quantityField.roundToIncrement(isBusy());
        quantityField.setVisible(true);
        amountField.setVisible(true);
        EditText field = (EditText) quantityField.getPresenter().getEditView();
        if (field.hasFocus()) {
            field.selectAll();
        }
        final OrderRulesResponse response = getOrderRules();
        if (isBusy() && response != null && response.hasMultiplier()) {
            final OrderEntryView2 orderEntry = getOrderEntryHost();
            OrderPriceRules.showRuleDialog(orderEntry.getRecord().getConidExchange(), response, orderEntry.getActivity());
        }
    }

    /**
     * Passes null when the quantity field has no holder, otherwise the held Double.
     */
    public final void notifyQuantityChanged() {
        OrderEditorBase quantityEditor = this.quantityField;
        OrderParamValueHolder quantityParam = quantityEditor != null ? (OrderParamValueHolder) quantityEditor.getCurrentValue() : null;
        Double quantity = quantityParam != null ? (Double) quantityParam.getValue() : null;
        host.onQuantityChanged(quantity);
    }

    /**
     * Asks for order type change rules only while a locked price field still lacks a valid value.
     */
    public final void requestOrderTypeChangeRules() {
        if (hasUnsetPriceField()) {
            host.requestOrderRules(OrderRulesType.ORDER_TYPE_CHANGE);
        }
    }

    private boolean isOrderEditable() {
        return OrderEntryUtils.isOrderSizeEditable(getRulesResponse(), getAccount(), getOrderType(), getAccountData());
    }

    /**
     * The same switch as the sheet callback's, followed by a refresh of the sheet's quantity
     * editor.
     */
    @Override
    public void toggleAmountMode(boolean isAmountControlType) {
        applyQuantityUpdate(isAmountControlType);
        Oe2EditorBottomSheetDialog.updateEditor((FragmentActivity) host.getActivity(), Oe2EditorType.QUANTITY);
    }

    @Override
    public StringBuilder buildSummaryText() {
        StringBuilder stringBuilder = super.buildSummaryText();

        // Only without a partition, the account line is added when the field holds no account, or
        // when it holds an empty one.
        if (host.getPartitionId() == null) {
            Account account = getAccount();
            Account effectiveAccount = account != null ? account : ConnectionController.getInstance().getCurrentAccount();
            if (account == null || Account.isEmpty(effectiveAccount)) {
                BaseUIUtil.appendSeparator(stringBuilder, "\n");
                stringBuilder.append(ResourceStrings.getString(R.string.YOU_MUST_SPECIFY_ACCOUNT));
            }
        }

        // The active editor's preview line, when it has one, is appended after the base summary.
        String partPreview = getActiveEditor().buildPreviewMessage();
        if (partPreview != null) {
            BaseUIUtil.appendSeparator(stringBuilder, "\n");
            stringBuilder.append(partPreview);
        }

        return stringBuilder;
    }

    @Override
    public Account getAccount() {
        OrderParamValueHolder accValue = (OrderParamValueHolder) accountField.getCurrentValue();
        return accValue != null ?
                (Account) accValue.getValue() : null;
    }

    /**
     * Builds the order with the strict checks; a failure only prints its stack trace and passes a
     * null order to the limit rules.
     */
    @Override
    public Double getOrderLimitPrice() {
        Record record = host.getRecordOrSnapshot();
        Order order = null;
        try {
            order = buildOrderRequest(record != null ? record.getSymbol() : null, null, null, Boolean.FALSE, null);
        } catch (InvalidDataException e) {
            e.printStackTrace();
        }
        return OrderPriceRules.getLimitForOrder(record, order, getOrderRules());
    }

    /**
     * Every registered field, the display rows included, must be an OrderEditorBase for this cast.
     */
    @Override
    public void onCompleted() {
        Iterator it = iterator();
        while (it.hasNext()) {
            ((OrderEditorBase) ((OrderFieldBase) it.next())).onCompleted();
        }
    }

    @Override
    public OrderRulesResponse getOrderRules() {
        return getRulesResponse();
    }

    @Override
    public Record getRecordOrSnapshot() {
        return host.getRecordOrSnapshot();
    }

    @Override
    public OrderRule getOrderType() {
        OrderParamValueHolder orderTypeParam = (OrderParamValueHolder) orderTypeField.getCurrentValue();
        return orderTypeParam != null ?
                (OrderRule) orderTypeParam.getValue() : null;
    }

    @Override
    public OrderFields.RulesBackedOrderFields getRulesBackedOrder() {
        return lastRulesBackedOrder;
    }

    @Override
    public String orderOrigin() {
        return orderOrigin;
    }

    /**
     * The strict variant: validateInput runs, and an empty account throws.
     */
    public Order buildOrderRequest(String symbol,
                                   Long conid,
                                   String secType,
                                   Boolean useAdaptive,
                                   String accountId) throws InvalidDataException {
        return buildOrderRequestInternal(symbol, conid, secType, useAdaptive, accountId, true, true);
    }

    /**
     * Any exception, including one from a missing holder, gives null, which callers pass on as the
     * order.
     */
    public final Order buildOrderRequestQuietly(String symbol) {
        try {
            return buildOrderRequestInternal(symbol, null, null, Boolean.FALSE, null,
                    false, false);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Reads the order type and TIF holders directly, so both fields must hold a value.
     * checkOrderAllowed runs validateInput first, and couldThrow decides whether an empty account
     * throws.
     */
    public Order buildOrderRequestInternal(String symbol,
                                           Long conid,
                                           String secType,
                                           Boolean useAdaptive,
                                           String accountId,
                                           boolean couldThrow,
                                           boolean checkOrderAllowed) throws InvalidDataException {
        OrderRule orderType = (OrderRule) ((OrderParamValueHolder) orderTypeField.getCurrentValue()).getValue();
        ExchangeCapability tif = (ExchangeCapability) ((OrderParamValueHolder) tifField.getCurrentValue()).getValue();

        if (checkOrderAllowed) {
            validateInput(orderType, tif);
        }

        String accountCode;
        // An explicit account id wins over the account field.
        if (accountId != null) {
            accountCode = accountId;
        } else {
            Account account;
            if (accountField != null) {
                account = getAccount();
            } else {
                account = ConnectionController.getInstance().getCurrentAccount();
            }
            // In quiet mode an empty account doesn't throw; a null account leaves the code null.
            if (Account.isEmpty(account) && couldThrow) {
                throw new InvalidDataException(ResourceStrings.getString(R.string.YOU_MUST_SPECIFY_ACCOUNT));
            }
            accountCode = account != null ? account.getAccountId() : null;
        }

        TimeInForce timeInForce = tif != null ? tif.getExchange() : null;
        String tifCode = timeInForce != null ? timeInForce.getCode() : null;
        // Prices equal to the max sentinel are sent as no price, the same as a missing price.
        PriceValue limitPrice = (PriceValue) ((OrderParamValueHolder) limitPriceField.getCurrentValue()).getValue();
        PriceValue stopPrice = (PriceValue) ((OrderParamValueHolder) stopPriceField.getCurrentValue()).getValue();

        // Outside regular hours requires an order type that allows it, a locked hours row and
        // extended hours chosen.
        boolean outsideRTH = orderType.isOutside() && marketHoursField.isLocked() && marketHoursField.isExtendedHours();

        // The quantity is the effective one from the active editor, and the last argument passes
        // the amount mode.
        return new Order(accountCode,
                symbol, side(), getEffectiveQuantity(),
                null, orderType.getToken().getCode(),
                limitPrice == null || PriceRule.isMaxSentinel(Double.valueOf(limitPrice.getValue())) ? null : Double.valueOf(limitPrice.getValue()),
                stopPrice == null || PriceRule.isMaxSentinel(Double.valueOf(stopPrice.getValue())) ? null : Double.valueOf(stopPrice.getValue()),
                null, null, null, tifCode,
                null, null, conid, outsideRTH, null, secType,
                null, useAdaptive, null, null, null, null, isBusy());
    }

    /**
     * Both holders must pass their field's own check; buildRequestJson and getSelectedOrderRule
     * use the same order type check.
     */
    public boolean isOrderTypeAndTifValid() {
        OrderParamValueHolder orderTypeParam = (OrderParamValueHolder) orderTypeField.getCurrentValue();
        OrderParamValueHolder tifParam = (OrderParamValueHolder) tifField.getCurrentValue();
        return orderTypeField.isImpactHolder(orderTypeParam) && tifField.isTifValid(tifParam);
    }

    @Override
    public OrderEntryView2 getOrderEntryHost() {
        return host;
    }

    @Override
    public Record record() {
        return host.getRecord();
    }

    public Double getStopPriceValue() {
        PriceValue stopPriceRule = (PriceValue) ((OrderParamValueHolder) stopPriceField.getCurrentValue()).getValue();
        // With no stop price this returns Double.MAX_VALUE, the same value as the max sentinel
        // that buildOrderRequestInternal drops.
        return stopPriceRule != null ? stopPriceRule.toDoubleObject().doubleValue() : Double.MAX_VALUE;
    }

    public Double getLimitPriceValue() {
        PriceValue limitPriceRule = (PriceValue) ((OrderParamValueHolder) limitPriceField.getCurrentValue()).getValue();
        // With no limit price this likewise returns Double.MAX_VALUE.
        return limitPriceRule != null ? limitPriceRule.toDoubleObject().doubleValue() : Double.MAX_VALUE;
    }

    /**
     * @return the quantity (or amount) to be used to populate the order for the order entry,
     * modified by the current order fields.
     */
    public Double getEffectiveQuantity() {
        // A missing holder counts as 0.0, and a current order then adjusts the value through
        // applyOffset.
        OrderParamValueHolder quantityParam = (OrderParamValueHolder) getActiveEditor().getCurrentValue();
        Double quantityDouble = quantityParam != null ? ((Double) quantityParam.getValue()) : 0.0d;
        OrderFields currOrder = getCurrentOrder();
        return currOrder != null ? currOrder.applyOffset(quantityDouble) : quantityDouble;
    }

    public ImpactQuantityParam getActiveEditor() {
        // The amount editor is active only in crypto amount mode; for example, a stock with busy
        // set still uses the quantity field.
        return ((isBusy()) && SecType.isCrypto(getAccountData())) ? amountField : quantityField;
    }

    public final Object getEditorValue(OrderEditorBase field) {
        // Null when the field's value isn't valid, so request builders leave that parameter out.
        return field.isValidValue() ? ((OrderParamValueHolder) field.getCurrentValue()).getValue() : null;
    }
}
