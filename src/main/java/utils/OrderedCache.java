/*
 * A hash map that also remembers its keys in first-insertion order, which elements enumerates.
 */
package utils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class OrderedCache {

    public final Vector keys = new Vector();
    public final Hashtable values = new Hashtable();

    public Object get(Object key) {
        return values.get(key);
    }

    public synchronized Enumeration elements() {
        return keys.elements();
    }

    public synchronized Object put(Object key, Object value) {
        // Putting an existing key again replaces its value but keeps its original position.
        if (keys.indexOf(key) == -1) {
            keys.addElement(key);
        }
        return (values.put(key, value));
    }

}
