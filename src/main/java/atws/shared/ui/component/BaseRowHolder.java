package atws.shared.ui.component;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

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

    static final int DEFAULT_ROWS = 5;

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
        container.addView(m_rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Subclasses may keep the editor they make; it is made before their own fields are set.
        m_editor = createEditor(v -> {
            commit();
            if (m_callbacks != null) {
                m_callbacks.onConfirm();
            }
        }, ResourceStrings.getString(R.string.INVALID_ENTRY));
    }

    public ViewGroup getContainer() {
        return m_container;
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

    @Override
    public Object getValue() {
        return m_value;
    }

    /**
     * A number typed into the editor becomes the value.
     */
    @Override
    public void commit() {
        if (m_editor instanceof BaseEditor) {
            Double typed = parse(((BaseEditor) m_editor).getText());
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

    public String format(double value) {
        int digits = m_model != null ? m_model.getFractionDigits() : 0;
        return digits > 0 || value != Math.floor(value)
                ? String.format(java.util.Locale.US, "%." + Math.max(digits, 2) + "f", value)
                : String.valueOf((long) value);
    }

    private static Double parse(String text) {
        try {
            return text == null || text.isEmpty() ? null : Double.valueOf(text.replace(",", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
