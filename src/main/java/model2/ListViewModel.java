package model2;

import amc.table.ListState;

import common.ILogger;

import utils.DelimitedVector;
import utils.Logger;

/**
 * Abstract view model over the items of a {@link ListOwner}.
 */
public abstract class ListViewModel {

    /**
     * These are event codes for onEvent. The param is the removed index (or -1 for clear), the new
     * size for a reload, or the added index.
     */
    public static int EVENT_REMOVED = 0;
    public static int EVENT_RELOADED = 1;
    public static int EVENT_ADDED = 2;
    public static int EVENT_CHANGED = 3;

    public static int MAX_SIZE = Integer.MAX_VALUE;

    public String message = "";
    public final ListOwner parent;
    public final ILogger logger;
    public ListState state = ListState.LOADING;
    /**
     * Previous size of the item collection.
     */
    public int lastSize = 0;

    public ListViewModel(ListOwner parent) {
        this.parent = parent;
        // getLogName is called from this constructor, before subclass fields are initialised, so
        // it must not rely on them.
        logger = new Logger(getLogName() + "@" + hashCode());
    }

    /**
     * @return message shown when the list is empty.
     */
    public abstract String getEmptyMessage();

    public abstract String getErrorMessage();

    public abstract void onEvent(int eventType, int param);

    public abstract void onIndicesChanged(int[] indices);

    /**
     * @return message shown while the list is loading.
     */
    public abstract String getLoadingMessage();

    public abstract String getLogName();

    public void onShow() {
    }

    public void addItem(DelimitedVector item) {
        // Appending fires a full reload rather than an item-added event.
        getItems().append(item);
        fireReloaded();
    }
    
    /**
     * @return a message assigned to that model entry.
     */
    public String getMessage() {
        return message;
    }

    public void onDispose() {
    }

    public int getMaxSize() {
        return MAX_SIZE;
    }

    public void fireItemAdded(int index) {
        onEvent(EVENT_ADDED, index);
    }

    public void fireIndicesChanged(int[] indices) {
        onIndicesChanged(indices);
    }

    public void fireReloaded() {
        onEvent(EVENT_RELOADED, getItems().size());
    }

    /** The items changed as a whole: same event as a reload. */
    public void fireDataChanged() {
        fireReloaded();
    }

    public void clear() {
        getItems().removeAllElements();
        onEvent(EVENT_REMOVED, -1);
    }

    public int getSize() {
        return getItems().size();
    }

    public boolean hasMultipleValues() {
        return getSize() > 1;
    }

    public void removeAt(int index) {
        // An out-of-range index is ignored, and no event is fired.
        if (index < getSize() && index >= 0) {
            getItems().removeElementAt(index);
            onEvent(EVENT_REMOVED, index);
        }
    }

    /**
     * This model holds no list of its own; all item operations act on the parent's list.
     */
    public ArrayListBase getItems() {
        return parent.getList();
    }

    /** The rows of the list (its items). */
    public ArrayListBase getRows() {
        return getItems();
    }

    public ListState getState() {
        return state;
    }
    
    /**
     * Assigns a state. When {@code message} is null, the default message of the state is used.
     */
    public void setState(final ListState state, final String message) {
        this.state = state;
        // Any non-null message wins, including an empty string, which clears the text.
        if (message != null) {
            this.message = message;
        } else {
            String text;
            // The state must be non-null, because switching on a null enum throws.
            switch (state) {
                case EMPTY:
                    text = getEmptyMessage();
                    break;
                case ERROR:
                    text = getErrorMessage();
                    break;
                case LOADED:
                    text = "";
                    break;
                case LOADING:
                    text = getLoadingMessage();
                    break;
                default:
                    text = "";
                    break;
            }
            this.message = text;
        }
    }

    public void setListState(ListState state, String message) {
        setState(state, message);
    }

    public ListOwner getParent() {
        return parent;
    }

    public ILogger getLogger() {
        return logger;
    }

    public void onHide() {
    }

    public boolean canSelect() {
        return true;
    }
}
