/*
 * Section row holder that delegates title, binding, expanded state and toggling to the pull-down
 * controller of the adapter's fragment.
 */
package atws.activity.partitions;

import android.view.View;

import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.ColumnLayout;

public class PartitionedRowHolder extends BaseFixedColumnTableRowAdapter.CollapsibleSectionHolder {

    public final CymeRexAdapter adapter;

    public PartitionedRowHolder(CymeRexAdapter a, View view, ColumnLayout columnLayout, int mode) {
        // Qualified super call for the inner holder class; mode receives the row position passed
        // by createRowHelper.
        a.super(view, columnLayout, mode);
        adapter = a;
    }

    @Override
    public String getTitle() {
        return CymeRexFragment.pullDownAdapterOf(adapter.fragment).titleText();
    }

    @Override
    public void bindRow(int position) {
        CymeRexFragment.pullDownAdapterOf(adapter.fragment).bindRow(position);
    }

    @Override
    public boolean isExpanded() {
        // Expanded state is the controller's sort-refresh flag, and toggle resets the sort
        // preference rather than flipping a stored state.
        return CymeRexFragment.pullDownAdapterOf(adapter.fragment).isSortRefreshDone();
    }

    @Override
    public void toggle() {
        CymeRexFragment.pullDownAdapterOf(adapter.fragment).resetSortPreference();
    }
}
