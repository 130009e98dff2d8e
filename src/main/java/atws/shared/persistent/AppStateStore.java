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
    void saveCloseAllPositions(Map arg0);
    boolean isInitialized();
    QuotePersistentItem getItem(String itemId);
    void clearState();
    void flush();
    void submitBatch(List items,Runnable onDone);
    int size();
    void setLaunchCount(int arg0);
    void runWhenReady(Runnable arg0);
    Map getAll();
}
