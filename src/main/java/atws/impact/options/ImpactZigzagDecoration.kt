/*
 * Item decoration that adds one label flag to the normal dividers of a fixed-column table.
 * setRowLabel stores the row index and text. Both must be non-null, and the row must lie between
 * the layout manager's first and last visible rows, for anything to be drawn. The flag is a filled
 * rectangle plus an arrow-shaped path in the accent colour, with the label drawn over it in the
 * contrast colour. In right-to-left layouts it mirrors to the right edge.
 */
package atws.impact.options

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.ui.table.DividerItemDecoration2
import atws.shared.ui.table.FixedColumnTableLayoutManager
import atws.shared.util.BaseUIUtil
import app.resources2.ResourceStrings

class ImpactZigzagDecoration(context: Context) : DividerItemDecoration2(context) {

    var rowIndex: Int? = null
    var label: String? = null
    val paint = Paint()
    val path = Path()
    val accentColor = BaseUIUtil.resolveColor(context, R.attr.impact_fg_strong)
    val contrastColor = BaseUIUtil.resolveColor(context, R.attr.colorOnPrimary)
    val padding = ResourceStrings.getDimension(R.dimen.impact_xs).toFloat()

    init {
        paint.textSize = ResourceStrings.getDimension(R.dimen.impact_paragraph_label_text_size).toFloat()
        path.fillType = Path.FillType.EVEN_ODD
    }

    fun setRowLabel(rowIndex: Int?, label: String?) {
        this.rowIndex = rowIndex
        this.label = label
    }

    // Draws the label as a flag with an arrow tip below the given row, when that row is visible
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        rowIndex?.let { rowIndex ->
            val lm = parent.layoutManager
            if (lm is FixedColumnTableLayoutManager) {
                val firstVisibleRowIndex = lm.findFirstVisibleRow()
                val lastVisibleRowIndex = lm.findLastVisibleRow()
                if (rowIndex in firstVisibleRowIndex..lastVisibleRowIndex) {
                    label?.let {
                        // The child is picked by its offset from the first visible row: row 12
                        // with first visible row 10 uses child 2.
                        val child = parent.getChildAt(rowIndex - firstVisibleRowIndex)
                        val params = child.layoutParams as RecyclerView.LayoutParams
                        val labelWidth = paint.measureText(label)
                        val labelHeight = paint.textSize
                        // Centres the flag on the divider. Starting from the child's bottom plus
                        // its margin and the divider height, it moves up half the text size and
                        // one padding. Bottom then adds the text size and two paddings.
                        val top = child.bottom + params.bottomMargin + divider.intrinsicHeight - labelHeight / 2 - padding

                        val bottom = top + labelHeight + padding * 2
                        // With a label 100 wide and padding 8, the box spans 0 to 116 in
                        // left-to-right layouts. Right-to-left it spans from width minus 116 to
                        // width.
                        var right = if (BaseUIUtil.isRtl()) parent.width.toFloat() else labelWidth + padding * 2
                        val left = if (BaseUIUtil.isRtl()) parent.width - (labelWidth + padding * 2) else 0f

                        paint.color = accentColor
                        c.drawRect(left, top, right, bottom, paint)

                        path.reset()
                        if (BaseUIUtil.isRtl()) {
                            right = left
                        }
                        path.moveTo(right, top)
                        // The arrow tip sits 25 pixels outside the box edge at the flag's vertical
                        // middle, pointing away from the screen edge.
                        path.lineTo(if (BaseUIUtil.isRtl()) right - 25 else right + 25, top + labelHeight / 2 + padding)
                        path.lineTo(right, bottom)
                        path.lineTo(right, top)
                        path.close()
                        c.drawPath(path, paint)

                        paint.color = contrastColor
                        c.drawText(this.label!!, if (BaseUIUtil.isRtl()) parent.width - labelWidth - padding else padding, bottom - padding * 1.5f, paint)
                    }
                }
            }
        }
    }
}
