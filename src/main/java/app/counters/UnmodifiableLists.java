/*
 * Copies an array into a read-only list. Any null element throws NullPointerException, and later
 * changes to the array do not reach the list.
 */
package app.counters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class UnmodifiableLists {

    public static List unmodifiableList(Object[] values) {
        final ArrayList list = new ArrayList(values.length);
        for (Object value : values) {
            Objects.requireNonNull(value);
            list.add(value);
        }
        return Collections.unmodifiableList(list);
    }
}
