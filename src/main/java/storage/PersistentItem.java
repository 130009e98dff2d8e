package storage;

/**
 * A persistent item (vb.PersistentItem) kept as JSON.
 */
public interface PersistentItem extends vb.PersistentItem {

    String toJson();

    @Override
    default String encode() {
        return toJson();
    }
}
