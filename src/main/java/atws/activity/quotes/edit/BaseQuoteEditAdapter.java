/*
 * Supplies the shared RecyclerView adapter for edit lists whose rows carry a toggled selection
 * flag. The adapter keeps the rows in screen order. Drag callbacks from ItemMoveCallback reorder
 * that list, notify the view, and switch the dragged holder's highlight on and off. RowHolder
 * turns a click into a selection toggle followed by the adapter's onRowClick hook. A touch-down on
 * its rearrange handle asks the AdapterListener to start a drag. BlankRowHolder turns off both
 * selecting and rearranging for placeholder rows.
 */
package atws.activity.quotes.edit;

import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.ui.table.ToggleState;
import atws.shared.util.BaseUIUtil;

import java.util.ArrayList;

import utils.JsonUtils;

public abstract class BaseQuoteEditAdapter<T extends ToggleState> extends RecyclerView.Adapter  implements ItemMoveCallback.Listener<T> {

    /**
     * The rows in their on-screen order.
     */
    public ArrayList<T> rows;
    /**
     * Callback to the hosting screen. toggleRow checks it for null before signalling.
     */
    public final AdapterListener listener;

    /**
     * The list is kept by reference, so every move made through this adapter also changes the
     * caller's list object.
     */
    public BaseQuoteEditAdapter( ArrayList rows, AdapterListener listener) {
        this.rows = rows;
        this.listener = listener;
    }

    public AdapterListener getListener() {
		return listener;
	}

    /**
     * Hooks the host screen provides. Only selection signalling and drag start are required;
     * saveAdapter and updateAdapter default to doing nothing.
     */
    public interface AdapterListener {
        void signalRowSelection();

        void requestDrag(RecyclerView.ViewHolder rowHolder);

        default void saveAdapter() {
        }

        default void updateAdapter() {
        }
    }

    @Override
    public void onRowMoved( final int fromPosition, final int toPosition ) {
        // The backing list must change before notifyItemMoved, so that rebinding reads each row at
        // its new position.
        JsonUtils.moveItem( rows, fromPosition, toPosition );
        notifyItemMoved( fromPosition, toPosition );
    }

    @Override
    public void onRowSelected( RowHolder rowHolder) {
        rowHolder.setHighlighted( true );
    }

    @Override
    public void onRowClear( RowHolder rowHolder) {
        rowHolder.setHighlighted( false );
    }

    public final int rowCount() {
        return rows.size();
    }

    public T getRow( int position ) {
        return rows.get( position );
    }

    /**
     * Flips the row's selection, then tells the listener so the host can refresh its
     * selection-driven UI. A null row changes nothing and sends no signal.
     */
    public void toggleRow( ToggleState row ) {
        if( row != null ) {
            row.setSelected( ! row.isSelected() );
            if( listener != null ) {
                listener.signalRowSelection();
            }
        }
    }

    public ArrayList<T> getRows() {
        return rows;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /** A row was clicked (after the holder toggled it); the index is its adapter position. */
    public void onRowClick(int index, RowHolder holder) {
    }

    public class RowHolder extends RecyclerView.ViewHolder {
        public final int backgroundColor;
        public final View itemView;
        public final View rearrangeHandle;
        /**
         * Used by onRearrangeTouch to ask the host to start dragging this holder.
         */
        public final AdapterListener listener;

        public RowHolder( View view, AdapterListener listener ) {
            super( view );
            itemView = view;
            rearrangeHandle = view.findViewById( R.id.ImageButtonRearrange );
            // The theme's window background colour, captured once per holder and used as the
            // highlight while the row is being dragged.
            backgroundColor = BaseUIUtil.getColorFromView( itemView, android.R.attr.windowBackground);
            this.listener = listener;


        }

        /**
         * A click listener is attached only when canSelect allows it. When canRearrange refuses,
         * the drag handle is hidden instead of wired.
         */
        public void bind(final T row) {
            if (canSelect(row)) {
                itemView.setOnClickListener(v -> onRowClick( row, v ));
            }
            if( rearrangeHandle != null) {
                if( canRearrange( row ) ) {
                    rearrangeHandle.setOnTouchListener( (v, event) -> onRearrangeTouch(v, event) );
                } else {
                    BaseUIUtil.setVisibleOrGone( rearrangeHandle, false );
                }
            }
        }

        public boolean canSelect(T row) {
            return true;
        }

        public boolean canRearrange(T row) {
            return true;
        }

        /** Whether the row may leave the list by sliding out (then the adapter's onSwiped removes it). */
        public boolean isSlideOutEnabled(T row) {
            return false;
        }

        /**
         * Toggles first, so the adapter hook sees the row's new selection state together with the
         * holder's current adapter position.
         */
        public final void onRowClick( T row, View view ) {
            toggle(row);
            BaseQuoteEditAdapter.this.onRowClick(getBindingAdapterPosition(), this);
        }

        public void toggle( final T row) {
            toggleRow( row );
        }

        /**
         * Starts a drag only on ACTION_DOWN. Returning false leaves the touch event unconsumed.
         */
        public final boolean onRearrangeTouch(View v, MotionEvent event) {
            if( event.getAction() == MotionEvent.ACTION_DOWN ) {
                listener.requestDrag( this );
            }
            return false;
        }

        public void setHighlighted( boolean selected ) {
            // A null background drops the drag highlight and shows the view's parent behind the
            // row.
            itemView.setBackground( selected ?  new ColorDrawable( backgroundColor ) : null );
        }
    }

    /**
     * Placeholder holder: with selecting and rearranging both refused, bind attaches no click
     * listener and hides any rearrange handle.
     */
    public class BlankRowHolder extends RowHolder {
        public BlankRowHolder( final View view, AdapterListener listener ) {
            super( view, listener );
        }

        @Override
        public boolean canSelect(T row) {
            return false;
        }

        @Override
        public boolean canRearrange(T row) {
            return false;
        }
    }
}
