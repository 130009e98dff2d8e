package storage;

/**
 * A restorable item (vb.Encodable) that reads its records from the stored text.
 */
public interface Encodable extends vb.Encodable {

    void loadRecords(String data);

    @Override
    default void decode(String encoded) {
        loadRecords(encoded);
    }
}
