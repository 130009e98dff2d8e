package app.study;

/**
 * A linear scale between values and pixels: the value upper lies at the pixel end and the value
 * lower at the pixel begin (for a price axis the upper price at the top pixel, for a time axis
 * the last index at the right edge). Values between and beyond map proportionally.
 */
public class ValueAxis {

    private final double m_upper;
    private final double m_lower;
    private final long m_end;
    private final long m_begin;
    private final boolean m_rounded;

    /**
     * @param rounded whether pixel positions round to the nearest pixel (else they are cut)
     */
    public ValueAxis(double upper, double lower, long end, long begin, boolean rounded) {
        m_upper = upper;
        m_lower = lower;
        m_end = end;
        m_begin = begin;
        m_rounded = rounded;
    }

    public double getUpper() {
        return m_upper;
    }

    public double getLower() {
        return m_lower;
    }

    public long getBegin() {
        return m_begin;
    }

    public double getMin() {
        return Math.min(m_upper, m_lower);
    }

    public double getMax() {
        return Math.max(m_upper, m_lower);
    }

    /** The pixel of a value; an axis without a value span puts every value at its begin. */
    public float valueToPixel(double value) {
        double span = m_upper - m_lower;
        if (span == 0) {
            return m_begin;
        }
        return (float) (m_begin + (value - m_lower) * (m_end - m_begin) / span);
    }

    /** The value at a pixel; an axis without a pixel span gives its lower value everywhere. */
    public long valueAt(double pixel) {
        long span = m_end - m_begin;
        if (span == 0) {
            return Math.round(m_lower);
        }
        return Math.round(m_lower + (pixel - m_begin) * (m_upper - m_lower) / span);
    }

    public int toPixel(long value) {
        float pixel = valueToPixel(value);
        return m_rounded ? Math.round(pixel) : (int) pixel;
    }

    public int getPosition(long value) {
        return toPixel(value);
    }

    public float getX(int index) {
        return valueToPixel(index);
    }

    public float indexToPixel(int index) {
        return valueToPixel(index);
    }

    public long pixelToIndex(float pixel) {
        return valueAt(pixel);
    }

    /** The pixels between two neighbouring values (bars of an index axis). */
    public float getBarWidth() {
        return Math.abs(valueToPixel(1) - valueToPixel(0));
    }

    /** The same pixels over the value range that the accumulator gathered, its max at the end pixel. */
    public ValueAxis apply(RangeAccumulator range) {
        return new ValueAxis(range.getMax(), range.getMin(), m_end, m_begin, m_rounded);
    }

    /** The same values over the width that the plot state gives the chart, from the same begin pixel. */
    public ValueAxis apply(PlotState state) {
        return new ValueAxis(m_upper, m_lower, m_begin + (long) state.getWidth(), m_begin, m_rounded);
    }

    @Override
    public String toString() {
        return "ValueAxis[" + m_lower + ".." + m_upper + " -> " + m_begin + ".." + m_end + "]";
    }
}
