/*
 * Numeric order field for the preset size, bound to the preset-size container, value, label and
 * four option views. Its value is read from the order fields' preset size, and its rules come from
 * PRESET_SIZE_KEY.
 */
package atws.shared.activity.orders;

import orders.OrderFields;
import orders.OrderKey;

import resources.ViewIds;

public class OrderParamSelector extends BaseNumericParam {
    public OrderParamSelector(OrderEntryView2 activitySupport, OrderFieldBase.ValueListener valueListener, OrderEntryDataHolder dataHolder) {
        super(dataHolder,
                activitySupport,
                null,
                activitySupport.findViewById(ViewIds.preset_size_container),
                ViewIds.preset_size_value,
                ViewIds.preset_size_label,
                valueListener,
                ViewIds.preset_size_option_1,
                ViewIds.preset_size_option_2,
                ViewIds.preset_size_option_3,
                ViewIds.preset_size_option_4);
    }

    @Override
    public void applyValue(Object value) {
        OrderFields fields = (OrderFields) value;
        setValueFromObject(fields.getPresetSize());
    }

    @Override
    public int getTitleId() {
        return ViewIds.preset_size_title;
    }

    @Override
    public OrderKey getRulesType() {
        return BaseOrderEntryDataHolder.PRESET_SIZE_KEY;
    }

    @Override
    public void onUpdate() {
        OrderEntryDataHolder holder = getDataHolder();
        // Passes true to setLocked only when trading is allowed and the holder is not
        // preview-only; a preview-only holder gives false even when trading is allowed.
        setLocked(holder.isTradingAllowed() && !holder.isPreviewOnly());
    }
}
