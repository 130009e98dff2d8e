/*
 * Callbacks from the order-entry screen, extending OrderEntryHost with order creation, submission,
 * order-rule and preview handling. An implementation must provide createOrderRequest,
 * onOrderSubmitted, processOrderRules and onOrderPreviewData; every other method has a default
 * that returns null, an empty string or false, or does nothing.
 */
package atws.shared.activity.orders;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import app.contract.select.ContractSelectedParcelable;

import control.Record;

import messages.InvalidDataException;

import orders.Order;
import orders.OrderRulesResponse;

import app.flags.OrderPreviewModel;

public interface OrderEntryCallbacks extends OrderEntryHost {
    default ActivityResultLauncher createActivityLauncher(ActivityResultCallback callback) {
        return null;
    }

    /**
     * Builds the order from the entered data; an InvalidDataException from here means no order was
     * produced.
     */
    Order createOrderRequest(boolean checkOrderData, boolean displayErrors) throws InvalidDataException;

    default Record getRecordOrSnapshot() {
        return null;
    }

    default String localOrderId() {
        return "";
    }

    default boolean isInOcaSecondaryOrderEditMode() {
        return false;
    }

    default void onOcaGroupChanged() {
    }

    void onOrderSubmitted(Long requestId, String localOrderId);

    /**
     * side is a single-character order side code; EstimatedQuantityParamItem, for example,
     * compares it with 'B'.
     */
    void processOrderRules(OrderRulesResponse rules, char side);

    void onOrderPreviewData(OrderPreviewModel.OrderPreviewInfo previewData);

    default void processIbalgoParameters() {
        // do nothing
    }

    default void processIbalgoConfig() {
        // do nothing
    }

    default boolean isOCASecondaryOrder() {
        return false;
    }

    default ContractSelectedParcelable getOrderTemplate() {
        return null;
    }

    default void showOcaRemoveDialog() {
        // nothing
    }

    default void showOrderConditionsRemoveDialog() {
        //nothing
    }

    default void showAccountNotSelectedDialog() {
        // nothing
    }

    default void setMessageState(String s) {
    }
}
