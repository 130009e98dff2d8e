package vb;

/**
 * Something kept in persistent storage as one text.
 */
public interface PersistentItem {

    String encode();

    /** The stored text under the name that the user storage joins items by (UserPersistentStorage.joinItems). */
    default String serialize() {
        return encode();
    }

    /** The stored text under the name some items give it (RootActivity: the class name). */
    default String getClassName() {
        return encode();
    }
}
