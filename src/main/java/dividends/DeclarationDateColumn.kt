/*
 * Defines a dividend table column that shows the declaration date. The column sets its header
 * text, its minimum width from a cell layout and its header layout. For each row view it creates a
 * holder that reads the date from a DividendRow.
 */
package dividends

import android.view.Gravity
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.ui.table.CellHolder
import atws.shared.ui.table.TableColumn
import atws.shared.ui.table.TextCell
import app.resources2.ResourceStrings
import model2.ColumnModelBase

class DeclarationDateColumn : TableColumn("idh.dd", 34, Gravity.START, R.id.COLUMN_0, ResourceStrings.getString(
    R.string.DECLARATION_DATE)) {

    override fun applyTo(tv: TextView?) {
        if (tv != null) {
            tv.setText(text)
            tv.setGravity(gravity)
        }
    }

    init {
        setMinWidth(R.layout.impact_dividend_declaration_date_cell)
        setDefaultIndex(R.layout.impact_dividend_symbol_header_cell)
    }

    override fun createViewHolder(rowView: View): CellHolder = DeclarationDateCell(rowView)

    internal class DeclarationDateCell(rowView: View) : TextCell(rowView, R.id.TEXT) {
        override fun getCellText(tableRow: ColumnModelBase?): String? {
            if (tableRow is DividendRow) {
                return tableRow.getDeclarationDate()
            }
            // Any row that is not a DividendRow gives null instead of a date.
            return null
        }
    }
}
