/*
 * Base for a numeric order-entry item that fills the trailing-limit panel with a main value and an
 * aux value instead of using the base value editor. Subclasses decide through isTrailingUnitAmount
 * which OrderFields value applyValue loads. onUpdate locks the item when the holder says trailing
 * limit applies outside preview-only mode, and the item always runs in snapshot mode.
 */
package atws.shared.activity.orders;

import orders.OrderFields;
import orders.OrderKey;

import resources.ViewIds;

/**
 * Common dual-value parameter item which supports two values: main and aux.
 */
public abstract class AbstractDualValueOrderParamItem extends BaseNumericParam {

    public AbstractDualValueOrderParamItem(OrderEntryView2 orderEntryView2, ValueListener valueListener, OrderEntryDataHolder entryDataHolder) {
        //noinspection unchecked
        super(entryDataHolder,
                orderEntryView2,
                null, // we do not use base value editor at all.
                orderEntryView2.findViewById(ViewIds.trailing_limit_panel),
                ViewIds.trailing_limit_label,
                ViewIds.trailing_limit_editor,
                valueListener,
                ViewIds.trailing_main_label,
                ViewIds.trailing_main_value,
                ViewIds.trailing_aux_label,
                ViewIds.trailing_aux_value
        );
    }

    @Override
    public OrderKey getRulesType() {
        return BaseOrderEntryDataHolder.TRAIL_LIMIT_OPTION;
    }

    @Override
    public int getFocusViewId() {
        return ViewIds.trailing_limit_row;
    }

    public abstract boolean isTrailingUnitAmount();

    @Override
    public void applyValue(Object param) {
        OrderFields orderFields = (OrderFields) param;

        // A subclass answering true shows the preset price; otherwise the trail amount is shown.
        setValueFromObject(isTrailingUnitAmount() ? orderFields.getPresetPrice() : orderFields.getTrailAmount());
        // Each apply also re-reads read-only mode, so a read-only holder leaves the item disabled.
        setEnabled2(!getDataHolder().isReadOnlyMode());
    }

    @Override
    public void onUpdate() {
        OrderEntryDataHolder holder = getDataHolder();
        setLocked(holder.isTrailingLimitApplicable() && !holder.isPreviewOnly());
    }

    @Override
    public boolean isSnapshotMode() {
        return true;
    }
}
