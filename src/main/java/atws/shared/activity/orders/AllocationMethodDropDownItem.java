/*
 * Drop-down order-entry item for choosing an allocation method from a given list. applyValue
 * accepts the order's allocation method either as an AllocationMethods value or as any other
 * object looked up by key. Values are formatted with each method's display value. onUpdate locks
 * the item when the rules details allow allocation and the holder has allocation enabled.
 */
package atws.shared.activity.orders;

import account.AllocationMethods;

import android.view.View;

import java.util.List;

import orders.OrderFields;
import orders.OrderPresets;

import resources.ViewIds;

import text.StringUtils;

public class AllocationMethodDropDownItem extends OrderDropDownParamItem<AllocationMethods> {

    public final OrderEntryDataHolder holder;

    public AllocationMethodDropDownItem(OrderEntryDataHolder holder, List<AllocationMethods> data, View panelView, ValueListener valueListener) {
        super(holder.getOrderEntryHost(),
                data,
                panelView,
                ViewIds.allocation_method_dropdown,
                ViewIds.allocation_method_label,
                ViewIds.allocation_method_value,
                valueListener);
        this.holder = holder;
    }

    @Override
    public AllocationMethods findValueByText(String text) {
        // Typed text is never matched to a method; every lookup by text yields INVALID.
        return AllocationMethods.INVALID;
    }

    @Override
    public AllocationMethods parseValue(String valueText) {
        // Null or empty text parses to null instead of being looked up.
        return !StringUtils.isEmpty(valueText) ? AllocationMethods.findByString(valueText) : null;
    }

    @Override
    public void applyValue(Object param) {
        Object value = ((OrderFields) param).getAllocationMethod();
        if (value instanceof AllocationMethods) {
            setValue((AllocationMethods) value);
        } else if (value != null) {
            // Other values are looked up by the first character of their string form. A null
            // method leaves the current value as it was.
            setValue(AllocationMethods.findByKey(value.toString().charAt(0)));
        }
    }

    @Override
    public String formatValue(Object value) {
        return formatAllocationMethod((AllocationMethods) value);
    }

    @Override
    public void onUpdate() {
        OrderPresets restrictionsData = holder.getRulesDetails();
        setLocked(restrictionsData != null && restrictionsData.isAlloc() && holder.isAllocationEnabled());
    }

    public String formatAllocationMethod(AllocationMethods allocationMethod) {
        return allocationMethod == null ? null : allocationMethod.getDisplayValue();
    }
}
