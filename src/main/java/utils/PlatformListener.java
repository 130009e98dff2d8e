package utils;

/**
 * Sorts lists for the platform-independent code.
 */
public interface PlatformListener {

    void sortList(Object list, ValueComparator comparator);
}
