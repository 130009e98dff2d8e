/*
 * Draws a divider taken from the theme's listDivider above a row, but only when that row's view
 * type and the type of the row just before it form a qualifying pair. The view types are the
 * ExitStrategyUiLogic constants. getItemOffsets reserves the divider's intrinsic height at the top
 * of such a row, and onDraw paints the drawable into that gap across the list width. Both rely on
 * shouldDrawDivider, so the reserved space and the drawn dividers stay in step. If the theme
 * provides no drawable, no space is reserved and nothing is drawn.
 */
package atws.activity.lorvavia.directdebit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import utils.Logger2;

public class DividerItemDecoration2 extends RecyclerView.ItemDecoration {

    public static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };
    /**
     * Reused for every child in onDraw instead of allocating a Rect for each one.
     */
    public final Rect bounds = new Rect();
    /**
     * Null when the theme does not set listDivider, which turns off both the offsets and the
     * drawing.
     */
    public Drawable divider;

    /**
     * Default divider will be used
     */
    public DividerItemDecoration2(Context context) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        // Index 0 matches the position of listDivider in ATTRS.
        divider = styledAttributes.getDrawable(0);
        if (divider == null) {
            Logger2.warning("@android:attr/listDivider was not set in the theme used for this LorvaViaDdItemDecoration. Please set that attribute all call setDrawable()");
        }
        // The TypedArray has to be recycled once it has been read.
        styledAttributes.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider != null) {
            RecyclerView.Adapter adapter = parent.getAdapter();
            if (adapter != null && shouldDrawDivider(view, parent, adapter)) {
                // Space is added only above the row, at the divider's intrinsic height, which is
                // exactly the height onDraw paints.
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                return;
            }
        }
        outRect.set(0, 0, 0, 0);
    }

    /**
     * itemPosition is the row above and position is the row below. The above type must be in one
     * set and the below type in the other. For example, header (1) followed by group (0) gives a
     * divider, but group followed by header does not, because group is not an allowed upper type.
     */
    public final boolean isDividerBetween(final int itemPosition, final int position, final RecyclerView.Adapter adapter) {
        int typeBefore = adapter.getItemViewType(itemPosition);
        if (isTypeAboveDivider(typeBefore)) {
            int type = adapter.getItemViewType(position);
            return isTypeBelowDivider(type);
        }
        return false;
    }

    public final boolean shouldDrawDivider(final View view, final RecyclerView parent, RecyclerView.Adapter adapter) {
        final int position = parent.getChildAdapterPosition(view);
        // The first row never gets a divider. The same test also excludes -1, the position
        // returned for a view that is not currently bound.
        return (position >= 1) && isDividerBetween(position - 1, position, adapter);
    }

    /**
     * groupType is left out here, so nothing below a group row gets a divider. enrollType,
     * noResultType and detailsType can sit above a divider but are not in the lower set.
     */
    public final boolean isTypeAboveDivider(final int typeBefore) {
        return typeBefore == ExitStrategyUiLogic.headerType ||
                typeBefore == ExitStrategyUiLogic.updating1Type ||
                typeBefore == ExitStrategyUiLogic.headerConstantType ||
                typeBefore == ExitStrategyUiLogic.detailsType ||
                typeBefore == ExitStrategyUiLogic.updating2Type ||
                typeBefore == ExitStrategyUiLogic.checkUpdatingType ||
                typeBefore == ExitStrategyUiLogic.loadMoreType ||
                typeBefore == ExitStrategyUiLogic.noResultType ||
                typeBefore == ExitStrategyUiLogic.enrollType;
    }

    public final boolean isTypeBelowDivider(int type) {
        return type == ExitStrategyUiLogic.headerType ||
                type == ExitStrategyUiLogic.updating1Type ||
                type == ExitStrategyUiLogic.updating2Type ||
                type == ExitStrategyUiLogic.headerConstantType ||
                type == ExitStrategyUiLogic.checkUpdatingType ||
                type == ExitStrategyUiLogic.groupType ||
                type == ExitStrategyUiLogic.loadMoreType;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // With no layout manager, or no drawable, there is nothing to measure or draw against.
        if (parent.getLayoutManager() == null || divider == null) {
            return;
        }
        final RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null) {
            return; // just in case
        }
        c.save();
        try {
            final int left;
            final int right;
            // When the list clips to its padding, dividers are limited to the padded area so they
            // do not paint over the padding.
            if (parent.getClipToPadding()) {
                left = parent.getPaddingLeft();
                right = parent.getWidth() - parent.getPaddingRight();
                c.clipRect(left, parent.getPaddingTop(), right, parent.getHeight() - parent.getPaddingBottom());
            } else {
                left = 0;
                right = parent.getWidth();
            }
            final int childCount = parent.getChildCount();
            // Only currently attached children are visited, since those are the only rows on
            // screen.
            for (int i = 0, ii = childCount; i < ii; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent, adapter)) {
                    parent.getDecoratedBoundsWithMargins(child, bounds);
                    // Adding translationY makes the divider follow a row while it is animated.
                    final int top = bounds.top + Math.round(child.getTranslationY());
                    final int bottom = top + divider.getIntrinsicHeight();
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } finally {
            // Restoring the canvas undoes the clip, so later drawing is not affected by it.
            c.restore();
        }
    }
}
