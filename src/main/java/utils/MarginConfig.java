package utils;

import java.util.List;
import java.util.Map;

/**
 * A pair of values.
 */
public class MarginConfig implements java.io.Serializable {

    public final Object valOne;
    public final Object valTwo;

    public MarginConfig(Object valOne, Object valTwo) {
        this.valOne = valOne;
        this.valTwo = valTwo;
    }

    public Object first() {
        return valOne;
    }

    public Object second() {
        return valTwo;
    }

    public Object getFirst() {
        return valOne;
    }

    public Object getSecond() {
        return valTwo;
    }

    public Object getValOne() {
        return valOne;
    }

    public Object getValTwo() {
        return valTwo;
    }

    /** The first value as a map (for a map-and-list pair). */
    public Map getMap() {
        return (Map) valOne;
    }

    /** The second value as a list (for a map-and-list pair). */
    public List getList() {
        return (List) valTwo;
    }

    @Override
    public String toString() {
        return "MarginConfig [valOne=" + valOne + ", valTwo=" + valTwo + "]";
    }
}
