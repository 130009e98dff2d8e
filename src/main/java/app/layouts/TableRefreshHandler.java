/*
 * Connects a swipe-to-refresh gesture on a fixed-column table to subclass data loading, then
 * redraws one row when loading ends. The constructor registers onRefresh as the swipe listener, so
 * a swipe calls the subclass's loadData. stopRefreshing then rebinds the row at itemIndex, relays
 * out the table and clears the refreshing indicator.
 */
package app.layouts;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;

public abstract class TableRefreshHandler {

    public final OneWayScrollPaceableRecyclerView recyclerView;
    public final SwipeRefreshLayout refreshLayout;
    public final FixedColumnTableLayoutManager layoutManager;
    public int itemIndex;

    public TableRefreshHandler(final OneWayScrollPaceableRecyclerView recyclerView, final SwipeRefreshLayout refreshLayout) {
        this.recyclerView = recyclerView;
        this.refreshLayout = refreshLayout;
        // The RecyclerView's layout manager must already be a FixedColumnTableLayoutManager, or
        // this cast throws ClassCastException.
        this.layoutManager = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();
        this.refreshLayout.setOnRefreshListener(this::onRefresh);
    }

    public abstract void loadData();

    public void stopRefreshing() {
        refreshItemView();
        refreshLayout.setRefreshing(false);
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        refreshLayout.setEnabled(refreshEnabled);
    }

    public void setItemIndex(int index) {
        this.itemIndex = index;
    }

    public final void onRefresh() {
        loadData();
    }

    public void refreshItemView() {
        // itemIndex stays 0 until setItemIndex is called, and only that single row is rebound.
        recyclerView.getAdapter().notifyItemChanged(itemIndex);
        layoutManager.requestLayout();
    }
}
