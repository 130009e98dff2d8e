/*
 * Holds a fixed index and timestamp, plus a mutable map for extra attributes.
 */
package utils;

import java.util.HashMap;
import java.util.Map;

public class SortState {

    public final int index;
    public final long timestamp;
    public final Map attributes = new HashMap();

    public SortState(int index, long timestamp) {
        this.index = index;
        this.timestamp = timestamp;
    }

}
