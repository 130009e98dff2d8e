/*
 * Base for impact table columns that show two stacked text lines per cell. Subclasses supply the
 * upper value through formatValue, the lower line through getRecordText, and optional colours
 * through getForeground and getBackground. The shared cell resolves the record of each table row
 * and asks the column for these. It falls back to the strong foreground attribute colour whenever
 * there is no record or no colour. Headers take the column's text and gravity.
 */
package atws.impact.options

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.ui.table.ColumnCell
import atws.shared.ui.table.RecordTextColumn2
import atws.shared.ui.table.TextCellRenderer
import atws.shared.util.BaseUIUtil
import control.OrderEntryBase
import model2.ColumnModelBase
import app.resources2.ResourceStrings
import text.StringUtils

abstract class ImpactTextColumn(name: String?, id: Int, titleResId: Int)
    : RecordTextColumn2(name, id, Gravity.START, R.id.COLUMN_1, *arrayOf(ResourceStrings.getString(titleResId))) {

    init {
        setMinWidth(R.layout.impact_column_cell_break_even)
        setDefaultIndex(R.layout.impact_table_header_cell)
    }

    override fun applyTo(textView: TextView?) {
        textView?.let {
            textView.text = text
            textView.gravity = gravity
        }
    }

    abstract fun getRecordText(record: OrderEntryBase): String
    abstract fun getForeground(record: OrderEntryBase, context: Context): Int?
    abstract fun getBackground(record: OrderEntryBase, context: Context): Int?

    override fun createViewHolder(view: View?): ColumnCell = ImpactTextColumnCell(view, this, weight)

    /**
     * Binds text1 and text2 inside the item view. Either can be missing, in which case its updates
     * are skipped.
     */
    class ImpactTextColumnCell(itemView: View?, val column: ImpactTextColumn, width: Int)
        : TextCellRenderer(itemView, R.id.text1, width) {

        val primaryText = itemView?.findViewById<TextView>(R.id.text1)
        val secondaryText = itemView?.findViewById<TextView>(R.id.text2)

        // Resolved once per cell from the item view's theme and shared by both colour lookups as
        // their fallback.
        val defaultColor = BaseUIUtil.getColorFromView(itemView, R.attr.impact_fg_strong)

        override fun getCellText(record: OrderEntryBase?): String {
            return if (record != null) column.formatValue(record) else ""
        }

        fun getSecondaryText(tableRow: ColumnModelBase?): String {
            // A row without a record yields an empty lower line.
            return RecordTextColumn2.recordOf(tableRow)?.let { column.getRecordText(it) } ?: ""
        }

        fun getPrimaryColor(tableRow: ColumnModelBase?): Int {
            // Returns the column's foreground colour when there is a record and that colour is
            // non-null, and defaultColor otherwise. getSecondaryColor does the same with
            // getBackground.
            RecordTextColumn2.recordOf(tableRow)?.let { record ->
                column.getForeground(record, context)?.let { return it }
            }
            return defaultColor
        }

        fun getSecondaryColor(tableRow: ColumnModelBase?): Int {
            RecordTextColumn2.recordOf(tableRow)?.let { record ->
                column.getBackground(record, context)?.let { return it }
            }
            return defaultColor
        }

        override fun update(position: Int, tableRow: ColumnModelBase) {
            val text = getText(tableRow)
            val secondary = getSecondaryText(tableRow)

            // the upper text takes the background-based color, the lower one the foreground-based color
            primaryText?.setTextColor(getSecondaryColor(tableRow))
            secondaryText?.setTextColor(getPrimaryColor(tableRow))

            primaryText?.text = StringUtils.formatText(text)
            secondaryText?.text = StringUtils.formatText(secondary)

            // both lines are shown or hidden by the primary text
            BaseUIUtil.setVisibleOrGone(primaryText, StringUtils.hasText(text))
            // For example, a blank upper value with a non-empty change hides both lines.
            BaseUIUtil.setVisibleOrGone(secondaryText, StringUtils.hasText(text))
        }

        override fun isAutoScaled() = false
        override fun usesColorCodes() = false
    }
}
