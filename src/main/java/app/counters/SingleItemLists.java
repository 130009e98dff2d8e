/*
 * Wraps one non-null value in an unmodifiable list; a null value throws.
 */
package app.counters;

import java.util.List;

public abstract class SingleItemLists {
    public static List singleItemList(Object value) {
        return UnmodifiableLists.unmodifiableList(new Object[] {value});
    }
}
