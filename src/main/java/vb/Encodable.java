package vb;

/**
 * Something restored from the text its PersistentItem form wrote.
 */
public interface Encodable {

    void decode(String encoded);

    /** Restores from the stored text, under the name some items give it (RootActivity). */
    default void setFromString(String encoded) {
        decode(encoded);
    }
}
