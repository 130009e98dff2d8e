package atws.shared.ui.component;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.dalvarel.SliderEditorDialog;
import app.resources2.ResourceStrings;
import atws.app.R;

/**
 * The value wheel of the editor dialogs: rows of values around the current one, each a step (of
 * the model) apart and within its bounds. A tap on another row makes it current, a tap on the
 * current row confirms it; a value can also be typed into the editor under the rows.
 */
public class BaseRowHolder extends MarketDataSubscriber {

    static final int DEFAULT_ROWS = SliderColorState.DEFAULT_ROWS;

    private final ViewGroup m_container;
    private final LinearLayout m_rows;
    private final QuantityEditor m_editor;
    private SliderColorState m_model;
    private Double m_value;
    private SliderEditorDialog.ControlCallbacks m_callbacks;

    public BaseRowHolder(ViewGroup container) {
        m_container = container;
        m_rows = new LinearLayout(container.getContext());
        m_rows.setOrientation(LinearLayout.VERTICAL);
        m_rows.setTag(BaseEditor.WHEEL_VIEW);
        removeWheelViews(container);
        container.addView(m_rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Subclasses may keep the editor they make; it is made before their own fields are set.
        m_editor = createPickerView(v -> {
            if (isTypedTextInvalid()) {
                Toast.makeText(m_container.getContext(), ResourceStrings.getString(R.string.INVALID_ENTRY), Toast.LENGTH_SHORT).show();
                return;
            }
            commit();
            if (m_callbacks != null) {
                m_callbacks.onConfirm();
            }
        }, ResourceStrings.getString(R.string.INVALID_ENTRY));
    }

    public ViewGroup getContainer() {
        return m_container;
    }

    public ViewGroup container() {
        return m_container;
    }

    /** A wheel made again in the same container replaces the rows and editor of the one before. */
    static void removeWheelViews(ViewGroup container) {
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            if (container.getChildAt(i).getTag() == BaseEditor.WHEEL_VIEW) {
                container.removeViewAt(i);
            }
        }
    }

    /**
     * The view for typing a value (its OK runs the listener): the editor by default.
     */
    public QuantityEditor createPickerView(View.OnClickListener listener, String selected) {
        return createEditor(listener, selected);
    }

    /**
     * The editor for typing a value, put into the container.
     */
    public QuantityEditor createEditor(View.OnClickListener okListener, String error) {
        return new BaseEditor(getContainer(), okListener, error);
    }

    public void setModel(SliderColorState model) {
        m_model = model;
        m_value = model != null ? model.getValue() : null;
        refresh();
    }

    public void setCallbacks(SliderEditorDialog.ControlCallbacks callbacks) {
        m_callbacks = callbacks;
    }

    public void setControlCallbacks(SliderEditorDialog.ControlCallbacks callbacks) {
        setCallbacks(callbacks);
    }

    public void setState(SliderColorState state) {
        setModel(state);
    }

    /** Shows the wheel with its current value. */
    public void show() {
        m_container.setVisibility(View.VISIBLE);
        refresh();
    }

    @Override
    public Double getValue() {
        return m_value;
    }

    /**
     * A number typed into the editor becomes the value.
     */
    @Override
    public void commit() {
        if (m_editor instanceof BaseEditor) {
            Double typed = parseValue(((BaseEditor) m_editor).getText());
            if (typed != null) {
                m_value = typed;
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        m_container.setEnabled(enabled);
        for (int i = 0; i < m_rows.getChildCount(); i++) {
            m_rows.getChildAt(i).setEnabled(enabled);
        }
    }

    @Override
    public View findView(int id) {
        return m_container.findViewById(id);
    }

    @Override
    public void refresh() {
        m_rows.removeAllViews();
        if (m_model == null) {
            return;
        }
        for (Double value : rowValues()) {
            TextView row = new TextView(m_container.getContext());
            row.setGravity(Gravity.CENTER);
            row.setText(format(value));
            boolean current = value.equals(m_value);
            row.setSelected(current);
            row.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
            row.setOnClickListener(v -> onRowClick(value));
            if (minRowChars() > 0) {
                row.setMinEms(minRowChars());
            }
            if (m_editor instanceof BaseEditor && ((BaseEditor) m_editor).itemResId() != 0) {
                row.setBackgroundResource(((BaseEditor) m_editor).itemResId());
            }
            m_rows.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (m_editor != null && m_value != null) {
            m_editor.setText(format(m_value));
        }
    }

    /**
     * The values of the rows, top to bottom: the current one in the middle, larger ones above.
     */
    public List<Double> rowValues() {
        List<Double> values = new ArrayList<>();
        double current = SliderColorState.isValid(m_value) ? m_value : 0;
        int rows = m_model.getRows() > 0 ? m_model.getRows() : DEFAULT_ROWS;
        int half = (rows - 1) / 2;
        Double max = m_model.getMaximum();
        Double min = m_model.getMinimum();
        double up = current;
        for (int i = 0; i < half; i++) {
            up = up + m_model.getStep(up, true);
            if (max != null && up > max) {
                break;
            }
            values.add(0, up);
        }
        values.add(current);
        double down = current;
        for (int i = 0; i < rows - 1 - half; i++) {
            down = down - m_model.getStep(down, false);
            if (min != null && down < min) {
                break;
            }
            values.add(down);
        }
        return values;
    }

    private void onRowClick(Double value) {
        if (value.equals(m_value)) {
            if (m_callbacks != null) {
                m_callbacks.onConfirm();
            }
        } else {
            m_value = value;
            refresh();
        }
    }

    private boolean isTypedTextInvalid() {
        if (!(m_editor instanceof BaseEditor)) {
            return false;
        }
        String text = ((BaseEditor) m_editor).getText();
        return text != null && !text.isEmpty() && parseValue(text) == null;
    }

    /** The least width of a row, in characters; 0 for none. */
    public int minRowChars() {
        return 0;
    }

    public String format(double value) {
        int digits = m_model != null ? m_model.getFractionDigits() : 0;
        return digits > 0 || value != Math.floor(value)
                ? String.format(java.util.Locale.US, "%." + Math.max(digits, 2) + "f", value)
                : String.valueOf((long) value);
    }

    /** The value of a typed text; null when it is no number. */
    public Double parseValue(String text) {
        try {
            return text == null || text.isEmpty() ? null : Double.valueOf(text.replace(",", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
