/*
 * Shows an estimated quantity that the field fills in itself and the user cannot type over.
 * applyValue reads the limit value from the order fields, applies it as the quantity and refreshes
 * the label. refreshEstimate turns an estimate into a rounded quantity through
 * OrderQuantityEstimator, using the holder's rules, price and contract details. Whether the order
 * type is LIMIT decides both the label text and the lock; a buy side also locks the field.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import control.Side;

import java.util.ArrayList;

import app.resources2.ResourceStrings;
import orders.OrderFields;
import orders.OrderRule;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import resources.StringIds;
import text.StringUtils;
import utils.Logger2;

public class EstimatedQuantityParamItem extends OrderParamItemQty {

    public EstimatedQuantityParamItem(OrderEntryDataHolder orderData, Activity activity, ArrayList items, View view,
                                      int estimateArrowId, int estimateValueId, int newQuestionsId,
                                      int previewExchangeId, int previewExchangeCommissionId, int cashTypeId,
                                      OrderFieldBase.ValueListener callbacks) {
        super(orderData, activity, items, view, estimateArrowId, estimateValueId, newQuestionsId, previewExchangeId,
                previewExchangeCommissionId, cashTypeId, callbacks);
    }

    @Override
    public void applyValue(Object value) {
        OrderFields fields = (OrderFields) value;
        Object val = fields.getLimitValue();
        // A Double is used as it is; any other value goes through parseValue on its string form,
        // and a null value is parsed as an empty string.
        Double v = val instanceof Double ? (Double) val : parseValue(val != null ? val.toString() : "");
        applyQuantity(v);
        updateLabel(getOrderRules2());
    }

    @Override
    public BaseOrderEntryDataHolder.ControlType getControlType() {
        return BaseOrderEntryDataHolder.ControlType.ESTIMATED;
    }

    /**
     * Left empty, so a recalculation request does nothing here; the quantity changes through
     * applyValue or refreshEstimate.
     */
    @Override
    public void recalcQuantity(boolean force, Double estimate) {
    }

    @Override
    public void onEditStateChanged(boolean isEditState) {
        super.onEditStateChanged(isEditState);
        // These run after the super call, so the field ends up always editable and read-only
        // whatever the parent set for the new edit state.
        setAlwaysEditable(true);
        setReadOnly(true);
    }

    @Override
    public boolean canEditQuantity() {
        return true;
    }

    @Override
    public void onModeChanged(boolean forceColorStateUpdate) {
        // Always passes true, so a colour-state update is forced whatever the caller asked for.
        super.onModeChanged(true);
    }

    @Override
    public boolean isCashMode() {
        // Reports the opposite of the parent's cash mode.
        return !super.isCashMode();
    }

    @Override
    public boolean isOrderAllowed(OrderRule orderRules) {
        return true;
    }

    @Override
    public void onUpdate() {
        OrderEntryDataHolder holder = getDataHolder();
        OrderTypeToken typeToken = holder != null ? holder.getOrderTypeToken() : null;
        char side = holder != null ? holder.side() : Side.none.getCode();
        // Locked for a buy side ('B') or a LIMIT order type; with no holder the side falls back to
        // Side.none's code and the type to null, so the field stays unlocked.
        setLocked(side == 'B' || typeToken == OrderTypeToken.LIMIT);
    }

    @Override
    public void updateLabel(OrderRulesResponse rules) {
        final OrderEntryDataHolder holder = getDataHolder();
        if (holder == null) {
            return;
        }
        final String text = holder.getOrderTypeToken() == OrderTypeToken.LIMIT ? ResourceStrings.getString(StringIds.estimated_quantity_limit)
                : ResourceStrings.getString(StringIds.estimated_quantity);
        getEventListener().setTextValue(text);
        updateEstimateView();
    }

    @Override
    public boolean isRoundingRequired() {
        return true;
    }

    public void refreshEstimate(Double estimate, boolean force) {
        final OrderEntryDataHolder holder = getDataHolder();
        // Does nothing without a data holder or when the estimate fails isValid.
        if (holder == null || !isValid(estimate)) {
            return;
        }
        // While the user is editing, the estimate is not written into the field; the skipped
        // refresh is logged as an error.
        if (holder.hasEditorFocus()) {
            Logger2.error("OrderParamItemEstimateQty.refreshEstimate: editor has focus, don't refresh estimate");
            return;
        }
        final double rounded = OrderQuantityEstimator.estimateQuantity(getOrderRules2(), holder.getPrice(), holder.getContractDetails(), estimate);
        // Also stops when the rounded quantity is invalid or equals the current value, so an
        // unchanged estimate does not reapply the same quantity.
        if (!isValid(rounded) || StringUtils.areEqual(rounded, getCurrentValue())) {
            return;
        }
        applyQuantity(rounded);
        // With force, the field is also made visible and reset after the new quantity is applied.
        if (force) {
            setVisible(true);
            onReset();
        }
    }

    @Override
    public void onEstimateChanged(Double estimateAsDouble) {
    }

}
