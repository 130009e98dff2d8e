/*
 * Builds the rows of the recurring-investment table. The column creates one
 * InvestmentRowViewHolder per row view, and the holder looks up its five TextViews once, through
 * default constructor arguments. On update, the holder fills those views from a
 * SubscriptionRecord. On bind, it does nothing.
 */
package app.recurring.ui

import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.ui.table.ColumnCell
import atws.shared.ui.table.TableColumn
import atws.shared.util.BaseUIUtil
import model2.ColumnModelBase
import utils.DateUtils2
import utils.RecurringDescriptionFormatter

/**
 * Recurring investment list row factory.
 */
class RecurringInvestmentRowFactory : TableColumn() {

    override fun createViewHolder(view: View): ColumnCell {
        return InvestmentRowViewHolder(view)
    }

    /**
     * The default arguments run once, when the holder is created, so each refresh reuses the views
     * already found.
     */
    class InvestmentRowViewHolder(view: View,
                                  val symbol: TextView = BaseUIUtil.findTextView(view, R.id.SYMBOL),
                                  val exchange: TextView = BaseUIUtil.findTextView(view, R.id.ADD_INFO),
                                  val instruction: TextView = BaseUIUtil.findTextView(view, R.id.instruction),
                                  val status: TextView = BaseUIUtil.findTextView(view, R.id.status),
                                  val date: TextView = BaseUIUtil.findTextView(view, R.id.next_occurrence_date)) : ColumnCell(view) {

        /**
         * A null item leaves the row exactly as it was.
         */
        override fun update(i: Int, e: ColumnModelBase?) {
            bindInvestment(i, e as SubscriptionRecord?)
        }

        /**
         * Bind sets no text. All row contents come from update.
         */
        override fun bind(e: ColumnModelBase?) {
            bindEmpty(e as SubscriptionRecord?)
        }

        fun bindEmpty(n: SubscriptionRecord?) {
            // no-op
        }

        /**
         * When n is not null, both its subscription and its record must be non-null. The symbol
         * shows the record's clientId, and the exchange line shows the formatted record value.
         */
        fun bindInvestment(i: Int, n: SubscriptionRecord?) {
            if (n != null) {
                val c = n.subscription!!
                val record = n.record!!

                symbol.text = record.clientId
                exchange.text = BaseUIUtil.formatRecordValue(context, record)
                instruction.text = RecurringDescriptionFormatter.format(c)
                // An active plan shows "scheduled" and its next maturity date. An inactive plan
                // shows "canceled" and an empty date. The empty date also clears any date left
                // from a row that was reused.
                status.setText(if (c.isActive) R.string.RI_SCHEDULED else R.string.CANCELED)
                date.text = (if (c.isActive) DateUtils2.SHORT_DATE_FORMAT.format(c.nextMaturityDate!!) else "")
            }
        }
    }
}
