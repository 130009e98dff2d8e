/*
 * Adapter for CymeRexFragment that reports non-header sort toggles to the fragment's pull-down
 * controller and builds PartitionedRowHolder rows.
 */
package atws.activity.partitions;

import android.view.View;

import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.ColumnLayout;

import cymerex.CymeRexTableModel;

public class CymeRexAdapter extends BaseCymeRexFragment.PortfolioAdapter {

    public final CymeRexFragment fragment;

    public CymeRexAdapter(CymeRexFragment f, BaseCymeRexFragment owner, CymeRexTableModel model) {
        // PortfolioAdapter is an inner class, so f becomes its enclosing fragment while owner is
        // the fragment argument.
        f.super(owner, model);
        fragment = f;
    }

    @Override
    public void onSortingToggled(boolean header) {
        super.onSortingToggled(header);
        // A header toggle does not notify the pull-down controller.
        if (!header) {
            CymeRexFragment.pullDownAdapterOf(fragment).onSortRefreshed();
        }
    }

    @Override
    public BaseFixedColumnTableRowAdapter.DualSectionHolder createRowHelper(ColumnLayout layout, View view, int position) {
        return new PartitionedRowHolder(CymeRexAdapter.this, view, layout, position);
    }
}
