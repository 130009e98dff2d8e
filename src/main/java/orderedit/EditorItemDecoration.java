package orderedit;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The divider between the options of an order editor list (order type, time in force, market hours): the theme's
 * list divider under each row but the last, read from the list's context when first drawn.
 */
public class EditorItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable m_divider;

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (m_divider == null) {
            TypedArray a = parent.getContext().obtainStyledAttributes(new int[]{android.R.attr.listDivider});
            m_divider = a.getDrawable(0);
            a.recycle();
            if (m_divider == null) {
                return;
            }
        }
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin;
            m_divider.setBounds(left, top, right, top + m_divider.getIntrinsicHeight());
            m_divider.draw(canvas);
        }
    }
}
