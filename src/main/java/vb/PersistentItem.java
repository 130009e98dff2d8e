package vb;

/**
 * Something kept in persistent storage as one text.
 */
public interface PersistentItem {

    String encode();
}
