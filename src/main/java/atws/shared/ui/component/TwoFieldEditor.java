package atws.shared.ui.component;

import android.view.View;

import cb.ActionsLoader;

import h5.ViewIds;

/**
 * Editor allowing to set pair of values.
 */
public class TwoFieldEditor {

    /**
     * Second field.
     */
    public final NumericField secondField;

    /**
     * Multiplier for values displayed in fields.
     */
    public final int scale;

    /**
     * First field.
     */
    public final NumericField firstField;

    /**
     * Constructor.
     * @param root layout.
     * @param rootResId id of root item.
     * @param listener listener for value change events.
     */
    public TwoFieldEditor(View root, int rootResId, NumericField.ValueListener listener) {
        // Scale 1 means field values are used as they are.
        this(root, rootResId, 1, listener);
    }

    /**
     * Constructor with a multiplier for displayed values.
     * @param root layout
     * @param rootResId id of root item.
     * @param listener listener for value change events.
     */
    public TwoFieldEditor(View root, int rootResId, int scale, NumericField.ValueListener listener) {
        // Field ids are looked up only inside the rootResId view, so several editors can share one
        // layout.
        root = root.findViewById(rootResId);
        // The first field is a ToleranceField and the second a plain NumericField.
        firstField = new NumericField.ToleranceField(root, ViewIds.first_field_container, ViewIds.first_field_value, true, listener, ViewIds.first_field_label);
        secondField = new NumericField(root, ViewIds.second_field_container, ViewIds.second_field_value, true, listener, ViewIds.second_field_label);
        this.scale = scale;
    }

    /**
     * Reset both fields.
     */
    public void resetFields() {
        firstField.reset();
        secondField.reset();
    }

    /**
     * First field value (taking into account scale).
     */
    public float getFirstValue() {
        // The field holds the displayed value; e.g. scale 100 and a shown 0.5 give 50.
        return firstField.getValue() * scale;
    }

    /**
     * Second field value (taking into account scale).
     */
    public float getSecondValue() {
        return secondField.getValue() * scale;
    }

    /**
     * Set values for both fields.
     * @param firstV first value
     */
    public void setValues(float firstV, float secondV) {
        setFirstValue( firstV );
        setSecondValue(secondV);
    }

    /**
     * Set field text size.
     * @param value size
     */
    public void setTextSize(int value) {
        firstField.setTextSize(value);
        secondField.setTextSize(value);
    }

    /**
     * Set first value (taking into account scale).
     */
    public void setFirstValue(float value) {
        // Inverse of getFirstValue. Scale must be non-zero, or the float division gives infinity
        // or NaN.
        firstField.setValue(value / scale);
    }

    /**
     * Set range limits of both fields and the "up/down" increment.
     */
    public void setRange(float limit1, float limit2, float step) {
        // Step is converted to display units first; e.g. step 50 with scale 100 becomes 0.5.
        step /= scale;
        // The first field gets limit1 negated while limit2 stays positive; e.g. limit1 200 with
        // scale 100 gives -2.
        firstField.setRange(step, -(limit1 / scale), step);
        secondField.setRange(step, limit2 / scale, step);
    }

    /**
     * Restore range from {@link ActionsLoader.Range}
     */
    public void applyRange(ActionsLoader.Range range) {
        // Range min goes to the first field, negated, and max goes to the second.
        setRange(range.getMin(), range.getMax(), range.getStep());
    }

    /**
     * Set prefix.
     */
    public void setPrefix(String prefix) {
        firstField.setPrefix(prefix);
        secondField.setPrefix(prefix);
    }

    /**
     * Set suffix.
     */
    public void setSuffix(String suffix) {
        firstField.setSuffix(suffix);
        secondField.setSuffix(suffix);
    }

    /**
     * Set second value (taking into account scale).
     */
    public void setSecondValue(float value) {
        secondField.setValue(value / scale);
    }
}
