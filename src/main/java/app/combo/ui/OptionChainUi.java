package app.combo.ui;

import control.Record;
import records.RecordUpdatable;

/**
 * The view of one option chain page: it follows the rows of its page, requests the quotes of the
 * rows in view while scrolling, and shows the underlying's record in its header.
 */
public interface OptionChainUi extends SyncSource, RecordUpdatable {

    void initHeaders();

    void startScrollListening();

    void stopScrollListening();

    /** Asks for the quotes of the rows now in view, once scrolling settles. */
    void scheduleVisibleRequest();

    void ensureReady();

    void resetPendingRequests();

    /** The rows of the page changed: the view rebuilds its lists. */
    void onRowsChanged();

    void onDetached();

    void notifyDataSetChanged();

    /** The legs changed: the rows are shown again. */
    void refresh();

    void onVisibilityChanged(boolean enabled);

    @Override
    void updateFromRecord(Record record);
}
