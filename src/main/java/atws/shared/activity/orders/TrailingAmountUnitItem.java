/*
 * Drop-down for the trailing amount's unit, choosing between "amt" and "%". applyValue takes the
 * unit from the text of the order's block size and defaults to "amt" when that text is empty. It
 * also writes that raw text into the item's text view. onUpdate locks the item when the trailing
 * unit applies outside preview-only mode, and the popup gets a fixed drop-down rectangle through
 * the inner callbacks class.
 */
package atws.shared.activity.orders;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import orders.OrderFields;

import resources.ViewIds;

import text.StringUtils;

public abstract class TrailingAmountUnitItem extends OrderDropDownParamItem {

    public static final List<String> UNIT_VALUES = Arrays.asList("amt", "%");
    public final OrderEntryDataHolder holder;
    /**
     * Shares the top, right and bottom of arrowOffset but starts at -5 on the left; built once and
     * returned to every caller.
     */
    public static final Rect DROP_DOWN_RECT = new Rect(-5, arrowOffset.top, arrowOffset.right, arrowOffset.bottom);

    public TrailingAmountUnitItem(OrderEntryView2 view, ValueListener valueListener, OrderEntryDataHolder holder) {
        // The items are a fresh ArrayList copy of UNIT_VALUES, so the shared fixed-size list is
        // never handed to the drop-down.
        super(view, new ArrayList<>(UNIT_VALUES), view.findViewById(ViewIds.trailing_unit_panel), ViewIds.trailing_unit_dropdown, ViewIds.trailing_unit_label, ViewIds.trailing_unit_value, valueListener);
        this.holder = holder;
    }

    @Override
    public String formatValue(Object value) {
        return formatAmountValue((String) value);
    }

    public String formatAmountValue(String value) {
        return value;
    }

    @Override
    public String parseValue(String value) {
        return value;
    }

    public static Rect getDropDownRect() {
        return DROP_DOWN_RECT;
    }

    @Override
    public int getFocusViewId() {
        return ViewIds.trailing_unit_row;
    }

    @Override
    public SpinnerPopupCallbacks createPopupCallbacks(OrderFieldViews views) {
        return new TrailingAmountUnitRectProvider(views);
    }

    @Override
    public void applyValue(Object param) {
        Object taValue = ((OrderFields) param).getBlockSize();
        String mainAmount = taValue != null ? taValue.toString() : "";
        // Only the unit falls back to "amt"; the text view gets the raw string, which may be
        // empty.
        String traillingAmountUnit = StringUtils.isNotEmpty(mainAmount) ? mainAmount : "amt";
        setValue(traillingAmountUnit);
        getTextView().setText(mainAmount);
        setEnabled2(!holder.isReadOnlyMode());
    }

    @Override
    public void onUpdate() {
        setLocked(holder.isTrailingUnitApplicable() && !holder.isPreviewOnly());
    }

    @Override
    public String toString() {
        return "TrailingAmountUnit[OrderParamItemDropDown]";
    }

    public class TrailingAmountUnitRectProvider extends OrderDropDownParamItem.SpinnerPopupCallbacks {

        public TrailingAmountUnitRectProvider(OrderFieldViews views) {
            super(views);
        }

        @Override
        public Rect getDropDownRect() {
            return TrailingAmountUnitItem.getDropDownRect();
        }
    }
}
