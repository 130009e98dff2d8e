package utils;

/**
 * A vector of strings.
 */
public class StringList extends DelimitedVector<String> {

    public StringList() {
    }

    public String getString(int index) {
        return elementAt(index);
    }

    public String stringAt(int index) {
        return getString(index);
    }

    /** Index of the first string that the filter accepts, or -1. */
    public int findIndex(ObjectFilter filter) {
        return indexWhere(filter);
    }

    public String[] values() {
        return toStringArray();
    }

    public String[] toStringArray() {
        String[] result = new String[size()];
        copyInto(result);
        return result;
    }

    @Override
    public String[] toArray() {
        return toStringArray();
    }
}
