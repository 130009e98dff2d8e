package utils;

/**
 * Orders the rows of an order list (parents before their children); usable wherever a
 * ValueComparator sorts.
 */
public interface OrderSorter extends ValueComparator {
}
