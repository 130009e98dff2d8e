/*
 * A quantity row for the order editor, with an edit field, a label, and optional increment and
 * decrement buttons that repeat while held. Typed text reaches the host OrderEditorBase through
 * EditorTextWatcher, which parses it and calls setValueAndRefresh only while enabled. Values the
 * code displays go through commitValue, which turns the watcher off around host.showValue so shown
 * text is not read back as input. Button presses, including accessibility clicks, run through the
 * RepeatTouchListener helpers into onPressChanged, which informs both the host and the quantity
 * model. Visibility, background and label colour follow the disabled and valid flags passed in by
 * the base class.
 */
package activity.orders.editor;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;

import app.orderedit.OrderQuantityModel;
import atws.app.R;
import atws.shared.activity.orders.FieldViewsBuilder;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.activity.orders.RepeatTouchListener;
import atws.shared.activity.orders.oe2.Oe2EditorType;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.BaseUIUtil;
import app.resources2.ResourceStrings;
import text.StringUtils;

public class ImpactQuantityRow extends OrderFieldViews implements RepeatTouchListener.PressCallback, AccountSelectionListener {

    /**
     * Null until setQuantityModel is called. updateFieldVisibility, onEditorFocusChange and
     * onPressChanged use it without a null check, so it must be set before any of them runs.
     */
    public OrderQuantityModel quantityModel;
    public final Oe2EditorType editorType;
    public final EditorTextWatcher editorWatcher;
    public final View plusMinusContainer;
    public final View editorContainer;
    public final View decrementView;
    public final View incrementView;
    public final RepeatTouchListener incrementTouchHelper;
    public final RepeatTouchListener decrementTouchHelper;
    public final Drawable activeBackground;
    public final Drawable invalidBackground;

    public ImpactQuantityRow(Oe2EditorType type, OrderEditorBase host, FieldViewsBuilder builder) {
        super(host, builder);

        editorType = type;

        final View root = getRootView();
        // The quinary id gives the decrement button and the quaternary id gives the increment
        // button. A null id leaves that view null, and its touch helper is then null as well.
        decrementView = !StringUtils.isNull(builder.getQuinaryViewId()) ? root.findViewById(builder.getQuinaryViewId()) : null;
        incrementView = !StringUtils.isNull(builder.getQuaternaryViewId()) ? root.findViewById(builder.getQuaternaryViewId()) : null;

        // Each helper exists only when its button view exists, and it reports presses back to this
        // row through onPressChanged.
        incrementTouchHelper = incrementView != null ? new RepeatTouchListener(true, this) : null;
        decrementTouchHelper = decrementView != null ? new RepeatTouchListener(false, this) : null;
        // The watcher exists exactly when there is an edit view. It starts disabled, so typing has
        // no effect until the first commitValue turns it on.
        editorWatcher = getEditView() != null ? new EditorTextWatcher(host) : null;
        activeBackground = AppCompatResources.getDrawable(builder.getActivity(), R.drawable.impact_order_edit_row_background);
        invalidBackground = new ColorDrawable(ResourceStrings.getColor(R.color.order_entry_invalid_row_background));
        plusMinusContainer = root.findViewById(R.id.impact_plus_minus_container);
        editorContainer = root.findViewById(R.id.impact_editor_component_container);

        View focusView = getFocusView();
        if (focusView != null) {
            // Routes focus gain on the focus view to the onEditorFocused hook. Focus loss is
            // ignored here.
            focusView.setOnFocusChangeListener(this::onFocusChange);
        }
    }

    @Override
    public TextFieldView createFieldView(TextView view) {
        return new ColorLabelStyler(view);
    }

    /**
     * Subclasses can override this to hide the plus/minus container while the row is enabled. Here
     * it never hides it.
     */
    public boolean shouldHidePlusMinus() {
        return false;
    }

    @Override
    public void updateFieldVisibility(boolean disabled, boolean isAtLeastVisible) {
        super.updateFieldVisibility(disabled, isAtLeastVisible);

        if (incrementView != null) {
            BaseUIUtil.setVisible(incrementView, !disabled);
        }
        if (decrementView != null) {
            BaseUIUtil.setVisible(decrementView, !disabled);
        }

        if (getAuxView() != null) {
            BaseUIUtil.setVisible(getAuxView(), !disabled);
        }
        if (plusMinusContainer != null) {
            // The container is shown only when the row is enabled and no subclass hides it.
            BaseUIUtil.setVisible(plusMinusContainer, !disabled && !shouldHidePlusMinus());
        }
        if (editorContainer != null) {
            BaseUIUtil.setVisible(editorContainer, !disabled);
        }
        TextView labelView = getTextView();
        if (labelView != null) {
            // The label stays enabled on a disabled row when the model asks for it. For example,
            // disabled=true with isLabelEnabled=true still enables it.
            labelView.setEnabled(getQuantityModel().isLabelEnabled() || !disabled);
        }
    }

    @Override
    public void applyBackground(boolean valid, View container) {
        // A valid row gets the shared row drawable; an invalid row gets a flat colour fill.
        container.setBackground(valid ? activeBackground : invalidBackground);
    }

    @Override
    public void initChild() {
        super.initChild();
        if (incrementView != null) {
            incrementView.setOnTouchListener(incrementTouchHelper);
            // Replaces the click accessibility action, so an accessibility click fires one step
            // through postFire instead of going through touch repeat.
            ViewCompat.replaceAccessibilityAction(incrementView, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, null, this::onIncrementAction);
        }
        if (decrementView != null) {
            decrementView.setOnTouchListener(decrementTouchHelper);
            ViewCompat.replaceAccessibilityAction(decrementView, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, null, this::onDecrementAction);
        }
        if (getEditView() instanceof EditText) {
            EditText editor = (EditText) getEditView();
            // Focusing the editor does not open the soft keyboard, and selects its whole text.
            editor.setShowSoftInputOnFocus(false);
            editor.setSelectAllOnFocus(true);
            // This listener replaces any focus listener the editor had before.
            editor.setOnFocusChangeListener((v, hasFocus) -> onEditorFocusChange(editor, v , hasFocus));
            editor.addTextChangedListener(getEditorWatcher());
        }
    }

    public final boolean onIncrementAction(View v, AccessibilityViewCommand.CommandArguments args) {
        // Returning true reports the accessibility action as handled.
        incrementTouchHelper.postFire();
        return true;
    }

    public final boolean onDecrementAction(View v, AccessibilityViewCommand.CommandArguments args) {
        decrementTouchHelper.postFire();
        return true;
    }

    /**
     * Both gaining and losing focus redisplay the host's current value through commitValue, which
     * also enables the watcher. Gaining focus also selects all text and tells the model which
     * editor type has focus.
     */
    public final void onEditorFocusChange(EditText editor, View view, boolean hasFocus) {
        if (hasFocus) {
            commitValue(getHost().getCurrentValue());
            editor.selectAll();
            getQuantityModel().focusEditor(getEditorType());
        } else {
            commitValue(getHost().getCurrentValue());
        }
    }

    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            onEditorFocused();
        }
    }

    public void onEditorFocused() {
        // Hook for subclasses; called when the focus view gains focus.
    }

    @Override
    public void onPrepare() {
        // Stops any repeat still running on either button.
        if (decrementTouchHelper != null) {
            decrementTouchHelper.stopRepeat();
        }
        if (incrementTouchHelper != null) {
            incrementTouchHelper.stopRepeat();
        }
    }

    public EditorTextWatcher getEditorWatcher() {
        return editorWatcher;
    }

    public OrderQuantityModel getQuantityModel() {
        return quantityModel;
    }

    public void setQuantityModel(OrderQuantityModel model) {
        this.quantityModel = model;
    }

    public Oe2EditorType getEditorType() {
        return editorType;
    }

    @Override
    public OrderEditorBase getHost() {
        return (OrderEditorBase) super.getHost();
    }

    /**
     * The order matters. If the watcher were enabled during showValue, the resulting text change
     * would be parsed and passed to setValueAndRefresh as if typed. The watcher is left enabled
     * afterwards even if it was disabled before the call.
     */
    public void commitValue(Object value) {
        this.disableEditorWatcher();
        this.getHost().showValue(value);
        this.enableEditorWatcher();
    }

    /**
     * Dereferences both buttons and the editor container without null checks, so all three must
     * exist. With true, the announcement is formatted with the quantity-mode string first and the
     * cash-mode string second; false swaps them.
     */
    public void updateModeLabels(boolean isAmountDisplayMode) {
        decrementView.setContentDescription(ResourceStrings.getString(isAmountDisplayMode ? R.string.DECREMENT_AMOUNT : R.string.DECREMENT_QUANTITY));
        incrementView.setContentDescription(ResourceStrings.getString(isAmountDisplayMode ? R.string.INCREMENT_AMOUNT : R.string.INCREMENT_QUANTITY));

        editorContainer.announceForAccessibility(
                ResourceStrings.formatString(
                        R.string.ACCESSIBILITY_QUANTITY_CASH_MODE_CHANGED,
                        ResourceStrings.getString(isAmountDisplayMode ? R.string.ACCESSIBILITY_QUANTITY_MODE : R.string.ACCESSIBILITY_CASH_MODE),
                        ResourceStrings.getString(!isAmountDisplayMode ? R.string.ACCESSIBILITY_QUANTITY_MODE : R.string.ACCESSIBILITY_CASH_MODE))
        );
    }

    public void disableEditorWatcher() {
        if (editorWatcher != null) {
            editorWatcher.disable();
        }
    }

    public void enableEditorWatcher() {
        if (editorWatcher != null) {
            editorWatcher.enable();
        }
    }

    public void setDisplayText(String displayedValue) {
        // Assumes the edit view is an EditText or null. The same text is also written to the text
        // view.
        EditText editText = (EditText) getEditView();
        if (editText != null) {
            editText.setText(displayedValue);
        }
        TextView textView = getTextView();
        if (textView != null) {
            textView.setText(displayedValue);
        }
    }

    /** The order parameter this row edits (its host). */
    public OrderEditorBase getOrderParamItem() {
        return getHost();
    }

    @Override
    public void setValueText(String text) {
        setDisplayText(text);
    }

    public void setRowSelected(boolean isSelected) {
        // Marks both the root view and the label field as selected or unselected.
        getRootView().setSelected(isSelected);
        getLabelField().setSelectedState(isSelected);
    }

    @Override
    public void onPressChanged(boolean isBoundaryReached) {
        // On each press, reports the boundary flag to the host, then tells the model which editor
        // type was pressed.
        getHost().unsupportedIncrement(isBoundaryReached);
        getQuantityModel().onEditorPress(getEditorType());
    }

    /**
     * Colours the label with the negative colour when invalid, and with the label colour state
     * list otherwise.
     */
    public class ColorLabelStyler extends TextFieldView {
        public final ColorStateList negativeColor;
        public final ColorStateList labelColor;

        public ColorLabelStyler(TextView view) {
            super(view);
            negativeColor = ColorStateList.valueOf(ContextCompat.getColor(view.getContext(), R.color.impact_negative_100));
            labelColor = AppCompatResources.getColorStateList(view.getContext(), R.color.oe2_param_label_color);
        }
        @Override
        public void applyTextColor(TextView view, boolean isInvalid) {
            view.setTextColor(isInvalid ? negativeColor : labelColor);
        }
    }

    public static class EditorTextWatcher extends SimpleTextWatcher {
        public OrderEditorBase presenter;
        /**
         * Starts disabled; only enable and disable change it.
         */
        public boolean enabled = false;

        public EditorTextWatcher(OrderEditorBase presenter) {
            this.presenter = presenter;
        }

        public void enable() {
            enabled = true;
        }

        public void disable() {
            enabled = false;
        }

        @Override
        public void onTextChanged(CharSequence cs, int start, int before, int count) {
            // Text changes made while disabled are dropped. They are neither parsed nor stored.
            if (enabled) {
                Object value = this.presenter.parseValue(cs.toString());
                presenter.setValueAndRefresh(value);
            }
        }
    }
}
