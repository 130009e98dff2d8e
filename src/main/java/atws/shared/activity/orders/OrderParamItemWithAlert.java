/*
 * Order-type drop-down that restricts or warns about order types while the holder's
 * one-cancels-another section has staged orders and this order is not the secondary one. When that
 * restriction meets getOrderPreviewData, the item reports the restricted message. Under the
 * restriction, STP_LMT and TRAIL_LIMIT produce a warning that names the type. getHint,
 * showWarningAlert and isValidValue all go through these same checks, and alerts appear as a
 * dialog on the host activity.
 */
package atws.shared.activity.orders;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import atws.shared.ui.AlertDialogFragment;

import java.util.ArrayList;

import app.resources2.ResourceStrings;

import orders.OrderRule;
import orders.OrderTypeToken;

import resources.StringIds;

import text.StringUtils;

public abstract class OrderParamItemWithAlert extends OrderTypeDropDown {

    public final OrderEntryDataHolder holder;

    public OrderParamItemWithAlert(OrderPanelHost panelHost, ArrayList<OrderRule> orderRules, View panel, ValueListener valueListener, OrderEntryDataHolder holder) {
        super(panelHost, orderRules, panel, valueListener);
        this.holder = holder;
    }

    @Override
    public String getHint() {
        // The restricted message takes priority over the type warning; with neither, the parent's
        // hint applies.
        if (reloadOrderDetails()) {
            return ResourceStrings.getString(StringIds.order_type_restricted);
        } else if (isWarningOrder(getCurrentValue())) {
            return String.format(ResourceStrings.getString(StringIds.order_type_warning), getCurrentValue().getToken().getName());
        }

        return super.getHint();
    }

    public final boolean reloadOrderDetails() {
        return isCurrentOrderTypeRestricted() && getOrderPreviewData();
    }

    public final boolean isWarningOrder(OrderRule orderRule) {
        return isCurrentOrderTypeRestricted() && !OrderRule.isNullOrDefault(orderRule) &&
                (StringUtils.equalsObjects(orderRule.getToken(), OrderTypeToken.STP_LMT) || StringUtils.equalsObjects(orderRule.getToken(), OrderTypeToken.TRAIL_LIMIT));
    }

    public final boolean isCurrentOrderTypeRestricted() {
        OneCancelsAnotherController sectionController = holder.getSectionController();
        return sectionController != null && sectionController.hasStagedOrders() && !holder.isOcaSecondaryOrder();
    }

    /**
     * Its result is what isValidValue returns. It is false under restriction or for a warning
     * type, and true for LMT or MKT when preview data is present. Otherwise the parent's validity
     * check decides.
     */
    public boolean shouldBlockOrder(OrderRule orderRule) {
        if (reloadOrderDetails()) {
            return false;
        } else if (isWarningOrder(orderRule)) {
            return false;
        } else if (getOrderPreviewData() && orderRule != null && (StringUtils.equalsObjects(orderRule.getToken(), OrderTypeToken.LMT) || StringUtils.equalsObjects(orderRule.getToken(), OrderTypeToken.MKT))) {
            return true;
        }
        return super.isValidValue(orderRule);
    }

    public final void showAlert(String message) {
        AlertDialogFragment dlg = new AlertDialogFragment();
        Bundle args = AlertDialogFragment.createFragmentBundle(0, null, message, ResourceStrings.getString(StringIds.alert_ok), null);
        dlg.setArguments(args);
        // The host activity must be a FragmentActivity, since the dialog is shown through its
        // support fragment manager.
        dlg.show(((FragmentActivity) getHost().getActivity()).getSupportFragmentManager(), null);
    }

    public void showWarningAlert() {
        if (reloadOrderDetails()) {
            showAlert(ResourceStrings.getString(StringIds.order_type_restricted));
        } else {
            OrderRule currentOrderRule = holder.getOrderType();
            // Only the holder's current order type is checked here, not the value shown in the
            // drop-down.
            if (currentOrderRule != null && isWarningOrder(currentOrderRule)) {
                showAlert(String.format(ResourceStrings.getString(StringIds.order_type_warning), currentOrderRule.getToken().getName()));
            }
        }
    }

    @Override
    public boolean isValidValue(Object value) {
        return shouldBlockOrder((OrderRule) value);
    }
}
