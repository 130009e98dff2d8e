package atws.shared.ui.component;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.study.ChartType;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of toggles, one per mode (a chart type shows its label), put into the given slot; one is selected at
 * a time and a tap on another tells the listener.
 */
public class ModeSelector {

    /**
     * Gives the context for the toggles and hears of the mode the user picked.
     */
    public interface Listener {
        Context context();

        void onToggle(Object mode);
    }

    private final Listener m_listener;
    private final Object[] m_modes;
    private final List<TextView> m_toggles = new ArrayList<>();
    private Object m_selected;

    /**
     * @param textSize toggle text size in sp
     * @param compact toggles take their text's width instead of sharing the row
     */
    public ModeSelector(Listener listener, int textSize, ViewGroup slot, boolean compact, Object[] modes) {
        m_listener = listener;
        m_modes = modes;
        Context context = listener.context();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics()));
        for (Object mode : modes) {
            TextView toggle = new TextView(context);
            toggle.setText(label(mode));
            toggle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            toggle.setGravity(Gravity.CENTER);
            toggle.setPadding(padding, padding, padding, padding);
            toggle.setOnClickListener(v -> onTap(mode));
            LinearLayout.LayoutParams params = compact
                    ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            row.addView(toggle, params);
            m_toggles.add(toggle);
        }
        slot.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Marks the mode as selected without telling the listener.
     */
    public void setSelectedMode(Object mode) {
        m_selected = mode;
        for (int i = 0; i < m_modes.length; i++) {
            TextView toggle = m_toggles.get(i);
            boolean selected = m_modes[i].equals(mode);
            toggle.setSelected(selected);
            toggle.setActivated(selected);
            toggle.setAlpha(selected ? 1f : 0.6f);
        }
    }

    static String label(Object mode) {
        return mode instanceof ChartType ? ((ChartType) mode).getLabel() : String.valueOf(mode);
    }

    private void onTap(Object mode) {
        if (!mode.equals(m_selected)) {
            setSelectedMode(mode);
            m_listener.onToggle(mode);
        }
    }
}
