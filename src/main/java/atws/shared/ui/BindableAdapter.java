/*
 * Adds item binding on top of SelectionAdapter's selection handling. RecyclerView's
 * onBindViewHolder casts each holder to BindableViewHolder and forwards it to bindItemView. That
 * method applies the selection state first and then passes getItem(position) to the holder's
 * abstract bindItem. Subclasses create the holders and supply getItem.
 */
package atws.shared.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BindableAdapter extends SelectionAdapter {

    public static abstract class BindableViewHolder extends SelectionAdapter.SelectionViewHolder {

        public BindableViewHolder(View itemView, SelectionAdapter adapter) {
            super(itemView, adapter);
        }

        public BindableViewHolder(View itemView, View controlView,
                                  SelectionAdapter adapter) {
            super(itemView, controlView, adapter);
        }

        public abstract void bindItem(Object item);

    }

    public BindableAdapter() {
    }

    public BindableAdapter(int minSel, int maxSel) {
        super(minSel, maxSel, false);
    }

    public BindableAdapter(int minSel, int maxSel, boolean multiSelect) {
        super(minSel, maxSel, multiSelect);
    }

    /**
     * Binds the selection state of the view and then the item at the given position.
     */
    public void bindItemView(BindableViewHolder holder, int position) {
        super.bindSelectionState(holder, position);

        holder.bindItem(getItem(position));
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder this adapter creates must extend BindableViewHolder, because any other type
        // makes this cast throw ClassCastException.
        bindItemView((BindableViewHolder) holder, position);
    }
}
