/*
 * Wraps a single object in a one-element unmodifiable list.
 */
package atws.activity.orders;

import java.util.List;

import app.counters.UnmodifiableLists;

public abstract class ObjectListUtils {

    public static List toList(Object object) {
        return UnmodifiableLists.unmodifiableList(new Object[]{object});
    }
}
