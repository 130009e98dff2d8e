package storageitems;

/**
 * A persistent item (vb.PersistentItem, which also names its text its serialized form).
 */
public interface PersistentItem extends vb.PersistentItem {
}
