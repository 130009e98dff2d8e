package history;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of one line of a chart study, one per bar of the chart (Long.MAX_VALUE where the
 * study has no value at that bar), with how the line is drawn: its name, colour, width, format
 * and whether it is drawn over the prices or in a chart of its own below them. Values are whole
 * numbers scaled by the price factor (value 12345 with factor 100 is 123.45).
 */
public class StudyLineData {

    /** How the values are drawn. */
    public enum StudyLineFormat {
        LINE,
        DOT,
        ZERO_BAR;

        /** Drawn as bars from zero (a histogram). */
        public boolean isBarType() {
            return this == ZERO_BAR;
        }

        /** The format of a name; an unknown or missing name draws a line. */
        public static StudyLineFormat of(String name) {
            for (StudyLineFormat f : values()) {
                if (f.name().equalsIgnoreCase(name)) {
                    return f;
                }
            }
            return LINE;
        }
    }

    /** Where the line is drawn. */
    public enum StudyLinePlacement {
        MAIN_CHART,
        SEPARATE_CHART;

        /** The placement of a name; an unknown or missing name draws over the prices. */
        public static StudyLinePlacement of(String name) {
            return SEPARATE_CHART.name().equalsIgnoreCase(name) ? SEPARATE_CHART : MAIN_CHART;
        }
    }

    private final String m_name;
    private final String m_colorString;
    private final int m_width;
    private final StudyLineFormat m_format;
    private final StudyLinePlacement m_placement;
    private final Integer m_priceFactor;
    private final List<Long> m_values;

    public StudyLineData(String name, String colorString, int width, StudyLineFormat format, StudyLinePlacement placement,
            Integer priceFactor, List<Long> values) {
        m_name = name;
        m_colorString = colorString;
        m_width = width;
        m_format = format != null ? format : StudyLineFormat.LINE;
        m_placement = placement != null ? placement : StudyLinePlacement.MAIN_CHART;
        m_priceFactor = priceFactor;
        m_values = new ArrayList<>(values);
    }

    /** The same line holding only its first size values. */
    public StudyLineData(StudyLineData line, int size) {
        this(line.m_name, line.m_colorString, line.m_width, line.m_format, line.m_placement, line.m_priceFactor,
                line.m_values.subList(0, Math.min(size, line.m_values.size())));
    }

    public String getName() {
        return m_name;
    }

    /** The line's colour as hex text ("#RRGGBB"), or null when the study gives none. */
    public String getColorString() {
        return m_colorString;
    }

    /** The line's width setting, which the painters multiply by their base line width. */
    public int getWidth() {
        return m_width;
    }

    public StudyLineFormat getFormat() {
        return m_format;
    }

    public StudyLinePlacement getPlacement() {
        return m_placement;
    }

    /** What the values are scaled by; null when the study gives none. */
    public Integer getPriceFactor() {
        return m_priceFactor;
    }

    public int getSize() {
        return m_values.size();
    }

    public long getValue(int index) {
        return m_values.get(index);
    }

    /** The highest value the line holds (Long.MIN_VALUE when it holds none). */
    public long getUpperBound() {
        long max = Long.MIN_VALUE;
        for (long v : m_values) {
            if (v != Long.MAX_VALUE && v > max) {
                max = v;
            }
        }
        return max;
    }

    /** The lowest value the line holds (Long.MAX_VALUE when it holds none). */
    public long getLowerBound() {
        long min = Long.MAX_VALUE;
        for (long v : m_values) {
            if (v < min) {
                min = v;
            }
        }
        return min;
    }

    /** Values of older bars go in front. */
    public void prepend(StudyLineData older) {
        m_values.addAll(0, older.m_values);
    }

    /** The value of a new last bar; with discard the oldest value goes, as the chart's oldest bar did. */
    public void append(long value, boolean discard) {
        if (discard && !m_values.isEmpty()) {
            m_values.remove(0);
        }
        m_values.add(value);
    }

    /** The value of the last bar, which the bar's update changed. */
    public void updateLast(long value) {
        if (m_values.isEmpty()) {
            m_values.add(value);
        } else {
            m_values.set(m_values.size() - 1, value);
        }
    }

    @Override
    public String toString() {
        return "StudyLineData[" + m_name + ", " + m_format + ", " + m_placement + ", values=" + m_values.size() + "]";
    }
}
