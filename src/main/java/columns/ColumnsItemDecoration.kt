package columns

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.app.R

/**
 * Insets the market data tile grid (ColumnsAdapter) by nav_gap before its first column and after its
 * last one: ColumnsAdapter sizes four tiles to the screen width less these two gaps.
 */
class ColumnsItemDecoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val count = parent.adapter?.itemCount ?: 0
        if (position == RecyclerView.NO_POSITION || count == 0) {
            return
        }
        val grid = parent.layoutManager as? GridLayoutManager
        val column = grid?.spanSizeLookup?.getSpanGroupIndex(position, grid.spanCount) ?: position
        val lastColumn = grid?.spanSizeLookup?.getSpanGroupIndex(count - 1, grid.spanCount) ?: count - 1
        val gap = view.resources.getDimensionPixelSize(R.dimen.nav_gap)
        val rtl = parent.layoutDirection == View.LAYOUT_DIRECTION_RTL
        if (column == 0) {
            if (rtl) outRect.right = gap else outRect.left = gap
        }
        if (column == lastColumn) {
            if (rtl) outRect.left = gap else outRect.right = gap
        }
    }
}
