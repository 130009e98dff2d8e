package atws.shared.ui.component;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParsePosition;

/**
 * The price wheel of the price editors: a value wheel whose rows are a tick apart, within the bounds the editor
 * sets, shown with the editor's number format; and the rounding of a price to a step that the editors' up and down
 * buttons use.
 */
public class TableLayoutRegistry extends BaseRowHolder {

    /** The price tick the wheel was made for. */
    public final double tick;
    private DecimalFormat m_formatter;
    private Double m_minimum;
    private Double m_maximum;
    // Set while the super constructor makes the editor, so they have no initializer.
    private View.OnClickListener m_okListener;
    private String m_error;
    private int m_minChars;

    public TableLayoutRegistry(ViewGroup container, double tick) {
        super(container);
        this.tick = tick;
    }

    public void setFormatter(DecimalFormat formatter) {
        m_formatter = formatter;
        refresh();
    }

    public void setMinimum(double minimum) {
        m_minimum = minimum;
    }

    public void setMaximum(double maximum) {
        m_maximum = maximum;
    }

    /** The model gets the wheel's bounds; its columns set the rows' width. */
    @Override
    public void setModel(SliderColorState model) {
        if (model != null) {
            if (m_minimum != null) {
                model.setMinimum(m_minimum);
            }
            if (m_maximum != null) {
                model.setMaximum(m_maximum);
            }
            createColumns(model);
        }
        super.setModel(model);
    }

    /** The columns of the wheel: one by default. */
    public ContactUsService[] createColumns(SliderColorState model) {
        ContactUsService[] columns = new ContactUsService[]{new ContactUsService(model)};
        addColumns(model.getRows(), columns);
        return columns;
    }

    /** The columns get the rows; the widest sets the least width of the rows. */
    public void addColumns(int rows, ContactUsService[] columns) {
        int width = 0;
        for (ContactUsService column : columns) {
            column.setRows(rows);
            width = Math.max(width, column.getWidth());
        }
        m_minChars = width;
    }

    @Override
    public int minRowChars() {
        return m_minChars;
    }

    @Override
    public QuantityEditor createEditor(View.OnClickListener okListener, String error) {
        m_okListener = okListener;
        m_error = error;
        return createEditor();
    }

    /** The editor for typing a value; subclasses may keep it. */
    public QuantityEditor createEditor() {
        return super.createEditor(m_okListener, m_error);
    }

    /** A typed value: the text read with the wheel's format, or defVal when it is empty or no number. */
    public double parseInput(CharSequence text, double defVal) {
        Double value = formatText(text == null ? null : text.toString(), defVal, m_formatter);
        return value != null ? value : defVal;
    }

    @Override
    public Double parseValue(String text) {
        double value = parseInput(text == null ? "" : text, Double.MAX_VALUE);
        return value == Double.MAX_VALUE ? null : value;
    }

    /** The order's quantity, shown beside the wheel. */
    public void setQuantityText(String text) {
        View label = findView(R.id.quantity_label);
        if (label instanceof TextView) {
            ((TextView) label).setText(text);
        }
    }

    @Override
    public String format(double value) {
        return m_formatter != null ? m_formatter.format(value) : super.format(value);
    }

    /** The value rounded up to a multiple of the step; see {@link #round}. */
    public static Double roundUp(Double value, double step, boolean autoRound, boolean minIncrementEnforced) {
        return round(value, step, RoundingMode.CEILING, autoRound, minIncrementEnforced);
    }

    /** The value rounded down to a multiple of the step; see {@link #round}. */
    public static Double roundDown(Double value, double step, boolean autoRound, boolean minIncrementEnforced) {
        return round(value, step, RoundingMode.FLOOR, autoRound, minIncrementEnforced);
    }

    public static Double formatUp(Double value, Double step, boolean autoRound, boolean minIncrementEnforced) {
        return roundUp(value, step != null ? step : 0, autoRound, minIncrementEnforced);
    }

    public static Double formatDown(Double value, Double step, boolean autoRound, boolean minIncrementEnforced) {
        return roundDown(value, step != null ? step : 0, autoRound, minIncrementEnforced);
    }

    /**
     * A multiple of the step (e.g. 12.3 with step 0.25 gives 12.5 up and 12.25 down); with autoRound the result keeps
     * only the step's decimals, so no binary rest shows; with the minimum increment enforced a positive value does not
     * go below one step. No step (0 or less) or no value leaves the value as it is.
     */
    private static Double round(Double value, double step, RoundingMode mode, boolean autoRound, boolean minIncrementEnforced) {
        if (value == null || step <= 0 || value.isNaN() || value.isInfinite()) {
            return value;
        }
        BigDecimal stepValue = BigDecimal.valueOf(step);
        BigDecimal steps = BigDecimal.valueOf(value).divide(stepValue, 0, mode);
        BigDecimal result = steps.multiply(stepValue);
        if (minIncrementEnforced && value > 0 && result.compareTo(stepValue) < 0) {
            result = stepValue;
        }
        if (autoRound) {
            result = result.setScale(Math.max(stepValue.stripTrailingZeros().scale(), 0), RoundingMode.HALF_UP);
        }
        return result.doubleValue();
    }

    /**
     * The price typed as text, read with the format when one is given (else as a plain number, grouping commas
     * ignored); text that is no number gives the current value back.
     */
    public static Double formatText(String text, Double current, DecimalFormat format) {
        if (text == null || text.trim().isEmpty()) {
            return current;
        }
        String trimmed = text.trim();
        if (format != null) {
            ParsePosition position = new ParsePosition(0);
            Number parsed = format.parse(trimmed, position);
            return parsed != null && position.getIndex() == trimmed.length() ? Double.valueOf(parsed.doubleValue()) : current;
        }
        try {
            return Double.valueOf(trimmed.replace(",", ""));
        } catch (NumberFormatException e) {
            return current;
        }
    }
}
