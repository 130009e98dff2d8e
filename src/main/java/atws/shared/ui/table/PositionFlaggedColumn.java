/*
 * Position cell holder for the detailed position column. It ties the flag view and the position
 * text to the exercise indicator state, so all three show or hide together, and then lets
 * updateIndicator set whether the click target can be tapped.
 */
package atws.shared.ui.table;

import android.view.View;

public class PositionFlaggedColumn extends PositionColumn.PositionBaseColumn {
    public final View flagView;
    public final PositionColumn owner;

    public PositionFlaggedColumn(PositionColumn owner, View v, int columnId, final View indicator, View clickTarget, View flagView) {
        // The qualified owner.super call is required because PositionBaseColumn is an inner class
        // of PositionColumn and needs an enclosing instance.
        owner.super(v, columnId, indicator, clickTarget);
        this.owner = owner;
        this.flagView = flagView;
    }

    @Override
    public void setIndicatorVisibility(int visibility, String exclamation) {
        // The parent method does nothing; it is called here only to keep the chain.
        super.setIndicatorVisibility(visibility, exclamation);
        flagView.setVisibility(visibility);
        // Hides the position text itself whenever the indicator is GONE, not just the flag.
        getTextView().setVisibility(visibility);
        updateIndicator(visibility, exclamation);
    }
}
