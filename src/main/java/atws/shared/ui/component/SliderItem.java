package atws.shared.ui.component;

import java.util.Locale;

/**
 * The plain adapter of a value wheel: its values in the state's number of fraction digits. The state also gives the
 * wheel its bounds and steps.
 */
public class SliderItem implements WheelAdapter {

    private final SliderColorState m_state;

    public SliderItem(SliderColorState state) {
        m_state = state;
    }

    public SliderColorState state() {
        return m_state;
    }

    @Override
    public String formatValue(double value) {
        int digits = m_state != null ? m_state.getFractionDigits() : 0;
        return digits > 0 || value != Math.floor(value)
                ? String.format(Locale.US, "%." + (digits > 0 ? digits : 2) + "f", value)
                : String.valueOf((long) value);
    }
}
