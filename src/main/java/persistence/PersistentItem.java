package persistence;

/**
 * A persistent item (vb.PersistentItem) whose text comes from serialize.
 */
public interface PersistentItem extends vb.PersistentItem {

    String serialize();

    @Override
    default String encode() {
        return serialize();
    }
}
