/*
 * Wraps a single object in an unmodifiable one-element list.
 */
package atws.activity.melneno.restapiwebapp;

import java.util.List;

import app.counters.UnmodifiableLists;

public abstract class ListWrapper {

    public static List wrap(Object item) {
        return UnmodifiableLists.unmodifiableList(new Object[]{item});
    }

}
