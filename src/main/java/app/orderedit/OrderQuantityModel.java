package app.orderedit;

import android.view.View;

import account.Account;
import app.contracts.SecType;
import atws.shared.activity.orders.CryptoDisplayRule;
import atws.shared.activity.orders.oe2.Oe2EditorType;
import control.Record;
import orders.OrderFields;
import orders.OrderRule;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

/**
 * What the editors of an order entry screen read from and report to the order that they edit:
 * its contract and rules, whether the quantity is a number of units or a cash amount, and the
 * editing actions of the rows.
 */
public interface OrderQuantityModel {

    // ---------- the contract and the order

    /** The sec type of the order's contract. */
    SecType getAccountData();

    default SecType getSecType() {
        return getAccountData();
    }

    default SecType secType() {
        return getAccountData();
    }

    char side();

    Account getAccount();

    Record record();

    /** The record of the contract, or the snapshot taken for the order where there is no live record. */
    Record getRecordOrSnapshot();

    /** The selected order type; null when none is selected. */
    OrderRule getOrderType();

    default OrderRule getOrderRule() {
        return getOrderType();
    }

    OrderRulesResponse getOrderRules();

    OrderFields.RulesBackedOrderFields getRulesBackedOrder();

    default OrderFields.RulesBackedOrderFields getOrderFields() {
        return getRulesBackedOrder();
    }

    CryptoDisplayRule getCryptoDisplayRule();

    Double getMultiplier();

    String orderOrigin();

    OrderTypeToken getOrderTypeToken();

    /** The order type that the default TIF is forced for (a new market order takes the rules' market TIF). */
    default OrderTypeToken getDefaultTifMode() {
        return getOrderTypeToken();
    }

    Double getOrderLimitPrice();

    // ---------- the state of the order

    boolean isNewOrder();

    boolean isExistingOrder();

    /** An order already sent, edited here. */
    default boolean isWorkingOrder() {
        return isExistingOrder();
    }

    boolean isEditMode();

    boolean isEditBlocked();

    boolean isEditable();

    default boolean isDisplayOnly() {
        return isEditBlocked();
    }

    boolean isOrderStatusShown();

    boolean isOrderTypeVisible();

    boolean isLimitOrderType();

    boolean isStopOrderType();

    boolean hasLimitPrice();

    boolean hasStopPrice();

    boolean canEditQuantity();

    boolean isOvernight();

    boolean isClosePosition();

    boolean isCloseSide();

    boolean isTifEditable();

    boolean isLabelEnabled();

    boolean isPercentPrice();

    boolean isStopPercentMode();

    boolean supportsFractions();

    /** The limit price may stay empty where the order type takes none. */
    default boolean allowsEmptyPrice() {
        return !hasLimitPrice();
    }

    default boolean allowsEmptyStopPrice() {
        return !hasStopPrice();
    }

    boolean allowsCustomTif();

    boolean allowOvernightTradingSwitch();

    // ---------- quantity as units or as a cash amount

    /** The quantity is entered as a cash amount (the holder's busy flag). */
    boolean isBusy();

    void setBusy(boolean amountMode);

    default boolean isAmountMode() {
        return isBusy();
    }

    default void setAmountMode(boolean amountMode) {
        setBusy(amountMode);
    }

    /** Switches between quantity and amount entry, and tells the editor sheet. */
    void toggleAmountMode(boolean amountMode);

    /** The quantity mode can't be switched: a crypto order's display rule sets it (applyCryptoDisplayRule). */
    default boolean isFixed() {
        return getCryptoDisplayRule() != null;
    }

    /** Whether an existing order is being edited (see BaseOrderEntryDataHolder). */
    boolean hasOrderTemplate();

    default boolean isByValue() {
        return isAmountMode();
    }

    default void setByValue(boolean byValue) {
        toggleAmountMode(byValue);
    }

    void updateAmountVisibility(boolean visible, View valueView);

    // ---------- editing actions

    void applyMode(boolean percentMode, Oe2EditorType editorType);

    void showOrderParameterEditorDialogIfNotShown(Oe2EditorType editorType);

    void setEditorEnabled(boolean enabled, Oe2EditorType editorType);

    void onValueChangedByField(Oe2EditorType editorType);

    void requestNextEditor();

    /** A focused field opens the editor sheet on its editor, or switches the open sheet to it. */
    default void focusEditor(Oe2EditorType editorType) {
        showOrderParameterEditorDialogIfNotShown(editorType);
    }

    default void onEditorPress(Oe2EditorType editorType) {
        onValueChangedByField(editorType);
    }

    default void commit(Oe2EditorType editorType) {
        onValueChangedByField(editorType);
    }

    /** Enter goes on to the next editor of the sheet. */
    default void submit() {
        requestNextEditor();
    }
}
