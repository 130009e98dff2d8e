/*
 * Shows either the order's currency code or its label in a text field, switching the field's title
 * between the currency and description resources to match. The currency code wins when both are
 * set. onUpdate locks the field when it is valid and the current order has either text.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import orders.OrderFields;
import resources.StringIds;
import resources.ViewIds;
import text.StringUtils;

public class OrderTextParamItem extends OrderTextBaseItem {
    public final OrderEntryDataHolder dataHolder;

    public OrderTextParamItem(Activity activity, OrderEntryDataHolder dataHolder, View containerView) {
        super(activity, containerView, ViewIds.order_text_value);
        this.dataHolder = dataHolder;
    }

    @Override
    public void applyValue(Object value) {
        final OrderFields fields = (OrderFields) value;
        String currencyText = fields.getCurrencyCode();
        String description = fields.getLabel();
        // When both the currency code and the label are empty, the title and text stay as they
        // were.
        if (StringUtils.isNotEmpty(currencyText)) {
            getEventListener().setTextRes(StringIds.currency);
            getTextView().setText(currencyText);
        } else if (StringUtils.isNotEmpty(description)) {
            getEventListener().setTextRes(StringIds.description);
            getTextView().setText(description);
        }
    }

    @Override
    public void onUpdate() {
        final BaseOrderEntryDataHolder dataHolder = this.dataHolder;
        final OrderFields order = dataHolder != null ? dataHolder.getCurrentOrder() : null;
        // Needs a data holder, a current order and at least one non-empty currency code or label;
        // otherwise the field is unlocked.
        final boolean interactive = isValid() &&
                order != null && StringUtils.anyNotEmpty(order.getCurrencyCode(),
                order.getLabel());
        setLocked(interactive);
    }
}
