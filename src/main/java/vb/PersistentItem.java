package vb;

/**
 * Something kept in persistent storage as one text.
 */
public interface PersistentItem {

    String encode();

    /** The stored text under the name some items give it (RootActivity: the class name). */
    default String getClassName() {
        return encode();
    }
}
