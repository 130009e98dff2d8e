package app.contractdetails.sheet;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;

/**
 * The gap between the position buttons of a row: every button after the first is set off by the
 * component gap.
 */
public class ButtonsDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.left = view.getResources().getDimensionPixelSize(R.dimen.component_gap);
        }
    }
}
