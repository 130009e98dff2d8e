/*
 * Answers whether a collection has elements, treating null as empty.
 */
package collections;

import java.util.Collection;

/**
 * Collection checks.
 */
public class ListUtils {

    public static boolean isNotEmpty(Collection c) {
        // Null is checked first, so isEmpty never runs on null.
        return c != null && !c.isEmpty();
    }
}
