package info;

/**
 * How a column sorts: by which key and in which direction.
 */
public class SortInfo {

    public final String key;
    public final boolean ascending;

    public SortInfo(String key, boolean ascending) {
        this.key = key;
        this.ascending = ascending;
    }

    @Override
    public String toString() {
        return key + (ascending ? " asc" : " desc");
    }
}
