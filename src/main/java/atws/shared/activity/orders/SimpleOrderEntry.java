/*
 * Edits the order's trail amount as a numeric order field bound to the trail-stop row's views. It
 * locks when the data holder has a trail option and the screen is not preview-only. Whether an
 * empty value is allowed, and whether the value is adjusted to the rules, both follow the data
 * holder's empty-value setting.
 */
package atws.shared.activity.orders;

import orders.OrderFields;
import orders.OrderKey;

import resources.ViewIds;

public class SimpleOrderEntry extends BaseNumericParam {
    public SimpleOrderEntry(OrderEntryView2 fragment, OrderFieldBase.ValueListener valueListener, OrderEntryDataHolder dataHolder) {
        super(dataHolder,
                fragment,
                null,
                fragment.findViewById(ViewIds.trailStopRow),
                ViewIds.trailStopLabel,
                ViewIds.trailStopValue,
                valueListener,
                ViewIds.trailStopMinus,
                ViewIds.trailStopPlus,
                ViewIds.trailStopFastMinus,
                ViewIds.trailStopFastPlus);
    }

    @Override
    public void applyValue(Object value) {
        OrderFields orderFields = (OrderFields) value;
        setValueFromObject(orderFields.getTrailAmount());
        // Editing is off while the order is locked.
        setEnabled2(!getDataHolder().isOrderLocked());
    }

    @Override
    public OrderKey getRulesType() {
        return BaseOrderEntryDataHolder.TRAIL_OPTION;
    }

    @Override
    public int getTitleId() {
        return ViewIds.trailStopTitle;
    }

    @Override
    public void onUpdate() {
        OrderEntryDataHolder dataHolder = getDataHolder();
        // Locked when a trail option exists and the screen is not preview-only.
        setLocked(dataHolder.hasTrailOption() && !dataHolder.isPreviewOnly());
    }

    @Override
    public boolean isSnapshotMode() {
        // Always reports snapshot mode.
        return true;
    }

    @Override
    public boolean isEmptyAllowed() {
        return getDataHolder().isEmptyValueAllowed();
    }

    @Override
    public boolean isRuleAdjusted() {
        // This is the inverse of isEmptyAllowed: the rules adjust the value only when empty values
        // are not allowed.
        return !getDataHolder().isEmptyValueAllowed();
    }
}
