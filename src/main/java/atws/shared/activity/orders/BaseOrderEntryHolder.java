package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import orders.OrderKey;
import orders.OrderRulesResponse;
import text.StringUtils;

/**
 * Base of the regular order entry's value rows (prices, quantities, amounts): a field of the
 * order entry data holder, built on the row's view with the label view and up to five value views
 * that the subclass names. It joins the list of rows it is given.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class BaseOrderEntryHolder extends OrderFieldBase {

    /**
     * How the user changed the value: typed it, picked it from a list, or stepped it.
     */
    public interface TouchListener {
        void onKeyboard();

        void onDropdown();

        void onSpinner();
    }

    /**
     * The views of a row of the order entry, for rows that add views of their own.
     */
    public static class ViewHolder extends OrderFieldViews {
        public ViewHolder(BaseOrderEntryHolder holder, FieldViewsBuilder builder) {
            super(holder, builder);
        }
    }

    public final OrderEntryDataHolder dataHolder;
    public TouchListener touchListener;

    public BaseOrderEntryHolder(OrderEntryDataHolder holder, Activity activity, List rows, View parent, int labelId, int primaryId,
                                int secondaryId, int tertiaryId, int quaternaryId, int quinaryId, ValueListener listener) {
        super(new FieldViewsBuilder()
                .setActivity(activity)
                .setView(parent)
                .setLabelViewId(labelId)
                .setPrimaryViewId(primaryId)
                .setSecondaryViewId(secondaryId)
                .setTertiaryViewId(tertiaryId)
                .setQuaternaryViewId(quaternaryId)
                .setQuinaryViewId(quinaryId)
                .setCallbacks(listener)
                .setDataSource(holder != null ? holder.getOrderEntryHost() : null));
        dataHolder = holder;
        if (rows != null) {
            rows.add(this);
        }
        // the row's minus and plus (its secondary and tertiary views) step the value
        View minus = parent != null ? parent.findViewById(secondaryId) : null;
        View plus = parent != null ? parent.findViewById(tertiaryId) : null;
        if (minus != null && plus != null) {
            minus.setOnClickListener(v -> adjustValue(false));
            plus.setOnClickListener(v -> adjustValue(true));
        }
    }

    public OrderEntryDataHolder getDataHolder() {
        return dataHolder;
    }

    public void touchListener(TouchListener listener) {
        touchListener = listener;
    }

    /**
     * Takes a value the user typed or stepped to: it is stored and shown, then the listener hears
     * of it. A value read from the order goes through applyValue(Object) instead.
     */
    public void applyValue(Double value) {
        setValue(value);
        getRows().onChange(this, value);
    }

    /**
     * The view id of the row's title (the trailing rows name theirs); 0: none. The layout gives the title's text.
     */
    public int getTitleId() {
        return 0;
    }

    /** The row's editor, or null when its primary view is no text editor. */
    public EditText getEditText() {
        View view = getPrimaryView();
        return view instanceof EditText ? (EditText) view : null;
    }

    /** The text in the row's editor, or null without one. */
    public String getEnteredText() {
        EditText editText = getEditText();
        return editText != null ? editText.getText().toString() : null;
    }

    /** Shows the text in the row. */
    public void showText(String text) {
        setDisplayText(text);
    }

    /** Steps the value one increment up or down (the row's plus and minus). */
    public void adjustValue(boolean up) {
    }

    /** Takes the text typed in the row's editor. */
    public void applyTypedText(String text) {
        Object value = parseValue(text);
        setValue(value);
        getRows().onChange(this, value);
    }

    /** Opens the row's editor dialog next to the anchor. */
    public void openEditor(Activity activity, View anchor) {
    }

    /** The text the row shows for a value. */
    public String toDisplayString(Object value) {
        return formatValue(value);
    }

    /** The text the row shows for a value; a numeric row shows its own placeholders here. */
    public String formatDisplay(Object value) {
        return toDisplayString(value);
    }

    @Override
    public void displayValue(Object value) {
        showText(value != null ? formatDisplay(value) : "");
    }

    /** Shows the value again without changing it. */
    public void updateDisplay(Object value) {
        displayValue(value);
    }

    /** The row's text editor (null without one). */
    public EditText getEditor() {
        return getEditText();
    }

    public EditText getEditView() {
        return getEditText();
    }

    /** The text in the row's editor; empty without one. */
    public String getEditorText() {
        String text = getEnteredText();
        return text != null ? text : "";
    }

    public void setEditorText(String text) {
        EditText editText = getEditText();
        if (editText != null) {
            editText.setText(text);
        }
    }

    /** Whether the user may edit the row now: it is enabled and not read-only. */
    public boolean isEnabledForEdit() {
        return isEnabled() && !isReadOnly();
    }

    /** Lets the user type in the row's editor, or not. */
    public void setEditEnabled(boolean enabled) {
        EditText editText = getEditText();
        if (editText != null) {
            editText.setEnabled(enabled);
        }
    }

    /** The row's enabled state changed (setEnabled). */
    public void onEnabledChanged(boolean enabled) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        onEnabledChanged(enabled);
    }

    /** Puts the row back to its default value; true when it did. */
    public boolean resetValue() {
        setValue(getDefaultValue());
        return true;
    }

    /** Stores and shows a value (a row that stores it otherwise overrides it). */
    public void setValue2(Object value) {
        setValue(value);
    }

    /** Shows the value that the data holder holds for the row. */
    public void setValueFromHolder(Double value) {
        setValue2(value);
    }

    /** Reads the row's value from the data holder again; rows that show a value of the holder override it. */
    public void refreshFromHolder() {
    }

    /** The rules of the order: kept for the row. */
    public void setRules(OrderRulesResponse rules) {
        setOrderRules(rules);
    }

    /** The value that the text stands for: a number, or null. */
    public Double parseInput(String text) {
        Object value = parseValue(text);
        return value instanceof Double ? (Double) value : null;
    }

    /** The row's price (its current value). */
    public Object getCurrentPrice() {
        return getCurrentValue();
    }

    /** Opens the row's price editor next to the view. */
    public void showPriceDialog(Activity activity, View anchor) {
        openEditor(activity, anchor);
    }

    /** The order's side for the row's editors: the order entry's data holder. */
    public OrderEntryDataHolder getOrderSideAware() {
        return dataHolder;
    }

    public OrderSideAware getPriceEditorOptions() {
        return getOrderSideAware();
    }

    /** The field tag (FieldTags id) of the row; 0 for none. */
    public int getFieldType() {
        return 0;
    }

    /** The rules option the row stands for (getOrderField); null for none. */
    public OrderKey getOrderEntryType() {
        return getOrderField();
    }

    /** The rules option of the field; null for none. */
    public OrderKey getOrderField() {
        return null;
    }

    /** Whether the row shows its hint apart from the editor. */
    public boolean hasSeparateHint() {
        return false;
    }

    /** Empties the row; true when it did. */
    public boolean clearValue() {
        setValue(null);
        return true;
    }

    /** The text of the row's current value. */
    public String getValueText() {
        return formatValue(getCurrentValue());
    }

    /** The text typed in the row's editor. */
    public String getTextInput() {
        return getEditorText();
    }

    /** The text the empty editor shows. */
    public void setEmptyText(String text) {
        EditText editText = getEditText();
        if (editText != null) {
            editText.setHint(text);
        }
    }

    /** While the editor has the focus it shows no placeholder; else the row's hint. */
    public void updatePlaceholder(boolean isFocused) {
        setEmptyText(isFocused ? null : getHint());
    }

    /** Shows again whether the value is valid. */
    public void refreshState() {
        updateValidity();
    }

    /** Whether the row takes the value. */
    public boolean canAcceptValue(Object value) {
        return isValidValue(value);
    }

    /** Whether the row's price editor offers a split of the order; none does unless it says so. */
    public boolean isSplitEnabled() {
        return false;
    }

    /** The id of the row's value view; 0 for none. */
    public int getResourceId() {
        return 0;
    }

    /** The field tag (FieldTags id) of the row: the same as getFieldType(). */
    public int getFieldTagId() {
        return getFieldType();
    }

    public boolean readOnly;
    public boolean alwaysEditable;

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    /** The row shows its value without letting it be typed. */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        setEditEnabled(!readOnly);
    }

    @Override
    public boolean isEditable() {
        return alwaysEditable || super.isEditable();
    }

    /** The row stays editable whatever state the order is in. */
    public void setAlwaysEditable(boolean alwaysEditable) {
        this.alwaysEditable = alwaysEditable;
    }

    /** The order entry went into (true) or out of its edit state: the row is editable only in it. */
    public void onEditStateChanged(boolean isEditState) {
        setEditable(isEditState);
    }

    /** The row's mode (e.g. shares or cash) changed: the value is shown again in the new mode. */
    public void onModeChanged(boolean forceColorStateUpdate) {
        displayValue(getValue());
    }

    /** The id of the row's value view; 0 for none. */
    public int getValueViewId() {
        return 0;
    }

    /** The field tag (FieldTags id) of the row: the same as getFieldType(). */
    public int getFieldTag() {
        return getFieldType();
    }

    /** The views of the row. */
    public OrderFieldViews getItemHolder() {
        return getPresenter();
    }

    public boolean validationEnabled = true;
    public boolean editing;
    public Object originalValue;

    /** Whether the row's value is checked (and shown as invalid when it fails). */
    public void setValidationEnabled(boolean enabled) {
        validationEnabled = enabled;
        if (enabled) {
            updateValidity();
        }
    }

    /** Shows the value as invalid, or as valid again. */
    public void setErrorShown(boolean shown) {
        setDisplayValid(!shown);
    }

    /** Takes a value from the row's editor: it is stored and shown, then the listener hears of it. */
    public void commitValue(Object value) {
        setValue(value);
        getRows().onChange(this, value);
    }

    /** The value the row held when its editing began. */
    public Object getOriginalValue() {
        return originalValue;
    }

    public boolean isEditing() {
        return editing;
    }

    /** Editing begins (the value it began with is kept) or ends. */
    public void setEditing(boolean editing) {
        if (editing && !this.editing) {
            originalValue = getValue();
        }
        this.editing = editing;
    }

    public void startEditing() {
        setEditing(true);
    }

    /** Whether an existing order is being modified (not a new one entered). */
    public boolean isModifying() {
        return dataHolder != null && !dataHolder.isNewOrder();
    }

    /** The row's editor was opened (true) or closed. */
    public void onEditorVisibilityChanged(boolean visible) {
    }

    public void onEditorShown() {
        onEditorVisibilityChanged(true);
    }

    public void onEditorDismissed() {
        onEditorVisibilityChanged(false);
    }

    /** The order rules came: the row takes them. */
    public void onRulesReceived(OrderRulesResponse rules) {
        setRules(rules);
    }

    /** The text of a value in the row. */
    public String toDisplayText(Object value) {
        return formatDisplay(value);
    }

    public String formatDisplayQuantity(Double value) {
        return formatDisplay(value);
    }

    /** Shows the value without storing it. */
    public void renderValue(Double value) {
        displayValue(value);
    }

    /** The row's data (e.g. its text) changed: it is shown again. */
    public void notifyDataChanged() {
        displayValue(getValue());
    }

    /** The listener hears of the row's value. */
    public void notifyValueChanged() {
        getRows().onChange(this, getValue());
    }

    /** The row's value counts as changed by the user, or not. */
    public void setModified(boolean modified) {
        setChanged(modified);
    }

    /** The row's enabled state follows the order's state again. */
    public void updateState() {
        refreshEnabledState();
    }

    /** Whether the row takes negative values, zero, and only whole steps. */
    public boolean allowsNegative() {
        return true;
    }

    public boolean allowsZero() {
        return true;
    }

    public boolean usesIntegerStep() {
        return false;
    }

    /** Draws the eye to the view: it fades out and in once. */
    public void showBlink(Activity activity, View view) {
        if (view != null) {
            view.setAlpha(0.3f);
            view.animate().alpha(1f).setDuration(400).start();
        }
    }

    /** The id of the row's view; 0 for none. */
    public int getRowId() {
        return 0;
    }

    /** The view that shows the row's price (its editor). */
    public EditText getPriceView() {
        return getEditText();
    }

    /** The layout of the row; 0 keeps the given one. */
    public int getFieldLayoutId() {
        return 0;
    }

    /** The colour of the row's value text; 0 keeps the layout's. */
    public int getTextColor() {
        return 0;
    }

    /** Whether the row can offer the algo (midprice) order type; only the price row can. */
    public boolean canUseAlgoType() {
        return false;
    }

    public boolean isAlgoTypeAvailable() {
        return false;
    }

    /** Numeric rows hold a number, a Double unless the row says otherwise: empty text is no value. */
    @Override
    public Object parseValue(String text) {
        return StringUtils.isEmpty(text) ? null : OrderEntryUtils.parseDoubleOrNull(text.trim());
    }

    @Override
    public String formatValue(Object value) {
        return value != null ? value.toString() : "";
    }

    @Override
    public Object getCurrentValue() {
        return getValue();
    }

    @Override
    public void showValue(Object value) {
    }
}
