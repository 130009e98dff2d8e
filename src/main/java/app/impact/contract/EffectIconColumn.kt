/*
 * Shows a record's effect as an icon in a centered column. formatValue reads Record.effect for the
 * EFFECT market-data field, and EffectCellHolder resolves that name to a drawable through
 * IconResolver. The holder blanks its TEXT view once when it is built and never writes to it
 * again, so only the icon carries the value.
 */
package app.impact.contract

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.marketdata.MarketDataField
import atws.app.R
import atws.shared.columnchooser.IconResolver
import atws.shared.ui.table.ColumnCell
import atws.shared.ui.table.RecordTextColumn2
import control.OrderEntryBase
import control.Record
import app.resources2.ResourceStrings
import model2.ColumnModelBase
import text.StringUtils

class EffectIconColumn(columnId: String?, columnType: Int) : RecordTextColumn2(columnId, columnType, Gravity.CENTER, R.id.COLUMN_1, ResourceStrings.getString(R.string.IMPACT_EFFECT)) {

    override fun applyTo(view: TextView?) {
        view?.let {
            it.text = text
            it.gravity = gravity
        }
    }

    override fun getFieldIds(): Array<Int> = arrayOf(MarketDataField.EFFECT)

    /**
     * Callers must pass a Record, because any other OrderEntryBase makes this cast throw
     * ClassCastException.
     */
    override fun formatValue(record: OrderEntryBase): String? = (record as Record).effect

    override fun createViewHolder(view: View?): ColumnCell = EffectCellHolder(view, this)

    class EffectCellHolder(view: View?, private val column: EffectIconColumn) : ColumnCell(view) {
        private val icon = view?.findViewById<ImageView>(R.id.iconImageView)
        private val text = view?.findViewById<TextView>(R.id.TEXT)

        override fun bind(row: ColumnModelBase?) {
            val record: OrderEntryBase? = RecordTextColumn2.recordOf(row)
            // This is null when the row yields no record, and the icon is then cleared.
            val iconName: String? = record?.let { column.formatValue(it) }

            icon?.let {
                // A null or empty name sets a null drawable, so a reused cell drops the icon from
                // the row it showed before.
                it.setImageDrawable(if (StringUtils.isNotNullOrEmpty(iconName)) IconResolver.getDrawable(it.context, iconName) else null)
            }
        }

        init {
            this.text?.setText("")
        }
    }

    init {
        this.minWidth = R.layout.impact_column_cell_icon
        this.defaultIndex = R.layout.impact_table_header_cell
    }
}
