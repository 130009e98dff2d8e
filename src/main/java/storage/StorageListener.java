package storage;

/**
 * Hears the changes of a book trader storage.
 */
public interface StorageListener {

    void onFail(String error);

    /**
     * Rows changed: the changed indices, or a reset (all rows new, hasRows false when there are
     * none). focusedRow is the row to keep in view, or -1.
     */
    void onUpdate(int[] indices, boolean isReset, boolean needClearSelection, int focusedRow, boolean hasRows);
}
