/*
 * Binds a description cell that shows one line of record text and never a symbol, because both
 * symbol setters do nothing. A row with its size flag set gets an empty, single-line value view
 * that is invisible but keeps its space. Any other row goes through the parent bind.
 */
package app.impact.contract

import android.view.View
import atws.shared.ui.table.DescriptionColumn
import control.Record
import model2.ColumnModelBase
import model2.ModelItemBase
import text.StringUtils

class ColumnRecordTextHolder(view: View?) : DescriptionColumn.DescriptionViewHolder(view) {

    override fun bind(row: ColumnModelBase) {
        when {
            // INVISIBLE keeps the cell's height, whereas the empty branch of bindText uses GONE,
            // which collapses the view.
            row.size -> with(getValueView()) {
                visibility = View.INVISIBLE
                maxLines = 1
                text = ""
            }
            else -> super.bind(row)
        }
    }

    override fun setSymbolText(text: CharSequence?) = Unit

    override fun setSymbolTextColor(color: Int) = Unit

    override fun bindText(quotesRow: ModelItemBase) {
        val view = getValueView()
        val record: Any? = quotesRow.record()
        // impactText wins over fallbackText. For example, impactText "" and fallbackText "abc"
        // shows "abc". A non-Record, or a record with both texts empty, yields null.
        val textToDisplay: String? = when {
            record is Record && StringUtils.isNotNullOrEmpty(record.impactText) -> record.impactText
            record is Record && StringUtils.isNotNullOrEmpty(record.fallbackText) -> record.fallbackText
            else -> null
        }

        when {
            StringUtils.isNotNullOrEmpty(textToDisplay) -> with(view) {
                visibility = View.VISIBLE
                // The text is forced to read left to right even under a right-to-left locale, and
                // is aligned to the view's start edge.
                textDirection = View.TEXT_DIRECTION_LTR
                textAlignment = View.TEXT_ALIGNMENT_VIEW_START
               text = textToDisplay
            }
            else -> with(view) {
                text = ""
                // GONE removes the view from layout, so an empty cell takes no space.
                getValueView().visibility = View.GONE
            }
        }
    }
}
