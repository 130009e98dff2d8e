/*
 * Renders a trade's cell showing when it executed, its net amount in the trade's currency, and its
 * realized profit or loss colored by sign. The column supplies an AmountPnlViewHolder for each
 * cell view. Its bind casts the model to TradeRow and converts the trade time to a local calendar
 * through a GMT calendar. It then fills the three text views. The GMT calendar and both formatters
 * sit in the companion object, so every holder shares them. The PnL view is shown only when a
 * non-empty formatted value was actually written.
 */
package atws.activity.trades

import android.view.Gravity
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.ui.table.CellHolder
import atws.shared.ui.table.ResourceIdsProvider
import atws.shared.ui.table.TableColumn
import atws.shared.util.BaseUIUtil
import columns.ColumnValues
import app.resources2.ResourceStrings
import model2.ColumnModelBase
import text.StringUtils
import utils.DateTimeUtils
import utils.Logger2
import utils.NumberUtils
import utils.SpannableTextUtils
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class TradeAmountPnlColumn : TableColumn(
    35,
    Gravity.END,
    -1,
    *arrayOf(ResourceStrings.getString(R.string.AMOUNT_PNL))
), ResourceIdsProvider {

    init {
        setMinWidth(R.layout.custom_trade_amount_pnl_cell)
        setDefaultIndex(R.layout.trades_new_last_header_cell)
    }

    override fun getResourceIds(): Array<Int> = arrayOf(4, 6, 7, 12, 41)

    override fun createViewHolder(view: View?): CellHolder = AmountPnlViewHolder(view)

    class AmountPnlViewHolder(view: View?) : CellHolder(view) {
        // Any of these views can be null when the view is null or lacks the id; every write goes
        // through a safe call, so a missing view is simply skipped.
        private val dateTimeView: TextView? = view?.findViewById(R.id.tvDateTime)
        private val netAmountView: TextView? = view?.findViewById(R.id.tvNetAmount)
        private val pnlView: TextView? = view?.findViewById(R.id.tvPnl)

        override fun bind(model: ColumnModelBase?) {
            var tradeRow = model as? TradeRow
            val order = tradeRow?.trade()
            // Clears the texts when the model is not a trade row, so a reused holder does not keep
            // its previous trade; with no context available every view is left untouched.
            order ?: run { dateTimeView?.text = ""; netAmountView?.text = ""; pnlView?.visibility = View.GONE; return }
            val context = context ?: return

            // If the conversion throws, calendar becomes null and the date/time text is set empty
            // instead of failing the whole bind.
            val calendar: Calendar? = try {
                DateTimeUtils.toLocalCalendar(order.tradeTime, gmtCalendar)
            } catch (e: Exception) {
                Logger2.warn("Could not parse trade time string to local Date object.")
                null
            }

            // Trades from today show only the time, older ones also the date
            dateTimeView?.text = if (calendar == null) ""
            else {
                // The year and day of year are compared against the current local date.
                val today = Calendar.getInstance()
                // Both year and day of year must match, so the same calendar date in an earlier
                // year still shows the date. For example, a trade from an earlier day shows the
                // "MMM dd" date, a middle dot, then the short time.
                if (calendar[Calendar.YEAR] == today[Calendar.YEAR] && calendar[Calendar.DAY_OF_YEAR] == today[Calendar.DAY_OF_YEAR]) timeFormat.format(calendar.time)
                else dateFormat.format(calendar.time) + " \u00b7 " + timeFormat.format(calendar.time)
            }

            // The net amount comes from ColumnValues and is formatted together with the trade's
            // currency.
            netAmountView?.text = SpannableTextUtils.formatAmount(order.currency, ColumnValues.netAmount(order))

            // Stays false when realizedPnl is null, when the two-decimal string is empty or when
            // pnlView is null, which hides the view below.
            var pnlBound = false

            order.realizedPnl?.let { value ->
                val pnlString = NumberUtils.toString(value.toDouble(), 2)
                if (StringUtils.isNotEmpty(pnlString)) {
                    pnlView?.also {
                        // The sign color is derived from the formatted string, not from the raw
                        // number.
                        it.setTextColor(BaseUIUtil.getSignColor(pnlString, context))
                        it.text = SpannableTextUtils.formatAmountText(order.currency, pnlString, true)
                        pnlBound = true
                    }
                }
            }

            // Visibility is decided once after the attempt, so a reused holder that showed PnL
            // before hides it for a trade without one.
            pnlView?.visibility = if (pnlBound) View.VISIBLE else View.GONE
        }

        companion object {
            private val gmtCalendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
            private val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            /**
             * Created once when the companion object initializes, so it keeps the default locale
             * of that moment.
             */
            private var dateFormat = SimpleDateFormat("MMM dd", Locale.getDefault())
        }
    }
}
