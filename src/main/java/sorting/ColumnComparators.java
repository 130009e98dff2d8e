/*
 * Republishes ValueComparator.DOUBLE_COMPARATOR as a constant of this class.
 */
package sorting;

import app.sort.ValueComparator;

/**
 * The table's value comparators.
 */
public class ColumnComparators {

    public static final ValueComparator DOUBLE_COMPARATOR = ValueComparator.DOUBLE_COMPARATOR;
}
