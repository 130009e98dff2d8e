package mta;

/**
 * The MTA (mobile trading assistant) settings the backend sends: the high and low bounds from which
 * the MTA alert's two range conditions are built.
 */
public class MtaSettings {

    private final Range m_range;

    public MtaSettings(Range range) {
        m_range = range;
    }

    public Range getRange() {
        return m_range;
    }

    /**
     * Reads "high;low"; a missing or broken value gives null (no settings).
     */
    public static MtaSettings parse(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split(";");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new MtaSettings(new Range(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The upper and lower bound of the range. */
    public static class Range {
        private final double m_high;
        private final double m_low;

        public Range(double high, double low) {
            m_high = high;
            m_low = low;
        }

        public double getHigh() {
            return m_high;
        }

        public double getLow() {
            return m_low;
        }

        @Override
        public String toString() {
            return m_high + ";" + m_low;
        }
    }
}
