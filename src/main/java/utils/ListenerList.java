/*
 * A copy-on-write list whose dispatch calls a callback with each element in order.
 */
package utils;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerList extends CopyOnWriteArrayList {

    public void dispatch(ItemCallback callback) {
        // The iterator is a snapshot, so listeners added or removed during dispatch do not affect
        // this pass.
        Iterator iterator = iterator();
        for (; iterator.hasNext(); ) {
            Object listItem = iterator.next();
            callback.invoke(listItem);
        }
    }

    public interface ItemCallback {
        void invoke(Object listItem);
    }
}
