package atws.shared.ui.table;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.navigation.NavigationHub;
import control.ConnectionController;
import app.resources2.ResourceStrings;
import model2.BaseListFactory;
import model2.ListFactory;
import model2.ListViewModel;
import resources.StringIds;
import utils.DelimitedVector;
import utils.Logger;

public class TableDataModel extends ListViewModel {
    public static final String modelTitle = ResourceStrings.getString(StringIds.base_table_title);
    public static final Logger LOG = new Logger("PPTM: ");
    public TableController listener;
    public boolean eventsSuppressed;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whatever thread posts
     * them.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TableDataModel(TableController listener) {
        this(listener, new ListFactory());
    }

    public TableDataModel(TableController listener, BaseListFactory factory) {
        super(factory);
        this.listener = listener;
    }

    public TableController getListener() {
        return listener;
    }

    /**
     * Posts the runnable to the main thread.
     */
    public void postRunnable2(final Runnable r) {
        postRunnable(r);
    }

    public void setListener(TableController l) {
        listener = l;
    }

    public void addItems(DelimitedVector items) {
        getItems().appendAll(items);
        // The count passed is the list's new total size, not the number appended.
        fireDataChanged(EVENT_CHANGED, getItems().size());
    }

    /**
     * Returns the listener's activity, or the application context when there is none.
     */
    public Context getContext() {
        // Falls back both when there is no listener and when the listener has no activity.
        Context context = listener != null ? listener.activity() : null;
        return context != null ? context : NavigationHub.getPortfolioIntents().getApplication();
    }

    public final void postRunnable(final Runnable r) {
        mainHandler.post(r);
    }

    /**
     * Returns whether a listener took the request. Without one the callback is never run.
     */
    public boolean requestChange(boolean insert, int index, Runnable callback) {
        if (listener != null) {
            listener.animateRefresh(insert, index, callback);
            return true;
        }
        return false;
    }

    @Override
    public void onEvent(int eventType, int param) {
        fireDataChanged(eventType, param);
    }

    @Override
    public void onIndicesChanged(int[] indices) {
        fireRowsChanged(indices);
    }

    /**
     * Forwards the change to the listener unless events are suppressed.
     */
    public void fireDataChanged(final int action, final int count) {
        // The listener is read into a local once, so a concurrent setListener cannot null it
        // between the check and the call.
        final TableController l = listener;
        if (l == null) {
            return;
        }
        // Suppressed events are dropped, not queued. The warning is logged only during a secure
        // reconnect.
        if (eventsSuppressed) {
            if (ConnectionController.isExtLogEnabled()) {
                LOG.warning("fireDataChangedEvent(" + action + ", " + count + ") ignored on " + this);
            }
            return;
        }
        // EVENT_ADDED passes count on as a row index. Any action other than EVENT_ADDED or
        // EVENT_CHANGED resumes updates.
        if (action == EVENT_ADDED) {
            l.redrawRow(count);
        } else if (action == EVENT_CHANGED) {
            l.notifyChange();
        } else {
            l.resumeUpdates();
        }
    }

    /** One row changed. */
    public void fireRowChanged(int row) {
        fireRowsChanged(new int[] {row});
    }

    /** Rows went away. */
    public void fireRowsRemoved(int[] rows) {
        fireDataChanged(EVENT_REMOVED, rows.length);
    }

    /** The whole table changed: it reloads. */
    public void fireTableChanged() {
        fireDataChanged(EVENT_RELOADED, getSize());
    }

    public void fireRowsChanged(final int[] indices) {
        final TableController l = listener;
        if (l == null) {
            return;
        }

        if (eventsSuppressed) {
            if (ConnectionController.isExtLogEnabled()) {
                LOG.warning("fireDataChangedEvent([]) ignored on " + this);
            }
            return;
        }

        // Same null and suppression rules as fireDataChanged.
        l.redrawRows(indices);
    }

    @NonNull
    @Override
    public String getErrorMessage() {
        return ResourceStrings.getString(StringIds.table_error);
    }

    public String getFilter() {
        return modelTitle;
    }

    @Override
    public String getEmptyMessage() {
        return getFilter();
    }

    @Override
    public String getLoadingMessage() {
        return getFilter();
    }

    @NonNull
    public String getModelName() {
        return "BaseTableModel";
    }

    @Override
    public String getLogName() {
        return getModelName();
    }

    /**
     * The title of the table; subclasses name theirs.
     */
    public String selectNext() {
        return ResourceStrings.getString(StringIds.table_select_next);
    }

    public void scrollToRow(int index) {
        if (listener == null) {
            return;
        }
        // Does nothing without a listener.
        listener.select(index);
    }

    /**
     * Hooks run when a controller binds to the model and when it leaves; subclasses start and stop
     * their data there.
     */
    /** Loads the rows anew; a model with a source of its own overrides it (this one holds only what was added). */
    public void reload() {
    }

    /** The table's sort was reset (the model's sort order changed); a model with a sorting table reacts. */
    public void onSortReset() {
    }

    public void subscribe() {
    }

    public void unsubscribe() {
    }

    public void clearItems() {
        // No change event is fired, so the listener is not told about the cleared items.
        getItems().removeAllElements();
    }
}
