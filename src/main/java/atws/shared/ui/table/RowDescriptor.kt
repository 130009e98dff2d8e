/*
 * Defines a table column whose cells show a row's facts as one comma-separated line. The text sits
 * over a background with rounded top corners, tinted by the row's group. createViewHolder gives
 * each cell view a RowViewHolder, whose bind expects a TableRow.
 */
package atws.shared.ui.table

import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView
import atws.activity.orders.OrderRowUtils
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import app.resources2.ResourceStrings
import model2.ColumnModelBase
import app.jaltavio.table.TableRow
import resources.DimenRes
import resources.ViewIds

class RowDescriptor : TableColumn(
    100,
    3,
    -1,
    *arrayOf("")
) {
    companion object {
    }

    override fun createViewHolder(view: View): RowViewHolder {
        return RowViewHolder(view)
    }

    class RowViewHolder(view: View) : CellHolder(view) {
        private val textView: TextView = view.requireViewById(ViewIds.factsText)
        private val background: View

        init {
            background = view.requireViewById(ViewIds.groupBackground)
            // Only the two top corners are rounded, both with the groupCornerRadius dimension; the
            // bottom corners keep the default square shape.
            background.background = MaterialShapeDrawable(
                ShapeAppearanceModel()
                    .toBuilder()
                    .setTopLeftCorner(CornerFamily.ROUNDED, ResourceStrings.dimension(DimenRes.groupCornerRadius).toFloat())
                    .setTopRightCorner(CornerFamily.ROUNDED, ResourceStrings.dimension(DimenRes.groupCornerRadius).toFloat())
                    .build()
            )
        }

        override fun bind(row: ColumnModelBase) {
            // Any ColumnModelBase that is not a TableRow throws ClassCastException here.
            bindRow(row as TableRow)
        }

        fun bindRow(row: TableRow) {
            // For example, facts a and b become "a, b"; an empty facts list gives empty text.
            textView.text = row.facts.joinToString(", ")
            // Only the tint changes per row, so a reused holder switches groups without building a
            // new drawable.
            background.backgroundTintList = ColorStateList.valueOf(OrderRowUtils.getOcoGroupColor(row.groupId, background.context))
        }
    }
}
