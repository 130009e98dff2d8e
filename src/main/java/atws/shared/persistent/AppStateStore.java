package atws.shared.persistent;

import contracts.QuotePersistentItem;

import java.util.List;
import java.util.Map;

/**
 * Core persistent state API: readiness, item lookup, batching and bulk access.
 */
public interface AppStateStore
{
    List getAllItems();
    boolean isReady();
    void reset();
    void saveCloseAllPositions(Map data);
    /** The positions chosen on the close-all-positions screen, as saveCloseAllPositions stored them. */
    Map loadCloseAllPositions();
    boolean isInitialized();
    QuotePersistentItem getItem(String itemId);
    void clearState();
    void flush();
    void submitBatch(List items,Runnable onDone);
    int size();
    void setLaunchCount(int count);
    void runWhenReady(Runnable runnable);
    Map getAll();
    /** The store holds changes that are not saved yet. */
    default boolean hasChanges() {
        return false;
    }
    /** The quote page index (the stored version of the pages). */
    void setVersion(int version);

    /** The index of the current quote page, as setVersion stored it. */
    int getCurrentIndex();

    default void setCurrentIndex(int index) {
        setVersion(index);
    }

    /** Stores the quote pages; onDone (may be null) runs once they are written. */
    default void savePages(List pages, Runnable onDone) {
        submitBatch(pages, onDone);
    }

    /** Writes what is pending. */
    default void save() {
        flush();
    }

    /** The quote pages. */
    default List getPages() {
        return getAllItems();
    }

    /** The quote pages, as PersistentStorage.quotePages() gives them. */
    default List quotePages() {
        return getPages();
    }
}
