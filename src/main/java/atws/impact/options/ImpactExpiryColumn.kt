/*
 * Renders the expiry cell of a portfolio row. A day count read as text from the row details
 * becomes a label: today, tomorrow, or the number plus a short day suffix. That label is joined to
 * the row's reference date, reformatted, and the two parts get separate colours through a span.
 * Rows without a day value show the expired string instead. A zigzag icon, when the layout has
 * one, gets its visibility from the record's paper flag. The market-data fields the column needs
 * are declared through getResourceIds.
 */
package atws.impact.options

import android.text.SpannableString
import android.text.Spanned
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.ui.TwoColorSpan
import atws.shared.ui.table.AlignedTextColumn
import atws.shared.ui.table.ColumnCell
import atws.shared.ui.table.ResourceIdsProvider
import atws.shared.util.BaseUIUtil
import atws.shared.util.OptionExerciseUtils
import app.items.PortfolioRowItem
import app.marketdata.MarketDataField
import model2.ColumnModelBase
import app.resources2.ResourceStrings
import text.StringUtils
import utils.DateUtils2
import utils.Logger2
import java.text.SimpleDateFormat
import java.util.Date

class ImpactExpiryColumn: AlignedTextColumn(), ResourceIdsProvider {

    override fun getResourceIds(): Array<Int> =
        arrayOf(MarketDataField.CALENDAR_DAYS_TO_LTD, MarketDataField.OPTION_EXERCISE_SHORT_DESCRIPTION, MarketDataField.OPTION_EXERCISE_EXPIRATION, MarketDataField.OPTION_EXERCISE_ZIGZAG)

    override fun createViewHolder(view: View?): ColumnCell = ImpactExpiryCell(view)

    class ImpactExpiryCell(itemView: View?): ColumnCell(itemView) {
        var description: TextView? = itemView?.findViewById<TextView>(R.id.DESCRIPTION)
        val zigzagIcon: View? = itemView?.findViewById(R.id.zigzagIcon)
        val dateFormat = SimpleDateFormat("MMM d, yyyy")

        override fun bind(row: ColumnModelBase) {
            if (row !is PortfolioRowItem) return
            val record = row.getDetails()

            if (record == null) {
                Logger2.warning("no position for row: $row")
                return
            }

            val instrument = row.getDetails()

            var dayStr: String? = instrument?.timeZone

            // An empty or null day value means the contract is shown as expired, and the zigzag
            // update below still runs.
            if(StringUtils.isEmpty(dayStr)) {
                description!!.text = ResourceStrings.getString(R.string.EXPIRED)
            }
            else {
                description!!.text = ""
                try {
                    val dayInt = Integer.parseInt(dayStr)

                    // Day count mapping: 0 gives today and 1 gives tomorrow. Any other number, for
                    // example 12, gives the original digits followed by the short day string, and
                    // a negative count takes the else branch too.
                    dayStr = when (dayInt) {
                        0 -> ResourceStrings.getString(R.string.TODAY)
                        1 -> ResourceStrings.getString(R.string.TOMORROW)
                        else -> "${dayStr}${ResourceStrings.getString(R.string.DAY_SHORT)}"
                    }

                    val contractDefString = record.reference
                    // Without a reference, the description text stays empty, even though the
                    // day count was parsed.
                    if (contractDefString != null && contractDefString.isNotEmpty()) {
                        val contractDate: Date = DateUtils2.COMPACT_DATE_FORMAT.parse(contractDefString)
                        val formattedContractDate = dateFormat.format(contractDate)
                        val dateColor = BaseUIUtil.getColorFromView(description, R.attr.impact_fg_strong)
                        // Counts of 7 or more use the grey attribute, while anything lower,
                        // including 0 and negatives, uses the warning attribute.
                        val dayColor = BaseUIUtil.getColorFromView(description,
                                if (dayInt >= 7) R.attr.impact_grey
                                else R.attr.impact_warning
                        )

                        val spannable = SpannableString("${formattedContractDate}  ${dayStr} ")
                        // The span starts one character after the date, skipping the first of the
                        // two spaces, and runs to the end. With an 11-character date it covers
                        // indices 12 onward, which are the second space, the day label and the
                        // trailing space.
                        spannable.setSpan(TwoColorSpan(dateColor, dayColor, 8f), formattedContractDate.length + 1, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        description!!.text = spannable
                    }
                } catch (e: NumberFormatException) {
                    // A non-numeric day value leaves the description empty.
                    Logger2.warning("days to expiration is not a number: ${dayStr}")
                }
            }

            zigzagIcon?.let {
                val paperFlag = record.paperFlag
                OptionExerciseUtils.updateViewVisibility(zigzagIcon, paperFlag)
            }
        }
    }
}
