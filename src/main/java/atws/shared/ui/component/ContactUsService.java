package atws.shared.ui.component;

/**
 * A column of a value wheel: its rows and its width, in characters, wide enough for the wheel's
 * current, smallest and largest values.
 */
public class ContactUsService {

    public final SliderColorState model;
    private int m_rows;

    public ContactUsService(SliderColorState model) {
        this.model = model;
        m_rows = model != null ? model.getRows() : 0;
    }

    public int getRows() {
        return m_rows;
    }

    public void setRows(int rows) {
        m_rows = rows;
    }

    public int getWidth() {
        if (model == null) {
            return 0;
        }
        int width = chars(model.getValue());
        width = Math.max(width, chars(model.getMinimum()));
        return Math.max(width, chars(model.getMaximum()));
    }

    private int chars(Double value) {
        if (!SliderColorState.isValid(value) || value == Double.MAX_VALUE) {
            return 0;
        }
        int digits = model.getFractionDigits();
        return String.format(java.util.Locale.US, "%." + digits + "f", value).length();
    }
}
