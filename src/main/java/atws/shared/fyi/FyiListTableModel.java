/*
 * Keeps the FYI list's rows in step with the session's FYI data service. subscribe registers the
 * model as the service's listener, and each callback changes the item list inside postRunnable and
 * then fires a data change. Rows are matched by notification id, so a notification already listed
 * is not added again. A loaded page first drops the load-more row and adds it back at the end only
 * while the service can load more. The expanded id and state are kept apart from the rows, so the
 * list can open that row again after the rows are rebuilt.
 */
package atws.shared.fyi;

import java.util.List;

import amc.table.ListState;
import app.resources2.ResourceStrings;
import atws.app.R;
import atws.shared.app.BaseClient;
import atws.shared.ui.table.ModelTableAdapter;
import atws.shared.ui.table.TableController;
import atws.shared.ui.table.TableDataModel;
import feature.fyi.lib.model.FYINotification;
import fyi.FyiDataService;
import fyi.FyiListener;
import text.StringUtils;

/**
 * The rows of the FYI list: one per notification that the FYI data service loaded or received, newest first as they
 * come, and a last row that loads the next page while there is one. It follows the data service while subscribed,
 * and remembers which row was open (its id and state) so that the list opens it again.
 */
public class FyiListTableModel extends TableDataModel implements FyiListener {

    /** What the list shows while it has no rows. */
    public enum EmptyStatus {
        LOADING(R.string.LOADING),
        NO_NOTIFICATIONS(R.string.NO_FYI_NOTIFICATIONS);

        private final int m_textId;

        EmptyStatus(int textId) {
            m_textId = textId;
        }

        public String text() {
            return ResourceStrings.getString(m_textId);
        }
    }

    /**
     * Starts as LOADING, so the list shows the loading text until setEmptyStatus changes it.
     */
    private EmptyStatus m_emptyStatus = EmptyStatus.LOADING;
    private FyiDataService m_dataService;
    /**
     * onCleared calls clear only, so the expanded id and state survive it; reset drops them along
     * with the rows.
     */
    private String m_expandedId;
    private FyiTableRow.FyiRowState m_expandedState;

    public FyiListTableModel() {
        super(null);
    }

    public FyiListTableModel(BaseFyiTableModelAdapter adapter) {
        super(adapter);
    }

    public void setEmptyStatus(EmptyStatus status) {
        m_emptyStatus = status;
        // LOADING maps to ListState.LOADING and NO_NOTIFICATIONS to ListState.EMPTY, each with its
        // own text as the message.
        setState(status == EmptyStatus.LOADING ? ListState.LOADING : ListState.EMPTY, status.text());
        fireDataChanged();
    }

    @Override
    public String getEmptyMessage() {
        return m_emptyStatus.text();
    }

    @Override
    public String getLoadingMessage() {
        return EmptyStatus.LOADING.text();
    }

    @Override
    public String getModelName() {
        return "FyiListTableModel";
    }

    /** Shows the loading text (e.g. while the next page loads). */
    public void showLoadingMessage(int textId) {
        setState(ListState.LOADING, ResourceStrings.getString(textId));
        fireDataChanged();
    }

    /** The adapter that shows the model; null while none does. */
    public ModelTableAdapter getAdapter() {
        TableController listener = getListener();
        return listener instanceof ModelTableAdapter ? (ModelTableAdapter) listener : null;
    }

    /** The row at the position changed. */
    public void updateRow(int position) {
        TableController listener = getListener();
        // The whole listener is told of the change; a negative position notifies nothing.
        if (listener != null && position >= 0) {
            listener.notifyChange();
        }
    }

    public String getExpandedId() {
        return m_expandedId;
    }

    public void setExpandedId(String expandedId) {
        m_expandedId = expandedId;
    }

    public FyiTableRow.FyiRowState getExpandedState() {
        return m_expandedState;
    }

    public void setExpandedState(FyiTableRow.FyiRowState expandedState) {
        m_expandedState = expandedState;
    }

    /** Drops the rows and the remembered open row. */
    public void reset() {
        m_expandedId = null;
        m_expandedState = null;
        clear();
    }

    /** Follows the data service of the session. */
    @Override
    public void subscribe() {
        FyiDataService dataService = BaseClient.getInstance().getFyiHandler();
        // The same service again does nothing, so the listener is not added twice; a new service
        // first drops the old one; a null service keeps the current subscription.
        if (dataService != null && dataService != m_dataService) {
            unsubscribe();
            m_dataService = dataService;
            dataService.addListener(this);
        }
    }

    @Override
    public void unsubscribe() {
        FyiDataService dataService = m_dataService;
        // Cleared before removeListener, so a load callback already queued sees no service and
        // adds no load-more row.
        m_dataService = null;
        if (dataService != null) {
            dataService.removeListener(this);
        }
    }

    @Override
    public void onNotificationsLoaded(final List list) {
        postRunnable(() -> {
            // Dropping the load-more row first keeps it last: rows [A, B, more] plus page [C] give
            // [A, B, C, more], or [A, B, C] when the service has no more pages.
            removeLoadMoreRow();
            for (Object o : list) {
                FYINotification notification = (FYINotification) o;
                // A page that overlaps rows already received live adds no duplicates.
                if (indexOfRow(notification.getId()) < 0) {
                    getItems().add(new FyiTableRow(notification));
                }
            }
            FyiDataService dataService = m_dataService;
            if (dataService != null && dataService.canLoadMore()) {
                getItems().add(FyiTableRow.loadMoreRow());
            }
            // With no notifications and no load-more row the list turns EMPTY; otherwise it is
            // LOADED.
            setState(getItems().isEmpty() ? ListState.EMPTY : ListState.LOADED, null);
            fireDataChanged();
        });
    }

    @Override
    public void onNotificationReceived(final FYINotification notification, List fyiLogIds) {
        postRunnable(() -> {
            // A new notification goes on top; a null or already listed one changes nothing and
            // fires no change.
            if (notification != null && indexOfRow(notification.getId()) < 0) {
                getItems().add(0, new FyiTableRow(notification));
                setState(ListState.LOADED, null);
                fireDataChanged();
            }
        });
    }

    @Override
    public void onRemoved(final List ids) {
        postRunnable(() -> {
            for (Object id : ids) {
                // Ids are matched by their string form against each row's id.
                int index = indexOfRow(String.valueOf(id));
                if (index >= 0) {
                    getItems().remove(index);
                }
            }
            fireDataChanged();
        });
    }

    @Override
    public void onCleared() {
        postRunnable(this::clear);
    }

    @Override
    public void onCountChanged(int count) {
    }

    private int indexOfRow(String id) {
        List items = getItems();
        for (int i = 0; i < items.size(); i++) {
            FyiTableRow row = (FyiTableRow) items.get(i);
            // The load-more row is skipped, so no id lookup can ever find or remove it.
            if (!row.isLoadMoreRow() && StringUtils.equals(row.getRowId(), id)) {
                return i;
            }
        }
        return -1;
    }

    private void removeLoadMoreRow() {
        List items = getItems();
        // Walks backwards, so removing at i does not shift the rows still to be checked.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (((FyiTableRow) items.get(i)).isLoadMoreRow()) {
                items.remove(i);
            }
        }
    }
}
