/*
 * Supplies a text column whose cells are drawn by ColumnRecordTextHolder in place of the holder it
 * would otherwise inherit.
 */
package app.impact.contract

import android.view.View
import atws.shared.ui.table.AlignedTextColumn
import atws.shared.ui.table.ColumnCell

class ColumnRecordText : AlignedTextColumn() {
    override fun createViewHolder(view: View?): ColumnCell = ColumnRecordTextHolder(view)
}
