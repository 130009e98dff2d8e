/*
 * RecyclerView decoration that draws the theme's list divider under each visible child except the
 * last, on top of the children. The drawable is read from android.R.attr.listDivider at
 * construction. A child implementing DividerAware can turn its own divider off.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration2 extends RecyclerView.ItemDecoration {

    public interface DividerAware {
        boolean isDividerEnabled();
    }

    public static final int[] themeAttrs = {android.R.attr.listDivider};

    public Drawable divider;

    public DividerItemDecoration2(Context context) {
        // Read divider from context
        TypedArray a = context.obtainStyledAttributes(themeAttrs);
        divider = a.getDrawable(0);
        // A TypedArray must be recycled after use; the drawable was taken out of it first.
        a.recycle();
    }

    public Drawable getDivider() {
        return divider;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // Stopping at childCount - 1 leaves the last visible child without a divider; with zero or
        // one child nothing is drawn.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            // If hidden child should not have divider
            if (child instanceof DividerAware && !((DividerAware) child).isDividerEnabled()) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts below the child's bottom margin, spans its intrinsic height, and
            // runs between the parent's paddings. For example, bottom 100, margin 4 and height 2
            // give rows 104 to 106.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }
}
