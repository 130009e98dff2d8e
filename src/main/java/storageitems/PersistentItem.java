package storageitems;

/**
 * A persistent item (vb.PersistentItem) whose text is also called its serialized form.
 */
public interface PersistentItem extends vb.PersistentItem {

    default String serialize() {
        return encode();
    }
}
