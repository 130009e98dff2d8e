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

    SecType getSecType();

    SecType secType();

    char side();

    Account getAccount();

    Record record();

    /** The record of the contract, or the snapshot taken for the order where there is no live record. */
    Record getRecordOrSnapshot();

    OrderRule getOrderRule();

    OrderRulesResponse getOrderRules();

    OrderFields.RulesBackedOrderFields getOrderFields();

    CryptoDisplayRule getCryptoDisplayRule();

    Double getMultiplier();

    String orderOrigin();

    OrderTypeToken getDefaultTifMode();

    // ---------- the state of the order

    boolean isNewOrder();

    boolean isExistingOrder();

    boolean isWorkingOrder();

    boolean isEditable();

    boolean isDisplayOnly();

    boolean isOvernight();

    boolean isClosePosition();

    boolean isCloseSide();

    boolean isTifEditable();

    boolean isLabelEnabled();

    boolean isPercentPrice();

    boolean isStopPercentMode();

    boolean supportsFractions();

    boolean allowsEmptyPrice();

    boolean allowsEmptyStopPrice();

    boolean allowsCustomTif();

    boolean allowOvernightTradingSwitch();

    // ---------- quantity as units or as a cash amount

    boolean isAmountMode();

    void setAmountMode(boolean amountMode);

    boolean isFixed();

    boolean isByValue();

    void setByValue(boolean byValue);

    void updateAmountVisibility(boolean visible, View valueView);

    // ---------- editing actions

    void applyMode(boolean percentMode, Oe2EditorType editorType);

    void focusEditor(Oe2EditorType editorType);

    void onEditorPress(Oe2EditorType editorType);

    void commit(Oe2EditorType editorType);

    void submit();
}
