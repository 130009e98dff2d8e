/*
 * Keeps a bounded set of selected rows for a RecyclerView adapter and keeps that set in step with
 * data changes. Selection is stored in two maps: adapter position to a rising selection id, and id
 * back to position. The id map lets the oldest selection be found and evicted once activeCountMax
 * is reached. A row click flows from SelectionViewHolder to handleItemClick, which calls the
 * onItemSelected hook, toggles the row through updateSelection, then calls the click listener. A
 * registered SelectionObserver shifts, drops or clears entries when items are inserted, removed,
 * moved or changed.
 */
package atws.shared.ui;

import android.graphics.Point;
import android.util.SparseIntArray;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import utils.Logger2;

/**
 * A RecyclerView adapter that supports item selection
 * Attaches a click listener that preselects the row before notifying any
 * external listeners on row click.
 */
public abstract class SelectionAdapter extends RecyclerView.Adapter {
    /**
     * The whole item view is clickable and forwards clicks to the owning adapter. transitionView
     * is optional and is null when the two-argument constructor is used.
     */
    public static class SelectionViewHolder extends RecyclerView.ViewHolder {
        final public SelectionAdapter owner;
        final public View transitionView;

        public SelectionViewHolder(View itemView, SelectionAdapter owner) {
            this(itemView, null, owner);
        }

        public SelectionViewHolder(View itemView, View transitionView, SelectionAdapter owner) {
            super(itemView);
            this.transitionView = transitionView;
            this.owner = owner;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClicked();
                }
            });
        }

        /**
         * 0 gives SwipeCallback no swipe or drag movement; a subclass returns ItemTouchHelper
         * flags to enable swiping.
         */
        public int getSwipeFlags() {
            return 0;
        }

        public void onSwiped(int swipeDir) {
        }

        /**
         * getAdapterPosition can be RecyclerView.NO_POSITION while the row is being removed or is
         * not laid out yet; handleItemClick ignores that value.
         */
        public void onClicked() {
            owner.handleItemClick(getAdapterPosition(), transitionView);
        }

        /**
         * Selection is shown through the view's activated state, so a row's background needs an
         * activated state for the selection to be visible.
         */
        public void setSelectedState(boolean selected) {
            itemView.setActivated(selected);
        }
    }

    /**
     * Lets each holder choose its own swipe flags and handle its own swipe. Every holder in the
     * list must be a SelectionViewHolder, or the casts throw.
     */
    public static class SwipeCallback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            SelectionViewHolder svh = (SelectionViewHolder) viewHolder;
            return svh.getSwipeFlags();
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Returning false means drag-to-reorder never moves items.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
            SelectionViewHolder svh = (SelectionViewHolder) viewHolder;
            svh.onSwiped(swipeDir);
        }
    }

    public final boolean retainSelection;
    public SparseIntArray selectedPositions = new SparseIntArray(); // keys are adapter positions, values are indexes in selectionRange
    public SparseIntArray selectedIds = new SparseIntArray(); // keys are indexes in selectionRange, values are adapter positions
    /**
     * Rises by one for each new selection and is not reset by clearSelection. A larger id
     * therefore means a later selection, and selectedIds.valueAt(0) is the oldest.
     */
    public int nextSelectionId = SELECTION_RANGE_MIN;
    /**
     * A click never deselects below activeCountMin. Selecting beyond activeCountMax evicts the
     * oldest selection. With activeCountMax <= 0, updateSelection does nothing.
     */
    public final int activeCountMin;
    public final int activeCountMax;
    public ItemClickListener clickListener;
    public SelectionListener selectionListener;
    public final List<RecyclerView> recyclerViews;
    /**
     * Starts one above Integer.MIN_VALUE so that MIN_VALUE stays free as the "not selected"
     * default in toggleSelection's lookup.
     */
    private final static int SELECTION_RANGE_MIN = Integer.MIN_VALUE + 1;

    /**
     * Single selection: at most one row is selected, and once a row is chosen, clicking it cannot
     * clear it.
     */
    public SelectionAdapter() {
        this(1, 1);
    }

    public SelectionAdapter(int activeCountMin, int activeCountMax) {
        this(activeCountMin, activeCountMax, false);
    }

    public SelectionAdapter(int activeCountMin, int activeCountMax, boolean retainSelection) {
        if (activeCountMin > activeCountMax) {
            throw new IllegalArgumentException("activeCountMin == " + activeCountMin + " is more than activeCountMax ==" + activeCountMax);
        }
        // Registered once here so the selection maps follow every later data-change notification.
        registerAdapterDataObserver(new SelectionObserver());
        this.activeCountMin = activeCountMin;
        this.activeCountMax = activeCountMax;
        this.retainSelection = retainSelection;
        this.recyclerViews = new ArrayList<>(1);
    }

    public abstract int getPosition(Object data);

    public abstract Object getItem(int position);

    /**
     * @return THE selected item
     */
    public Object getSelectedItem() {
        // Valid only when activeCountMax is 1; returns null when nothing is selected.
        if (activeCountMax != 1) {
            throw new UnsupportedOperationException("Can not get THE selected item if maximum number of selected items is " + activeCountMax);
        }

        List selectedItems = getSelectedItems();

        return selectedItems != null && !selectedItems.isEmpty() ? selectedItems.get(0) : null;
    }

    public List getSelectedItems() {
        // Returns null rather than an empty list when nothing is selected. Items come in ascending
        // adapter-position order because SparseIntArray keys are sorted.
        if (selectedPositions.size() > 0) {
            List selectedItems = new ArrayList(selectedPositions.size());
            for (int i = 0; i < selectedPositions.size(); i++) {
                selectedItems.add(getItem(selectedPositions.keyAt(i)));
            }
            return selectedItems;
        }

        return null;
    }

    public int[] getSelectedKeyArray() {
        // Also returns null when nothing is selected; the keys are adapter positions in ascending
        // order.
        if (selectedPositions.size() > 0) {
            int[] keys = new int[selectedPositions.size()];

            for (int i = 0; i < selectedPositions.size(); i++) {
                keys[i] = selectedPositions.keyAt(i);
            }

            return keys;
        }
        return null;
    }

    public boolean isSelected(int position) {
        return selectedPositions.indexOfKey(position) >= 0;
    }

    public void onSelectionChanged(int[] selectedPositions, int[] deselectedPositions) {
    }

    /**
     * Applies the stored state to a holder while it is bound, so recycled holders show the right
     * state. The transition name is the position as text, for example "3", which gives each row's
     * shared view a distinct name.
     */
    public void bindSelectionState(SelectionViewHolder vh, int position) {
        vh.setSelectedState(selectedPositions.indexOfKey(position) >= 0);
        if (vh.transitionView != null) {
            ViewCompat.setTransitionName(vh.transitionView, Integer.toString(position));
        }
    }

    @SuppressWarnings("unchecked")
    public final void handleItemClick(int adapterPosition, View view) {
        // The order is the onItemSelected hook, then the toggle and its notifications, then the
        // external listener, so the listener sees the updated selection.
        if (adapterPosition != RecyclerView.NO_POSITION) {
            Object item = getItem(adapterPosition);
            onItemSelected(adapterPosition, item);
            updateSelection(adapterPosition);
            if (clickListener != null) {
                clickListener.onItemClick(this, item, view);
            }
        }
    }

    /**
     * Override to handle selection of items
     */
    public void onItemSelected(int position, Object item) {
    }

    /**
     * Clears everything regardless of activeCountMin and returns true only if something was
     * selected. It makes no selection-changed callback itself; updateSelection makes that call.
     */
    public boolean deselectAll() {
        if (selectedPositions.size() != 0) {
            for (int i = 0; i < selectedPositions.size(); i++) {
                notifyItemSelection(selectedPositions.keyAt(i), false);
            }
            clearSelection();
            return true;
        }
        return false;
    }

    public final void clearSelection() {
        selectedPositions.clear();
        selectedIds.clear();
    }

    /**
     * Toggle selection status
     */
    public final boolean toggleSelection(int adapterPosition, Point selectedOrDeselectedPositions) {
        // The Point is an out-parameter: x gets the newly selected position and y the deselected
        // one, each -1 when there is none. Positions outside [0, getItemCount()) are ignored,
        // including -1.
        selectedOrDeselectedPositions.set(-1, -1);
        boolean selectionChanged = false;
        if (adapterPosition < getItemCount() && adapterPosition >= 0) {
            int selectionId = selectedPositions.get(adapterPosition, Integer.MIN_VALUE);
            // Integer.MIN_VALUE is the lookup default for "absent", since real ids start above it.
            if (selectionId <= Integer.MIN_VALUE) {
                if (selectedPositions.size() >= activeCountMax) {
                    // if the maximum selection count is reached, the first selected item is replaced by the newly selected one
                    int firstSelectedAdapterPosition = selectedIds.valueAt(0);
                    // Example with max 2: select 3 (id n), then 7 (id n+1), then 5.
                    // selectedIds.valueAt(0) is 3, so 3 is deselected and 5 selected, and the
                    // Point becomes (5, 3).
                    selectedPositions.delete(firstSelectedAdapterPosition);
                    selectedIds.removeAt(0);

                    notifyItemSelection(firstSelectedAdapterPosition, false);
                    selectedOrDeselectedPositions.y = firstSelectedAdapterPosition;
                }
                selectedPositions.put(adapterPosition, nextSelectionId);
                // append fits here because nextSelectionId is larger than every id already
                // present, which keeps selectedIds in selection order.
                selectedIds.append(nextSelectionId++, adapterPosition);

                notifyItemSelection(adapterPosition, true);
                selectedOrDeselectedPositions.x = adapterPosition;
                selectionChanged = true;
            } else {
                int currentAdapterPosition = adapterPosition;
                // Deselects only above the minimum: with activeCountMin 1 and one row selected,
                // clicking that row returns false and changes nothing.
                if (selectedPositions.size() > activeCountMin) {
                    selectedPositions.delete(adapterPosition);
                    selectedIds.delete(selectionId);
                    notifyItemSelection(currentAdapterPosition, false);
                    selectedOrDeselectedPositions.y = currentAdapterPosition;
                    selectionChanged = true;
                }
            }

        }
        return selectionChanged;
    }

    /**
     * Null means deselect everything: the old positions are reported as deselected and null as
     * selected. Otherwise each position is toggled in order, so a position listed twice is
     * selected and then deselected. Listeners are called once, and only if something changed.
     */
    public final void updateSelection(int... adapterPositions) {
        if (this.activeCountMax <= 0) {
            return;
        }
        boolean changed;
        int[] selectedAdapterPositions = null;
        int[] deselectedAdapterPositions = null;
        if (adapterPositions == null) {
            deselectedAdapterPositions = getSelectedKeyArray();
            changed = deselectAll();
        } else {
            // Sized for the worst case, then trimmed with copyOf to the entries actually filled.
            selectedAdapterPositions = new int[adapterPositions.length];
            deselectedAdapterPositions = new int[adapterPositions.length];
            changed = false;
            int selectedIndex = 0, deselectedIndex = 0;
            Point selectedOrDeselectedPositions = new Point();
            for (int i = 0; i < adapterPositions.length; i++) {
                changed |= toggleSelection(adapterPositions[i], selectedOrDeselectedPositions);
                if (selectedOrDeselectedPositions.x >= 0) {
                    selectedAdapterPositions[selectedIndex++] = selectedOrDeselectedPositions.x;
                }
                if (selectedOrDeselectedPositions.y >= 0) {
                    deselectedAdapterPositions[deselectedIndex++] = selectedOrDeselectedPositions.y;
                }
            }
            selectedAdapterPositions = Arrays.copyOf(selectedAdapterPositions, selectedIndex);
            deselectedAdapterPositions = Arrays.copyOf(deselectedAdapterPositions, deselectedIndex);
        }
        if (changed) {
            notifySelectionChanged(selectedAdapterPositions, deselectedAdapterPositions);
        }
    }

    /**
     * Replaces any previous listener; passing null removes it.
     */
    public <T> void setClickListener(ItemClickListener<T> clickListener) {
        this.clickListener = clickListener;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Set THE selected item
     */
    public void selectItem(Object data) {
        // Because this toggles, passing the item that is already selected deselects it when
        // activeCountMin is 0 and does nothing when it is 1.
        if (activeCountMax != 1) {
            throw new UnsupportedOperationException("Can not set THE selected item if maximum number of selected items is " + activeCountMax);
        }
        if (data == null) {
            updateSelection(null);
        } else {
            int position = getPosition(data);
            if (position != RecyclerView.NO_POSITION) {
                updateSelection(position);
            } else {
                Logger2.warning("Couldn't select item, because no item found in adapter for data = " + data);
            }
        }
    }

    /**
     * Set selected items
     */
    public void selectItems(List list) {
        // Each item is toggled, not set, so items that are already selected may be deselected.
        // Positions outside the adapter range, such as -1, are skipped by toggleSelection.
        if (list == null) {
            updateSelection(null);
        } else {
            int[] positions = new int[list.size()];
            // convert data to adapter position
            Iterator iter = list.iterator();
            for (int i = 0; i < positions.length; i++) {
                Object data = iter.next();
                positions[i] = getPosition(data);
            }
            updateSelection(positions);
        }
    }

    public void selectPositions(int... adapterPositions) {
        updateSelection(adapterPositions);
    }

    /**
     * Keeps both maps matching adapter positions as items change; it calls no selection listener.
     */
    public class SelectionObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            // on any data change, clear the selection unless it has to be retained
            if (!retainSelection) {
                // nextSelectionId is kept, so later selections still get rising ids.
                clearSelection();
            }
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            int[] movedSelectionIds = null;
            int[] movedSelectionPositions = null;

            // Selections inside the moved block are saved at their target positions. The block is
            // then removed, which shifts later selections down, and inserted at toPosition, which
            // shifts selections there up. The saved entries are put back last.
            if (selectedPositions.size() > 0 && fromPosition <= selectedPositions.keyAt(selectedPositions.size() - 1)) {
                // handle related part of selectedPositions and selectedIds - they will be inserted back after all deleted from range [fromPosition; itemCount]
                int firstAffectedSelectedPositionIndex = selectedPositions.indexOfKey(fromPosition);
                if (firstAffectedSelectedPositionIndex < 0) {
                    // Convert inverted insertion point to exact insertion point
                    firstAffectedSelectedPositionIndex = ~firstAffectedSelectedPositionIndex;
                }
                int lastAffectedSelectedPositionIndex = selectedPositions.indexOfKey(fromPosition + itemCount);
                if (lastAffectedSelectedPositionIndex < 0) {
                    // Convert inverted insertion point to exact insertion point
                    lastAffectedSelectedPositionIndex = ~lastAffectedSelectedPositionIndex;
                }

                // Half-open: an entry exactly at fromPosition + itemCount lies outside the moved
                // block.
                int affectedSelectedCount = lastAffectedSelectedPositionIndex - firstAffectedSelectedPositionIndex; // [)
                int movedDelta = toPosition - fromPosition;
                if (affectedSelectedCount > 0) {
                    movedSelectionIds = new int[affectedSelectedCount];
                    movedSelectionPositions = new int[affectedSelectedCount];
                    for (int i = firstAffectedSelectedPositionIndex; i < lastAffectedSelectedPositionIndex; i++) {
                        // movedSelectionIds holds the target adapter positions and
                        // movedSelectionPositions holds the selection ids; the put-back loop below
                        // uses them that way.
                        movedSelectionIds[i - firstAffectedSelectedPositionIndex] = selectedPositions.keyAt(i) + movedDelta;
                        movedSelectionPositions[i - firstAffectedSelectedPositionIndex] = selectedPositions.valueAt(i);
                    }
                }

                // use built-in methods
                onItemRangeRemoved(fromPosition, itemCount);
            }
            // Runs even when every selection lies before fromPosition, because a move to an
            // earlier position still shifts selections at or after toPosition up by itemCount.
            onItemRangeInserted(toPosition, itemCount);

            // put shifted back
            if (movedSelectionIds != null && movedSelectionIds.length > 0) {
                // Example: selections at 2 and 5, move 1 item from 2 to 4. 2 is saved as 4,
                // removal turns 5 into 4, insertion at 4 turns it into 5, and putting the saved
                // entry back gives 4 and 5.
                for (int i = 0; i < movedSelectionIds.length; i++) {
                    int key = movedSelectionIds[i];
                    int position = movedSelectionPositions[i];
                    selectedPositions.put(key, position);
                    selectedIds.put(position, key);
                }
            }
        }

        @Override
        public void onItemRangeInserted(int start, int count) {
            // do nothing if nothing has been selected or inserting after selected range
            if (selectedPositions.size() > 0 && start <= selectedPositions.keyAt(selectedPositions.size() - 1)) {
                int startKeyIndex = selectedPositions.indexOfKey(start);
                if (startKeyIndex < 0) {
                    startKeyIndex = ~startKeyIndex; // convert "insertion point" to the point from which we need to shift key-positions
                }

                int moveActionCount = selectedPositions.size() - startKeyIndex;
                int[] shiftedKeys = new int[moveActionCount];
                int[] shiftedPositions = new int[moveActionCount];
                // Every affected entry is removed first and appended afterwards, so a shifted key
                // cannot overwrite one not yet shifted (4 + 2 = 6 might already exist). append
                // works because each new key exceeds every key left in the map.
                for (int i = 0; i < moveActionCount; i++) {
                    // Always reads startKeyIndex because each removeAt moves the next entry into
                    // that index. Here key is the adapter position and position is the selection
                    // id.
                    int key = selectedPositions.keyAt(startKeyIndex);
                    int position = selectedPositions.valueAt(startKeyIndex);
                    int newKey = key + count;
                    shiftedKeys[i] = newKey;
                    shiftedPositions[i] = position;
                    selectedPositions.removeAt(startKeyIndex);
                    selectedIds.put(position, newKey);
                }
                for (int i = 0; i < moveActionCount; i++) {
                    selectedPositions.append(shiftedKeys[i], shiftedPositions[i]);
                }
            }
        }

        @Override
        public void onItemRangeRemoved(int start, int count) {
            // do nothing if nothing has been selected or removing after selected range
            if (selectedPositions.size() > 0 && start <= selectedPositions.keyAt(selectedPositions.size() - 1)) {
                int startKeyIndex = selectedPositions.indexOfKey(start);
                if (startKeyIndex < 0) {
                    startKeyIndex = ~startKeyIndex; // convert "insertion point" to the first index of deleted key-position pair
                }
                int endKeyIndex = selectedPositions.indexOfKey(start + count);
                if (endKeyIndex < 0) {
                    endKeyIndex = ~endKeyIndex; // convert "insertion point" to the first index after deleted key-position pair
                }

                // first, delete
                int deletedPairs = endKeyIndex - startKeyIndex; // [)
                // Dropped selections are removed without onSelectionChanged or the
                // SelectionListener being called.
                while (deletedPairs > 0) {
                    int value = selectedPositions.valueAt(startKeyIndex);
                    selectedPositions.removeAt(startKeyIndex);
                    selectedIds.delete(value);
                    deletedPairs--;
                }

                // Only entries after the removed block remain to be shifted down by count, using
                // the same remove-then-append pattern as insertion.
                if (startKeyIndex < selectedPositions.size()) {
                    int moveActionCount = selectedPositions.size() - startKeyIndex;
                    int[] shiftedKeys = new int[moveActionCount];
                    int[] shiftedPositions = new int[moveActionCount];
                    for (int i = 0; i < moveActionCount; i++) {
                        int key = selectedPositions.keyAt(startKeyIndex);
                        int position = selectedPositions.valueAt(startKeyIndex);
                        int newKey = key - count;
                        shiftedKeys[i] = newKey;
                        shiftedPositions[i] = position;
                        selectedPositions.removeAt(startKeyIndex);
                        selectedIds.put(position, newKey);
                    }
                    // update shifted positions
                    for (int i = 0; i < moveActionCount; i++) {
                        selectedPositions.append(shiftedKeys[i], shiftedPositions[i]);
                    }
                }
            }
        }
    }

    /**
     * The subclass hook runs before the external listener.
     */
    public final void notifySelectionChanged(int[] selectedPositions, int[] deselectedPositions) {
        onSelectionChanged(selectedPositions, deselectedPositions);
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(this, selectedPositions, deselectedPositions);
        }
    }

    /**
     * Visible holders are updated in place in each attached RecyclerView. If one view has no
     * holder for the position, for example because the row is off screen, notifyItemChanged
     * rebinds the row in every attached view and the loop stops.
     */
    public final void notifyItemSelection(int position, boolean selected) {
        for (RecyclerView rv : recyclerViews) {
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
            if (holder == null) {
                notifyItemChanged(position);
                break;
            } else {
                ((SelectionViewHolder) holder).setSelectedState(selected);
            }
        }
    }

    public interface SelectionListener {
        /**
         * Called on selection change
         */
        void onSelectionChanged(SelectionAdapter adapter, int[] selectedPositions, int[] deselectedPositions);
    }

    /**
     * onItemClick has a default that forwards to handleItemClicked, the single abstract method, so
     * a lambda can implement this interface.
     */
    public interface ItemClickListener<T> {
        /**
         * Called on item click
         */
        default void onItemClick(SelectionAdapter adapter, T data, View view) {
            handleItemClicked(adapter, data, view);
        }

        /** What a listener does on item click (a lambda implements this one). */
        void handleItemClicked(SelectionAdapter adapter, T data, View view);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Each attached RecyclerView is recorded once, so that notifyItemSelection can reach its
        // holders.
        if (!recyclerViews.contains(recyclerView)) {
            recyclerViews.add(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerViews.remove(recyclerView);
    }
}
