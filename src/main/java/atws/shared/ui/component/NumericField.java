package atws.shared.ui.component;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

/**
 * A number field: a value view (shown between its prefix and suffix, and typed into when the
 * field is editable) with its label, inside a container view. The value is kept within the range
 * given by setRange; listener hears each change that the user types.
 */
public class NumericField {

    /** Hears the value that the user typed into a field. */
    public interface ValueListener {
        void onValueChanged(NumericField field, float value);
    }

    public final View container;
    public final TextView valueView;
    public final TextView labelView;
    public final ValueListener listener;
    public float min = -Float.MAX_VALUE;
    public float max = Float.MAX_VALUE;
    public float step = 1;
    public float value;
    public String prefix = "";
    public String suffix = "";
    private boolean m_showing;

    public NumericField(View root, int containerId, int valueId, boolean editable, ValueListener listener, int labelId) {
        container = root.findViewById(containerId);
        valueView = (TextView) root.findViewById(valueId);
        labelView = (TextView) root.findViewById(labelId);
        this.listener = listener;
        valueView.setEnabled(editable);
        if (editable) {
            valueView.addTextChangedListener(new atws.shared.ui.SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (!m_showing) {
                        onTyped(s.toString());
                    }
                }
            });
        }
    }

    /** The text typed (prefix and suffix aside) becomes the value, within the range. */
    public final void onTyped(String text) {
        String number = text.replaceAll("[^0-9.\\-]", "");
        try {
            value = clamp(Float.parseFloat(number));
        } catch (NumberFormatException e) {
            return;
        }
        if (listener != null) {
            listener.onValueChanged(this, value);
        }
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = clamp(value);
        show(prefix + format(this.value) + suffix);
    }

    /** The field is empty again; its value is the nearest to 0 that the range allows. */
    public void reset() {
        value = clamp(0);
        show("");
    }

    /** The value stays between min and max; step is the "up/down" increment. */
    public void setRange(float min, float max, float step) {
        this.min = min;
        this.max = max;
        this.step = step;
        value = clamp(value);
    }

    public void setTextSize(int value) {
        valueView.setTextSize(value);
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix != null ? prefix : "";
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix != null ? suffix : "";
    }

    public final float clamp(float v) {
        return Math.max(min, Math.min(max, v));
    }

    private void show(String text) {
        m_showing = true;
        valueView.setText(text);
        m_showing = false;
    }

    private static String format(float v) {
        return v == (long) v ? String.valueOf((long) v) : String.valueOf(v);
    }

    /**
     * A field for a distance below a value: setRange takes the distances (the nearest and the
     * farthest, both given as the field's own bounds with the farthest negated), and the values
     * run from -farthest up to -nearest.
     */
    public static class ToleranceField extends NumericField {

        public ToleranceField(View root, int containerId, int valueId, boolean editable, ValueListener listener, int labelId) {
            super(root, containerId, valueId, editable, listener, labelId);
        }

        @Override
        public void setRange(float nearest, float farthest, float step) {
            super.setRange(farthest, -nearest, step);
        }
    }
}
