/*
 * Defines a centered change-percent column for quote tables. The column reads the value from a
 * Record, sorts with a numeric comparator and creates one cell holder per row. On each update the
 * cell renders the text and picks a negative or positive background drawable from how that text
 * parses. It also sets a spoken description. Missing or non-numeric values get no background, and
 * empty text gets no description.
 */
package impact

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.marketdata.MarketDataField
import app.sort.ValueComparator
import atws.app.R
import atws.shared.ui.table.BaseColumn
import atws.shared.ui.table.CellHolder
import atws.shared.ui.table.RecordColumn
import atws.shared.util.BaseUIUtil
import control.OrderEntryBase
import control.Record
import app.resources2.ResourceStrings
import model2.ColumnModelBase
import text.StringUtils

class ChangePercentColumn(
    key: String?,
    width: Int
) :
    BaseColumn(key, width, Gravity.CENTER, R.id.COLUMN_1, ResourceStrings.getString(R.string.GLOBAL_CHANGE_PCT)) {
    override fun applyTo(tv: TextView?) {
        if (tv != null) {
            tv.setText(text)
            tv.setGravity(gravity)
        }
    }

    override val iconIds: Array<Int>
        get() = arrayOf(MarketDataField.FIELD_2)

    init {
        setMinWidth(R.layout.impact_change_column_cell)
        setDefaultIndex(R.layout.impact_table_header_cell)
        setFilter2(ValueComparator.DOUBLE_COMPARATOR)
    }

    /**
     * The cast is unconditional, so only Record instances may be passed.
     */
    override fun formatValue(record: OrderEntryBase): String? = (record as Record).changePercent()

    override fun createViewHolder(rowView: View?): CellHolder {
        return ChangePercentCell(rowView, this, weight)
    }

    internal class ChangePercentCell(
        rowView: View?,
        private val column: ChangePercentColumn,
        weight: Int
    ) :
        RecordColumn(rowView, R.id.TEXT, weight) {
        override fun getRecordText(a: Record?): String {
            // A null record and a null formatted value both render as the empty string.
            return if (a != null) column.formatValue(a) ?: "" else ""
        }

        /**
         * Returns 0 as the no-icon marker for null or non-numeric text; numeric text that
         * BaseUIUtil reports as negative gets the negative drawable, and every other numeric text
         * gets the positive one.
         */
        fun getChangeIconRes(valueStr: String?): Int {
            if (valueStr == null || BaseUIUtil.isNotNumeric(valueStr)) {
                return 0
            } else if (BaseUIUtil.isNegative(valueStr)) {
                return R.drawable.impact_quotes_negative
            } else {
                return R.drawable.impact_quotes_positive
            }
        }

        override fun update(index: Int, tableRow: ColumnModelBase) {
            super.update(index, tableRow)
            val txt = getCellText(tableRow)
            val iconRes = getChangeIconRes(txt)
            // The else branch always resets the background, so a drawable from an earlier update
            // of this view does not stay when the new value has no icon.
            if (iconRes != 0) {
                textView.setBackgroundResource(iconRes)
            } else {
                textView.setBackgroundDrawable(null)
            }
            // Builds the label, a space and the value text; empty text sets the description to
            // null.
            textView.setContentDescription(
                if (StringUtils.isNotEmpty(txt)) ResourceStrings.getString(
                    R.string.CHANGE_PERCENT
                ) + " " + txt else null
            )
        }

        override fun isAutoScaled(): Boolean {
            return false
        }
    }
}
