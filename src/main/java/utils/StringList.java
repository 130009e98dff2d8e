package utils;

/**
 * A vector of strings.
 */
public class StringList extends DelimitedVector {

    public StringList() {
    }

    public String getString(int index) {
        return (String) elementAt(index);
    }

    public String[] toStringArray() {
        String[] result = new String[size()];
        copyInto(result);
        return result;
    }
}
