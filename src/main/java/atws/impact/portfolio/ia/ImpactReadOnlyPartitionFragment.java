/*
 * Changes what happens when a position row is tapped in the read-only partition list. Positions
 * with special status open conversion options only when conversion is allowed, and other positions
 * keep the default handling. It also supplies its own row layout and turns off divider
 * decorations.
 */
package atws.impact.portfolio.ia;

import atws.activity.partitions.ReadOnlyPartitionFragment;
import atws.app.R;
import atws.impact.converter.ImpactConversionOptionsBottomSheetDialog;

import control.ConnectionController;

import portfolio.PositionRecord;

public class ImpactReadOnlyPartitionFragment extends ReadOnlyPartitionFragment {

    @Override
    public boolean addDividerItemDecoration() {
        return false;
    }

    @Override
    public int subsectionRowLayout() {
        return R.layout.impact_partition_portfolio_ia_partition_row;
    }

    /**
     * Conversion must be allowed and the position must have special status before the bottom sheet
     * opens for the position's trading class. A special-status position tapped while conversion is
     * not allowed hits neither branch, so the tap does nothing.
     */
    @Override
    public void onPositionClickAction(PositionRecord position) {
        if (ConnectionController.getInstance().getSubscriptionManager().isConversionAllowed() && position.isSpecialStatus()) {
            ImpactConversionOptionsBottomSheetDialog.newInstance(position.getTradingClass()).show(getChildFragmentManager(), "");
        } else if (!position.isSpecialStatus()) {
            super.onPositionClickAction(position);
        }
    }
}
