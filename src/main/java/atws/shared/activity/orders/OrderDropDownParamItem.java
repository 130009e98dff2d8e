/*
 * Base class for order fields whose value is picked from a drop-down list. The builder passed to
 * the parent yields a presenter whose createChildController creates dropDownPopup through
 * createPopup; the constructor then calls attachToView on it, so the popup must exist by that
 * point. values keeps the full list, while adapter holds what the popup shows: updateValues
 * rebuilds the adapter from values through itemFilter, keeps or picks a selection, and re-adds
 * pendingValue. DropDownPopupSelector sends popup selection changes to onSelectionChanged, which
 * notifies the row listener and can switch the field into its plain-text mode. Hooks such as the
 * preset, decision-maker and IBot editors only log that they are unsupported unless a subclass
 * overrides them.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import control.Record;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.resources2.ResourceStrings;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import resources.DimenRes;
import resources.LayoutIds;
import text.StringUtils;
import utils.ListUtils;
import utils.Logger2;
import utils.ObjectFilter;

public abstract class OrderDropDownParamItem<T> extends OrderFieldBase {
    public static final int primaryColor = ResourceStrings.getColor(DimenRes.primary_color);
    public static final int secondaryColor = ResourceStrings.getColor(DimenRes.secondary_color);
    /**
     * Returned by SpinnerPopupCallbacks.getExpandedArea; arrowOffset, returned by getDropDownRect,
     * reaches 60 instead of 20 to the left.
     */
    public static final Rect popupOffset = new Rect(-20, -20, 20, 20);
    public static final Rect arrowOffset = new Rect(-60, -20, 20, 20);
    /** Gap between the anchor and its drop-down list, and the list's least width (16 paddings). */
    public static final int DROPDOWN_OFFSET = ResourceStrings.getDimensionPixels(res.DimenRes.DROPDOWN_PADDING);
    public static final int MIN_DROPDOWN_WIDTH = DROPDOWN_OFFSET * 16;
    public final TextView summaryView;
    public ArrayAdapter adapter;
    public AbstractDropDownController dropDownPopup;
    /**
     * Last value passed to showValue or chosen by updateValues; it can be null when nothing is
     * selected.
     */
    public Object selectedValue;
    /**
     * A value kept in the adapter even when it is not in values; updateValues re-adds it after
     * each rebuild.
     */
    public Object pendingValue;
    /**
     * Full, unfiltered value list; the adapter holds only the entries that pass itemFilter.
     */
    public List values;
    public ObjectFilter itemFilter;

    public OrderDropDownParamItem(OrderPanelHost host,
                                  List values,
                                  View containerView,
                                  int dropDownResId,
                                  int labelResId,
                                  int summaryResId,
                                  OrderFieldBase.ValueListener listener) {
        super(new FieldViewsBuilder()
                .setActivity(host.getActivity())
                .setItems(values)
                .setView(containerView)
                .setPrimaryViewId(dropDownResId)
                .setLabelViewId(labelResId)
                .setCallbacks(listener)
                .setDataSource(host));
        // Integer.MAX_VALUE means the field has no summary view, and summaryView stays null;
        // setDropDownMode checks for that.
        summaryView = summaryResId != Integer.MAX_VALUE ? (TextView) containerView.findViewById(summaryResId) : null;
        dropDownPopup.attachToView();
    }

    @Override
    public OrderFieldViews createPresenter(FieldViewsBuilder builder) {
        return new OrderFieldViews(this, builder) {
            @Override
            public OrderDialogController createChildController() {
                SpinnerPopupCallbacks callbacks = createPopupCallbacks(this);
                dropDownPopup = createPopup(callbacks);
                return dropDownPopup;
            }
        };
    }

    @Override
    public String getSummary() {
        // A non-empty error from the price increment rules replaces the normal summary text.
        OrderRulesResponse rules = getOrderRules2();
        OrderPresets priceRules = rules != null ? rules.getPriceIncrementRules() : null;
        String error = priceRules != null ? priceRules.getError() : null;
        return StringUtils.isNotEmpty(error) ? error : super.getSummary();
    }

    public ArrayAdapter getAdapter() {
        return adapter;
    }

    /** The order's contract, whose security data the SecType checks read. */
    public Record getSecType() {
        return getRecord();
    }

    @Override
    public Object getCurrentValue() {
        // The popup's selection wins; only when nothing is selected and the field is editable does
        // the stored value stand in, so a non-editable field with no selection gives null.
        Object selected = dropDownPopup.getSelected();
        return isEditable() && selected == null ? getValue() : selected;
    }

    public void addPendingToAdapter() {
        // Added once: the pending value is skipped when it is null or the adapter already holds
        // it.
        if (pendingValue != null && adapter.getPosition(pendingValue) < 0) {
            adapter.add(pendingValue);
        }
    }

    public void setValues(List values) {
        // A null list is ignored and the previous values stay.
        if (values != null) {
            this.values = values;
        }
    }

    /**
     * With hide set, the plain text view replaces the drop-down view, the popup is hidden and the
     * summary view is gone; with hide clear it is the other way round.
     */
    public void setDropDownMode(boolean hide) {
        getPrimaryView().setVisibility(hide ? View.GONE : View.VISIBLE);
        getTextView().setVisibility(hide ? View.VISIBLE : View.GONE);
        if (dropDownPopup != null) {
            dropDownPopup.setHidden(hide);
        }
        if (summaryView != null) {
            BaseUIUtil.setVisibleOrGoneAll(!hide, summaryView);
        }
    }

    public abstract Object findValueByText(String text);

    public void handleDropDownModeChange(BaseOrderEntryDataHolder.OrderTypeDropDownMode mode) {
        reportUnsupported("changeOrderTypeDropDownMode");
    }

    public void clearPopupSelection() {
        dropDownPopup.updateTouchDelegate();
    }

    public List getValues() {
        return values;
    }

    public ObjectFilter getItemFilter() {
        return itemFilter;
    }

    /**
     * Checks the full values list, not the filtered adapter, so a filtered-out value still counts
     * as contained.
     */
    public boolean containsValue(Object value) {
        return values.contains(value);
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        clearPopupSelection();
    }

    @Override
    public boolean isValidValue(Object value) {
        // A value is valid only if the adapter holds it, so a value removed by itemFilter is
        // invalid even though values holds it.
        return adapter.getPosition(value) >= 0;
    }

    public void setPendingValue(Object pendingValue) {
        // The first pending value sticks; later calls are ignored until resetPendingValue clears
        // it.
        if (this.pendingValue == null) {
            this.pendingValue = pendingValue;
            addPendingToAdapter();
        }
    }

    public AbstractDropDownController createPopup(SpinnerPopupCallbacks callbacks) {
        return new DropDownPopupSelector(callbacks);
    }

    /** Filters the items offered (the same as setItemFilter). */
    public void addFilter(ObjectFilter filter) {
        setItemFilter(filter);
    }

    public void setItemFilter(ObjectFilter itemFilter) {
        this.itemFilter = itemFilter;
    }

    public void showDecisionMakerEditor() {
        reportUnsupported("openDecisionMakerEditor");
    }

    public String getPresetName() {
        reportUnsupported("getOrderPresetName");
        return "";
    }

    public SpinnerPopupCallbacks createPopupCallbacks(OrderFieldViews view) {
        return new SpinnerPopupCallbacks(view);
    }

    public boolean canAddValue(Object value) {
        return value != null && !containsValue(value);
    }

    public boolean hasSingleItem() {
        // An empty adapter also counts as having a single item.
        return adapter.getCount() <= 1;
    }

    public void onItemChanged(Object previousItem, Object currentItem) {
        // do nothing
    }

    @Override
    public void applyState() {
        super.applyState();
        // Text mode is used when the field is editable, disabled, or its valid current value is
        // the adapter's only item.
        setDropDownMode(isEditable() ||
                !isEnabled() ||
                isValidValue(getCurrentValue()) && hasSingleItem());
    }

    @Override
    public void populate(Activity context, List values) {
        super.populate(context, values);
        this.values = values;
        // The adapter gets its own copy of values, so adding or removing pending values in the
        // adapter leaves values unchanged.
        this.adapter = createAdapter(context, new ArrayList(values), dropDownPopup);
        final Object selected = getCurrentValue();
        // Restores the current selection when there is one; otherwise the first entry is selected.
        if (selected != null) {
            dropDownPopup.setSelectedItem(selected);
        } else {
            dropDownPopup.selectPosition(0);
        }
    }

    public AbstractDropDownController.DropDownAdapter createAdapter(Activity context, List values, AbstractDropDownController listener) {
        return new AbstractDropDownController.DropDownAdapter(context, LayoutIds.drop_down_item, values, listener);
    }

    public void onSelectionChanged(Object previousValue, Object currentValue) {
        // A listener that supports extras also receives the previous value; a plain one gets only
        // the new value.
        OrderFieldBase.ValueListener listener = getRows();
        if (listener instanceof OrderFieldBase.ExtendedValueListener) {
            ((OrderFieldBase.ExtendedValueListener) listener).onChangeWithExtra(this, currentValue, previousValue);
        } else {
            listener.onChange(this, currentValue);
        }
        // For example, a non-editable field with one item, "DAY", shows "DAY" as text and leaves
        // the drop-down mode when that item is chosen.
        if (isEditable() || hasSingleItem() && isValidValue(currentValue)) {
            // display selected value on summary text field
            getTextView().setText(formatValue(currentValue));
            setDropDownMode(true);
        }
    }

    public void openIBotEditor() {
        reportUnsupported("openIBotActivity");
    }

    public void openPresetEditor() {
        reportUnsupported("openPresetEditor");
    }

    @Override
    public void onReset() {
        super.onReset();
        adapter.notifyDataSetChanged();
        BaseUIUtil.setBoldOrNormal(summaryView,
                isVisibleAndValid());
    }

    public final void reportUnsupported(String method) {
        Logger2.error(String.format("%s isn't supported by %s", method, getClass().getName()));
    }

    public Comparator getComparator() {
        return null;
    }

    public void resetPendingValue() {
        removePendingFromAdapter();
        pendingValue = null;
    }

    public final void removePendingFromAdapter() {
        ArrayAdapter adapter = this.adapter;
        if (adapter != null) {
            adapter.remove(pendingValue);
        }
    }

    @Override
    public void setLocked(boolean lock) {
        super.setLocked(lock);
        if (lock) {
            clearPopupSelection();
        }
    }

    public boolean allowsClearSelection() {
        return true;
    }

    @Override
    public void showValue(Object value) {
        // Position -1 stands for no selection, which a null value always maps to. If the position
        // is unchanged, or the value is missing and clearing is not allowed, the item is set
        // directly and the text refreshed; otherwise the popup moves to the new position.
        final int oldPos = dropDownPopup.getSelectedPosition();
        this.selectedValue = value;
        int pos = adapter.getPosition(value);
        pos = selectedValue == null ? -1 : pos;
        if (pos == oldPos || pos == -1 && !allowsClearSelection()) {
            dropDownPopup.setSelectedItem(this.selectedValue);
            dropDownPopup.updateText();
        } else {
            dropDownPopup.selectPosition(pos);
        }
        updateValidity();
    }

    public void refreshSelection() {
        if (getCurrentValue() != null) {
            dropDownPopup.setSelectedItem(getCurrentValue());
        } else {
            dropDownPopup.selectPosition(0);
        }
    }

    @Override
    public void setEnabled2(boolean enable) {
        super.setEnabled2(enable);
        setDropDownMode(isEditable() ||
                !isEnabled() ||
                !enable ||
                isValidValue(getCurrentValue()) && hasSingleItem());
    }

    public void updateValues(final List values) {
        // With no item filter and a list equal to the current one under getComparator (null by
        // default), nothing is rebuilt; a filter forces a rebuild because its result may have
        // changed.
        if (getItemFilter() == null && ListUtils.listsEqual(values, getValues(), getComparator())) {
            return;
        }
        // The Runnable is run at once on the calling thread, not posted.
        final Runnable updatePopup = new Runnable() {
            @Override
            public void run() {
                setValues(values);
                // The previous selection is read before the adapter is cleared, so it can be
                // looked up again among the new values.
                Object previous = dropDownPopup.getSelected();
                // Change notifications stay off while the adapter is rebuilt; the
                // notifyDataSetChanged call at the end sends one update.
                adapter.setNotifyOnChange(false);
                adapter.clear();
                if (OrderDropDownParamItem.this.values != null && !OrderDropDownParamItem.this.values.isEmpty()) {
                    boolean found = false;
                    for (Object value : OrderDropDownParamItem.this.values) {
                        if (itemFilter != null && !itemFilter.accept(value)) {
                            continue;
                        }
                        adapter.add(value);
                        // Only the first entry equal to the previous selection is displayed and
                        // marked found.
                        if (!found && StringUtils.areEqual(previous, value)) {
                            displayValue(value);
                            found = true;
                        }
                    }
                    // When clearing is not allowed, selectedValue and the popup position are left
                    // as they were.
                    if (allowsClearSelection()) {
                        if (found && previous != null) {
                            selectedValue = previous;
                            displayValue(selectedValue);
                            dropDownPopup.selectPosition(adapter.getPosition(selectedValue));
                        } else if (adapter.getCount() > 0) {
                            Object oldVal = selectedValue;
                            selectedValue = adapter.getItem(0);
                            displayValue(selectedValue);
                            dropDownPopup.selectPosition(0);
                            onItemChanged(oldVal, selectedValue);
                        } else {
                            selectedValue = null;
                        }
                    }
                }
                // clear() removed the pending value too, so it is added back here, before validity
                // is updated.
                addPendingToAdapter();
                updateValidity();
                adapter.notifyDataSetChanged();
            }
        };
        updatePopup.run();
    }

    public AbstractDropDownController getDropDownPopup() {
        return dropDownPopup;
    }

    public void resetDropDownPopup() {
        AbstractDropDownController controller = getDropDownPopup();
        if (controller != null) {
            controller.updateText();
        }
    }

    @Override
    public void setValue(Object value) {
        // A value missing from values is appended through updateValues first; for example, values
        // [A, B] with setValue(C) rebuilds from [A, B, C], so the adapter holds C before the
        // parent stores it.
        if (values == null) {
            values = new ArrayList();
        }
        if (canAddValue(value)) {
            List newValues = new ArrayList(values);
            newValues.add(value);
            updateValues(newValues);
        }
        super.setValue(value);
        setDropDownMode(isEditable() || isValidValue(value) && hasSingleItem());
    }

    public class DropDownPopupSelector extends AbstractDropDownController {
        public DropDownPopupSelector(SpinnerPopupCallbacks hostController) {
            super(hostController);
        }

        @Override
        public void onSelectionChanged(Object previous, Object current) {
            // The field is reset before listeners hear of the change, and the text and validity
            // are updated afterwards.
            OrderDropDownParamItem.this.onReset();
            OrderDropDownParamItem.this.onSelectionChanged(previous, current);
            updateText();
            OrderDropDownParamItem.this.updateValidity();
        }

        @Override
        public void showDropDown(Activity context, View anchor) {
            OrderDropDownParamItem.this.onReset();
            super.showDropDown(context, anchor);
        }
    }

    /**
     * Bridges the popup controller to this field: the text view, anchor, parent group and adapter
     * come from the field, and the popup's callbacks are routed to the field's hooks.
     */
    public class SpinnerPopupCallbacks extends OrderFieldViews.FieldHostAdapter implements AbstractDropDownController.DropDownHost {

        public SpinnerPopupCallbacks(OrderFieldViews presenter) {
            super(presenter);
        }

        @Override
        public String getTitle() {
            // The popup title is the preset name, which logs as unsupported and is empty unless a
            // subclass overrides getPresetName.
            return OrderDropDownParamItem.this.getPresetName();
        }

        @Override
        public Activity context() {
            return OrderDropDownParamItem.this.getHost().getActivity();
        }

        @Override
        public void setMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode mode) {
            OrderDropDownParamItem.this.handleDropDownModeChange(mode);
        }

        @Override
        public void refreshView() {
            // A view refresh from the popup opens the preset editor hook.
            OrderDropDownParamItem.this.openPresetEditor();
        }

        @Override
        public String formatItem(Object item) {
            return OrderDropDownParamItem.this.formatValue(item);
        }

        @Override
        public void openDecisionMaker() {
            OrderDropDownParamItem.this.showDecisionMakerEditor();
        }

        @Override
        public void clearSelection() {
            // Clearing goes through setValue(null); canAddValue rejects null, so values stays
            // unchanged.
            OrderDropDownParamItem.this.setValue(null);
        }

        @Override
        public TextView getTextView() {
            return summaryView;
        }

        @Override
        public ViewGroup getParentGroup() {
            return OrderDropDownParamItem.this.getHost().contentView();
        }

        @Override
        public View getAnchorView() {
            return OrderDropDownParamItem.this.getPrimaryView();
        }

        @Override
        public void notifyClosed() {
            // Closing the popup calls the IBot editor hook.
            OrderDropDownParamItem.this.openIBotEditor();
        }

        @Override
        public float measureItem(TextPaint paint, Object item) {
            String itemText = formatItem(item);
            return paint.measureText(itemText);
        }

        @Override
        public Rect getExpandedArea() {
            return popupOffset;
        }

        @Override
        public ArrayAdapter createAdapter() {
            // Hands over the field's existing adapter, so the popup and the field share one list.
            return adapter;
        }

        @Override
        public Object itemForText(String text) {
            return OrderDropDownParamItem.this.findValueByText(text);
        }

        @Override
        public Rect getDropDownRect() {
            return arrowOffset;
        }

        @Override
        public boolean isEnabled() {
            // The popup is enabled only while the field is visible and valid.
            return OrderDropDownParamItem.this.isVisibleAndValid();
        }
    }
}
