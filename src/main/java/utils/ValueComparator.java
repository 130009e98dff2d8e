package utils;

public interface ValueComparator
{
    public int compare(Object val1, Object val2);

    /**
     * Compares values as numbers (Numbers, or texts that hold numbers such as "1,234.5"); a value
     * without a number sorts first.
     */
    ValueComparator DOUBLE_COMPARATOR = (val1, val2) -> {
        Double d1 = val1 instanceof Number ? Double.valueOf(((Number) val1).doubleValue()) : NumberUtils.parseNumber(val1 == null ? null : val1.toString());
        Double d2 = val2 instanceof Number ? Double.valueOf(((Number) val2).doubleValue()) : NumberUtils.parseNumber(val2 == null ? null : val2.toString());
        if (d1 == null || d2 == null) {
            return d1 == null ? (d2 == null ? 0 : -1) : 1;
        }
        return Double.compare(d1, d2);
    };
}
