/*
 * Renders the date cell of a date header row. DateHolder casts each bound row to a DateHeaderRow
 * and writes its date through the shared DATE_FORMAT, while the column reserves its minimum width
 * from the header column layout.
 */
package atws.activity.trades.unlimited

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.resources2.ResourceStrings
import atws.app.R
import atws.shared.ui.table.CellHolder
import atws.shared.ui.table.TableColumn
import model2.ColumnModelBase
import utils.DateUtils2

class DateHeaderColumn(columnId: String, index: Int) :
    TableColumn(columnId, index, Gravity.START, R.id.COLUMN_0, *arrayOf(ResourceStrings.getString(R.string.DATE))) {

    init {
        setMinWidth(R.layout.unlimited_trades_header_column)
    }

    override fun createViewHolder(view: View): CellHolder {
        return DateHolder(view)
    }

    class DateHolder(view: View) : CellHolder(view) {
        val dateText: TextView = view.findViewById(R.id.text)

        override fun bind(row: ColumnModelBase) {
            bindDate(row as UnlimitedTradesRow.DateHeaderRow)
        }

        fun bindDate(row: UnlimitedTradesRow.DateHeaderRow) {
            // Only the day is shown here; the time of each trade is shown in the P&L column.
            dateText.text = DateUtils2.DATE_FORMAT.format(row.date)
        }
    }
}
