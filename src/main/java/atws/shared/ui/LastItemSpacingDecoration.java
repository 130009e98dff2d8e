/*
 * Adds a bottom inset below only the last item of a RecyclerView, with the offset given in pixels
 * or resolved from a dimension resource.
 */
package atws.shared.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class LastItemSpacingDecoration extends RecyclerView.ItemDecoration {

    public final int bottomOffset;

    public LastItemSpacingDecoration(Context context, int dimenResId) {
        this(context.getResources().getDimensionPixelSize(dimenResId));
    }

    public LastItemSpacingDecoration(int bottomOffsetPx) {
        // Negative offsets are clamped, so -8 becomes 0 and no item is shifted up.
        bottomOffset = Math.max(bottomOffsetPx, 0);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        // Without an adapter there is no item count, so no offset is set.
        if (parent.getAdapter() == null) {
            return;
        }

        // Only the last item gets the bottom offset. position >= 0 skips
        // NO_POSITION (-1), which would equal count - 1 for an empty adapter.
        if (position == parent.getAdapter().getItemCount() - 1 && position >= 0) {
            outRect.set(0, 0, 0, bottomOffset);
        }
    }
}
