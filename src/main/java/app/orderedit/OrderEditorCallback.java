package app.orderedit;

import android.widget.EditText;

import java.util.List;

import app.contracts.SecType;
import atws.shared.activity.orders.CryptoDisplayRule;
import atws.shared.activity.orders.oe2.MarketHours;
import atws.shared.activity.orders.oe2.Oe2EditorType;
import atws.shared.ui.component.SliderColorState;
import control.Record;
import control.Side;
import orders.ExchangeCapability;
import orders.OrderRule;
import orders.OrderRulesResponse;

/**
 * What the order parameter editor sheet reads from and reports to the order entry that opened it: the order's
 * rules, contract and side, the choices of each editor, the fields that the keyboard types into, and the
 * selections made in the sheet. The short names below are the ones the sheet's adapter uses; each reads the
 * member of the order entry that holds the same thing.
 */
public interface OrderEditorCallback {

    OrderRulesResponse getOrderRulesResponse();

    Record record();

    SecType getSecType();

    boolean isEditMode();

    boolean isQuantityEditable();

    String getContractDescription();

    /** The quantity is entered as a cash amount. */
    boolean isAmountMode();

    String getQuantityHint();

    Side getSide();

    /** The estimated amount of the order, as shown; null when there is none. */
    String getCurrentMessage();

    List getTifItems();

    boolean isDecimalInputAllowed();

    List getMarketHoursItems();

    void onAmountModeChanged(boolean amountMode);

    SliderColorState getQuantityStepper();

    /** The editors (Oe2EditorType) that the sheet offers. */
    List getAvailableEditors();

    List getOrderTypeItems();

    void setOrderRule(OrderRule rule);

    void setTif(ExchangeCapability tif);

    String getWarningText();

    void setMarketHours(MarketHours marketHours);

    void onTransmit();

    void onDismiss();

    EditText getQuantityEditText();

    EditText getLimitPriceEditText();

    EditText getStopPriceEditText();

    EditText getAmountEditText();

    MarketHours getSelectedMarketHours();

    double getLimitPrice();

    OrderRule getSelectedOrderRule();

    ExchangeCapability getSelectedTif();

    double getStopPrice();

    void selectEditor(Oe2EditorType type);

    double getQuantityValue();

    // ---------- the sheet adapter's names for the members above

    default OrderRulesResponse orderRules() {
        return getOrderRulesResponse();
    }

    default SecType secType() {
        return getSecType();
    }

    default Side side() {
        return getSide();
    }

    /** The contract's description, as the order type list shows it. */
    default String symbol() {
        return getContractDescription();
    }

    @SuppressWarnings("unchecked")
    default List<Oe2EditorType> enabledEditors() {
        return (List<Oe2EditorType>) getAvailableEditors();
    }

    default EditText quantityEditor() {
        return getQuantityEditText();
    }

    default EditText amountEditor() {
        return getAmountEditText();
    }

    default EditText limitPriceEditor() {
        return getLimitPriceEditText();
    }

    default EditText stopPriceEditor() {
        return getStopPriceEditText();
    }

    default double limitPrice() {
        return getLimitPrice();
    }

    default double stopPrice() {
        return getStopPrice();
    }

    default boolean isCashQuantity() {
        return isAmountMode();
    }

    default void setCashQuantity(boolean cashQuantity) {
        onAmountModeChanged(cashQuantity);
    }

    /**
     * Only one of quantity and cash amount can be entered: a crypto order's display rule (by order type and side)
     * sets the mode, as the order entry applies it.
     */
    default boolean hasSingleQuantityMode() {
        OrderRule rule = getSelectedOrderRule();
        Side side = getSide();
        return SecType.isCrypto(getSecType()) && rule != null && side != null
                && CryptoDisplayRule.getByOrderTypeAndSide(rule.getToken(), side.code) != null;
    }

    /** The quantity / cash amount tabs are shown where the order may be entered as a cash amount (no account at hand). */
    default boolean showQuantityModeTabs() {
        return isCashQuantity() || atws.shared.activity.orders.OrderEntryUtils.isCashQuantityModeAllowed(getSelectedOrderRule(), orderRules(), null, getSecType(), false);
    }

    default boolean allowsFractionalQuantity() {
        return isDecimalInputAllowed();
    }

    default SliderColorState sliderState() {
        return getQuantityStepper();
    }

    default double sliderValue() {
        return getQuantityValue();
    }

    /** The position held in the contract, as the record gives it. */
    default String positionQuantity() {
        Record record = record();
        return record != null ? record.position() : null;
    }

    /** The market value of the position, as the record gives it. */
    default String positionValue() {
        Record record = record();
        return record != null ? record.getMarketValue() : null;
    }

    default String estimatedAmount() {
        return getCurrentMessage();
    }

    default List<OrderRule> orderTypeOptions() {
        return getOrderTypeItems();
    }

    default OrderRule orderType() {
        return getSelectedOrderRule();
    }

    default void setOrderType(OrderRule rule) {
        setOrderRule(rule);
    }

    default List<ExchangeCapability> tifOptions() {
        return getTifItems();
    }

    default ExchangeCapability tif() {
        return getSelectedTif();
    }

    default List<MarketHours> marketHoursOptions() {
        return getMarketHoursItems();
    }

    default MarketHours marketHours() {
        return getSelectedMarketHours();
    }
}
