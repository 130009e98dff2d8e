package vb;

/**
 * Something restored from the text its PersistentItem form wrote.
 */
public interface Encodable {

    void decode(String encoded);
}
