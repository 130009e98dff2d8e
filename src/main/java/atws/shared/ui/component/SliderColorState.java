package atws.shared.ui.component;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.util.Range;

import java.util.ArrayList;
import java.util.List;

/**
 * State of a value stepper (a quantity or price wheel): the value, the increment it moves by and its
 * bounds. A stepper can have a table of steps instead of one increment: each entry is a value range
 * and the step taken from a value in it; stepping down takes the step that leads from a range to the
 * value. It travels to the wheel dialogs in their intent (Parcelable; the table of steps is built
 * again there).
 */
public class SliderColorState implements Parcelable {

    static final int DEFAULT_ROWS = 5;

    public static final Creator<SliderColorState> CREATOR = new Creator<SliderColorState>() {
        @Override
        public SliderColorState createFromParcel(Parcel in) {
            return new SliderColorState(in);
        }

        @Override
        public SliderColorState[] newArray(int size) {
            return new SliderColorState[size];
        }
    };

    private Double m_value;
    private double m_increment;
    private double m_dataStep;
    private boolean m_quantityValid = true;
    private int m_fractionDigits;
    private int m_precision;
    private Double m_minimum;
    private Double m_maximum;
    private List m_steps = new ArrayList();
    private int m_rows;
    private Integer m_maxFractionDigits;
    private boolean m_sharesMode;
    private int m_extraWidth;
    private Double m_stopRatio;

    public SliderColorState(Double value, double increment) {
        m_value = value;
        m_increment = increment;
        m_dataStep = increment;
    }

    public SliderColorState(SliderColorState other) {
        m_value = other.m_value;
        m_increment = other.m_increment;
        m_dataStep = other.m_dataStep;
        m_quantityValid = other.m_quantityValid;
        m_fractionDigits = other.m_fractionDigits;
        m_precision = other.m_precision;
        m_minimum = other.m_minimum;
        m_maximum = other.m_maximum;
        m_steps = new ArrayList(other.m_steps);
        m_rows = other.m_rows;
        m_maxFractionDigits = other.m_maxFractionDigits;
        m_sharesMode = other.m_sharesMode;
        m_extraWidth = other.m_extraWidth;
        m_stopRatio = other.m_stopRatio;
    }

    protected SliderColorState(Parcel in) {
        m_value = (Double) in.readValue(Double.class.getClassLoader());
        m_increment = in.readDouble();
        m_dataStep = in.readDouble();
        m_quantityValid = in.readInt() != 0;
        m_fractionDigits = in.readInt();
        m_precision = in.readInt();
        m_minimum = (Double) in.readValue(Double.class.getClassLoader());
        m_maximum = (Double) in.readValue(Double.class.getClassLoader());
        m_rows = in.readInt();
        m_stopRatio = (Double) in.readValue(Double.class.getClassLoader());
        m_maxFractionDigits = (Integer) in.readValue(Integer.class.getClassLoader());
        m_sharesMode = in.readInt() != 0;
        m_extraWidth = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeValue(m_value);
        out.writeDouble(m_increment);
        out.writeDouble(m_dataStep);
        out.writeInt(m_quantityValid ? 1 : 0);
        out.writeInt(m_fractionDigits);
        out.writeInt(m_precision);
        out.writeValue(m_minimum);
        out.writeValue(m_maximum);
        out.writeInt(m_rows);
        out.writeValue(m_stopRatio);
        out.writeValue(m_maxFractionDigits);
        out.writeInt(m_sharesMode ? 1 : 0);
        out.writeInt(m_extraWidth);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Double getValue() {
        return m_value;
    }

    public Double getMinimum() {
        return m_minimum;
    }

    public Double getMaximum() {
        return m_maximum;
    }

    /** The fraction digits, at most the maximum when one is set. */
    public int getFractionDigits() {
        return m_maxFractionDigits != null ? Math.min(m_fractionDigits, m_maxFractionDigits) : m_fractionDigits;
    }

    /** The most fraction digits the values may show; null for no limit. */
    public SliderColorState setMaxFractionDigits(Integer maxFractionDigits) {
        m_maxFractionDigits = maxFractionDigits;
        return this;
    }

    /** The values are share quantities rather than prices. */
    public boolean isSharesMode() {
        return m_sharesMode;
    }

    public SliderColorState setSharesMode(boolean sharesMode) {
        m_sharesMode = sharesMode;
        return this;
    }

    /** Width in pixels the wheel adds to its value column. */
    public int getExtraWidth() {
        return m_extraWidth;
    }

    public SliderColorState setExtraWidth(int extraWidth) {
        m_extraWidth = extraWidth;
        return this;
    }

    /**
     * The number of value rows a wheel shows.
     */
    public int getRows() {
        return m_rows;
    }

    public SliderColorState setRows(int rows) {
        m_rows = rows;
        return this;
    }

    /**
     * A number that can be used: not null, not NaN, not infinite.
     */
    public static boolean isValid(Double value) {
        return value != null && !value.isNaN() && !value.isInfinite();
    }

    public static boolean isValidNumber(Double value) {
        return isValid(value);
    }

    /**
     * A valid number that is not whole, e.g. 2.5.
     */
    public static boolean isFractional(Double value) {
        return isValid(value) && value != Math.floor(value);
    }

    public static boolean hasFraction(Double value) {
        return isFractional(value);
    }

    public SliderColorState copy() {
        return new SliderColorState(this);
    }

    public SliderColorState setValue(Double value) {
        m_value = value;
        return this;
    }

    public SliderColorState setIncrement(double increment) {
        m_increment = increment;
        return this;
    }

    /** The step of the values as the server keeps them. */
    public SliderColorState setDataStep(double dataStep) {
        m_dataStep = dataStep;
        return this;
    }

    public SliderColorState setQuantityValid(boolean valid) {
        m_quantityValid = valid;
        return this;
    }

    public SliderColorState setFractionDigits(int fractionDigits) {
        m_fractionDigits = fractionDigits;
        return this;
    }

    /** Digits the values are rounded to. */
    public SliderColorState setPrecision(int precision) {
        m_precision = precision;
        if (m_value != null && isValid(m_value)) {
            m_value = Math.round(m_value * Math.pow(10, precision)) / Math.pow(10, precision);
        }
        return this;
    }

    public SliderColorState setMinimum(Double minimum) {
        m_minimum = minimum;
        return this;
    }

    public Double minValue() {
        return m_minimum;
    }

    public SliderColorState withMinValue(Double minimum) {
        return setMinimum(minimum);
    }

    /**
     * The row of a wheel that holds the value: the rows above it hold larger values, at most half the rows and none
     * above the maximum.
     */
    public int currentIndex() {
        int rows = m_rows > 0 ? m_rows : DEFAULT_ROWS;
        double up = isValid(m_value) ? m_value : 0;
        int index = 0;
        for (int i = 0; i < (rows - 1) / 2; i++) {
            up += getStep(up, true);
            if (m_maximum != null && up > m_maximum) {
                break;
            }
            index++;
        }
        return index;
    }

    public SliderColorState setMaximum(Double maximum) {
        m_maximum = maximum;
        return this;
    }

    /** The plain increment of the values. */
    public double getStep() {
        return m_increment;
    }

    public SliderColorState setStep(double step) {
        return setIncrement(step);
    }

    public SliderColorState withValue(double value) {
        return setValue(value);
    }

    public SliderColorState withStep(double step) {
        return setIncrement(step);
    }

    public SliderColorState withMinimum(double minimum) {
        return setMinimum(minimum);
    }

    public SliderColorState withMaximum(double maximum) {
        return setMaximum(maximum);
    }

    /** The stop price as a ratio of the same base as the value (e.g. stop 95 on cash 100 gives 0.95); null without a stop. */
    public Double getStopRatio() {
        return m_stopRatio;
    }

    public SliderColorState setStopRatio(double stopRatio) {
        m_stopRatio = stopRatio;
        return this;
    }

    /**
     * The table of steps for the given increment: pairs of a value Range and the step from it. None
     * by default: the increment is used everywhere.
     */
    public List getIncrementSteps(double increment) {
        return new ArrayList();
    }

    public boolean hasSteps() {
        return !getIncrementSteps(m_increment).isEmpty();
    }

    /** Takes the table of steps for the current increment. */
    public void buildSteps() {
        m_steps = getIncrementSteps(m_increment);
    }

    /**
     * The step from the value up (increment) or down: up, the step of the range holding the value;
     * down, the step that leads from its range to the value. The plain increment when no range fits.
     */
    public double getStep(Double value, boolean increment) {
        if (isValid(value)) {
            for (Object o : m_steps) {
                Pair pair = (Pair) o;
                Range range = (Range) pair.first;
                double step = ((Number) pair.second).doubleValue();
                double from = increment ? value : value - step;
                if (range.contains((Comparable) Double.valueOf(from))) {
                    return step;
                }
            }
        }
        return m_increment;
    }
}
