package atws.activity.quotes.edit;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import atws.shared.ui.table.ToggleState;

/**
 * Lets the rows of an edit list be dragged up and down (by their handle, through the adapter's
 * requestDrag, or by a long press when enabled). The listener moves the row and highlights it
 * while it is dragged.
 */
public class ItemMoveCallback extends ItemTouchHelper.Callback {

    /**
     * The list whose rows move.
     */
    public interface Listener<T extends ToggleState> {
        void onRowMoved(int fromPosition, int toPosition);

        void onRowSelected(BaseQuoteEditAdapter<T>.RowHolder rowHolder);

        void onRowClear(BaseQuoteEditAdapter<T>.RowHolder rowHolder);

        /** The dragged row was let go at the position. */
        default void onRowDropped(int position, BaseQuoteEditAdapter<T>.RowHolder rowHolder) {
        }

        /** The row at the position was swiped out of the list. */
        default void onSwiped(int position, BaseQuoteEditAdapter<T>.RowHolder rowHolder) {
        }
    }

    private final Listener m_listener;

    private final boolean m_longPressDragEnabled;

    public ItemMoveCallback(Listener listener) {
        this(listener, false);
    }

    public ItemMoveCallback(Listener listener, boolean longPressDragEnabled) {
        m_listener = listener;
        m_longPressDragEnabled = longPressDragEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return m_longPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        m_listener.onRowMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (viewHolder instanceof BaseQuoteEditAdapter.RowHolder) {
            m_listener.onSwiped(viewHolder.getAdapterPosition(), (BaseQuoteEditAdapter.RowHolder) viewHolder);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof BaseQuoteEditAdapter.RowHolder) {
            m_listener.onRowSelected((BaseQuoteEditAdapter.RowHolder) viewHolder);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof BaseQuoteEditAdapter.RowHolder) {
            m_listener.onRowClear((BaseQuoteEditAdapter.RowHolder) viewHolder);
            m_listener.onRowDropped(viewHolder.getAdapterPosition(), (BaseQuoteEditAdapter.RowHolder) viewHolder);
        }
    }
}
