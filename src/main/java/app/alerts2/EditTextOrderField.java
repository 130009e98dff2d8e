/*
 * Binds an order field's value to an EditText as plain strings. Parsing returns the text
 * unchanged, and formatting goes through formatText, which also passes text through unless a
 * subclass overrides it. populate attaches a text watcher that reports each text change to the
 * field's value listener. showValue and setDisplayText both write through applyText, so setting
 * text from code reaches that listener too.
 */
package app.alerts2;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import atws.shared.activity.orders.FieldViewsBuilder;
import atws.shared.activity.orders.OrderFieldBase;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.BaseUIUtil;

import java.util.List;

/**
 * Base for order fields edited in an EditText.
 */
public abstract class EditTextOrderField extends OrderFieldBase {
    /**
     * The value listener is whatever the field's getRows returns.
     */
    public static OrderFieldBase.ValueListener getListener(EditTextOrderField field) {
        return field.getRows();
    }

    public EditTextOrderField(
            Activity activity,
            View view,
            int primaryViewId,
            int labelViewId,
            OrderFieldBase.ValueListener callbacks) {
        super(new FieldViewsBuilder()
                .setActivity(activity)
                .setView(view)
                .setPrimaryViewId(primaryViewId)
                .setLabelViewId(labelViewId)
                .setCallbacks(callbacks));
    }

    public final EditText getEditText() {
        return (EditText) getPrimaryView();
    }

    @Override
    public String parseValue(String text) {
        return text;
    }

    public String formatText(String text) {
        return text;
    }

    @Override
    public String getCurrentValue() {
        return getEditText().getText().toString();
    }

    public void applyText(String text) {
        getEditText().setEnabled(!isEditable());
        getEditText().setFocusable(!isEditable());
        getEditText().setText(text);
    }

    @Override
    public String formatValue(Object value) {
        // Values must be Strings; any other type fails the cast.
        String v = (String) value;
        return formatText(v);
    }

    @Override
    public void populate(Activity activity, List items) {
        super.populate(activity, items);

        // Added on each populate call, so calling populate twice attaches two watchers and each
        // change is reported twice.
        getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                getListener(EditTextOrderField.this).onChange(EditTextOrderField.this, editable.toString());
            }
        });
    }

    @Override
    public void onReset() {
        super.onReset();
        // The text is bold while the field is visible and valid, and normal otherwise.
        BaseUIUtil.setBoldOrNormal(getEditText(), isVisibleAndValid());
    }

    @Override
    public void showValue(Object v) {
        applyText((String) v);
    }

    @Override
    public void setDisplayText(String text) {
        applyText(text);
    }
}
