package app.sort;

/**
 * A helper class to perform different comparisons
 */
public abstract class ValueComparator {

    /**
     * Returns a negative integer, zero, or a positive integer as the first parameter is less than, equal to or greater
     * then the second argument.
     *
     * @param arg1 Parameter 1 to compare.
     * @param arg2 Parameter2 to compare.
     * @return a negative integer, zero, or a positive integer as the first parameter is less than, equal to or greater
     * then the second argument.
     */
    public abstract int compareValues(Object arg1, Object arg2);

    public static ValueComparator STRING_COMPARATOR = new StringComparator();
    public static ValueComparator DOUBLE_COMPARATOR = new DoubleComparator();

    /**
     * A comparator that performs String comparisons. Return 0 in case of any error so that not to break sorting.
     */
    public static class StringComparator extends ValueComparator {
        @Override
        public int compareValues(Object arg1, Object arg2) {
            if (arg1 instanceof String) {
                if (arg2 instanceof String) {
                    // Lexicographic by UTF-16 code units, so case matters: "B" sorts before "a".
                    return ((String) arg1).compareTo((String) arg2);
                } else {
                    // null is less
                    return 1;
                }
            } else {
                if (arg2 instanceof String) {
                    // null is less
                    return -1;
                } else {
                    // Two non-String values of any type compare equal, so mixed columns never
                    // throw here.
                    return 0; // may be error, let say that values are equal
                }
            }
        }
    }

    /**
     * A comparator that performs Double comparisons. Return 0 in case of any error so that not to break sorting.
     */
    public static class DoubleComparator extends ValueComparator {
        @Override
        public int compareValues(Object arg1, Object arg2) {
            if (arg1 instanceof Double) {
                if (arg2 instanceof Double) {
                    // Double.compareTo puts NaN after every number and -0.0 before 0.0.
                    return ((Double) arg1).compareTo((Double) arg2);
                } else {
                    // null is less
                    return 1;
                }
            } else {
                if (arg2 instanceof Double) {
                    // null is less
                    return -1;
                } else {
                    return 0; // may be error, let say that values are equal
                }
            }
        }
    }
}
