package launchpad

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import atws.app.R

/** Spaces the cards of the horizontal recent list: a gap after every card but the last. */
class RecentItemDecoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val count = parent.adapter?.itemCount ?: 0
        val gap = view.resources.getDimensionPixelSize(R.dimen.impact_m)
        if (position != RecyclerView.NO_POSITION && position < count - 1) {
            if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) outRect.left = gap else outRect.right = gap
        }
    }
}
