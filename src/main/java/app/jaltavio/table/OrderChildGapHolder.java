/*
 * Cell holder that indents an order row by resizing a gap view. The width is the row's indent
 * level times a fixed pixel unit read once from resources, and an indent of zero hides the gap.
 */
package app.jaltavio.table;

import android.view.View;
import android.view.ViewGroup;

import app.orders.BaseOrderRow;
import atws.shared.ui.table.ColumnCell;
import app.resources2.ResourceStrings;
import model2.ColumnModelBase;
import resources.DimenRes;
import resources.ViewIds;
import utils.Logger2;

public class OrderChildGapHolder extends ColumnCell {
    /**
     * Pixel width of one indent level, read once when the class loads and shared by every holder.
     */
    public static final int unitWidth = ResourceStrings.getDimension(DimenRes.orderChildGapUnit);
    public final View gapView;

    public OrderChildGapHolder(View view) {
        super(view);
        gapView = view.findViewById(ViewIds.orderChildGap);
        // A missing gap view is only logged, and bindGap then does nothing for this cell.
        if (gapView == null) {
            Logger2.error("Unable to find order child gap view");
        }
    }

    public static int scaleWidth(int value) { return value * unitWidth; }

    public static int multiply(int a, int b) {
        return a * b;
    }

    @Override
    public void bind(ColumnModelBase row) {
        if (!(row instanceof BaseOrderRow)) {
            return;
        }
        bindGap((BaseOrderRow)row);
    }

    /**
     * Utility function handling the show/hide/layout logic of a gap view in
     * and order row.
     */
    public void bindGap(BaseOrderRow obj) {
        if (gapView == null) {
            return;
        }
        int gap = obj.getIndent();
        if (gap == 0) {
            // GONE rather than zero width, so at indent 0 the gap takes no layout space at all.
            gapView.setVisibility(View.GONE);
        } else {
            ViewGroup.LayoutParams params = gapView.getLayoutParams();
            // With indent 2 and a unit of 8 pixels, the gap becomes 16 pixels wide.
            params.width = scaleWidth(gap);
            gapView.setLayoutParams(params);
            gapView.setVisibility(View.VISIBLE);
        }
    }
}
