/*
 * Maps a TransactionStatus to the bubble background and theme text colour used to show it, and
 * applies both to a TextView from a raw status string. PROCESSED and CONFIRMED share the positive
 * styling. REJECTED takes the negative styling. Every other status, including strings that
 * fromString does not recognise, falls back to neutral.
 */
package app.root

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import atws.app.R
import atws.shared.orderstrades.TransactionStatus
import atws.shared.util.BaseUIUtil
import utils.Logger2

abstract class TransactionStatusStyles {

    companion object {
        
        /**
         * Returns a drawable resource id. The three cases here must stay in step with getTextColor
         * so that a bubble and its text colour agree.
         */
        fun getBubbleDrawable(status: TransactionStatus): Int {
            return when (status) {
                TransactionStatus.PROCESSED -> R.drawable.impact_bubble_positive
                TransactionStatus.CONFIRMED -> R.drawable.impact_bubble_positive
                TransactionStatus.REJECTED -> R.drawable.impact_bubble_negative
                else -> R.drawable.impact_bubble_neutral
            }
        }

        fun colorSpan(context: Context, fullString: String, coloredString: String, color: Int): Spannable {
            val spannable: Spannable = SpannableString(fullString)
            // Colours only the first case-sensitive match of coloredString. For example, "Status:
            // Rejected" with "Rejected" gives start 8 and end 16, and the exclusive flags leave
            // text inserted at either edge uncoloured.
            val start: Int = fullString.indexOf(coloredString, 0 , false)
            val end: Int = start + coloredString.length
            spannable.setSpan(ForegroundColorSpan(BaseUIUtil.resolveColor(context, color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            return spannable
        }

        fun getTextColor(context: Context, status: TransactionStatus): Int {
            return when (status) {
                TransactionStatus.PROCESSED -> BaseUIUtil.resolveColor(context, R.attr.impact_positive)
                TransactionStatus.CONFIRMED -> BaseUIUtil.resolveColor(context, R.attr.impact_positive)
                TransactionStatus.REJECTED -> BaseUIUtil.resolveColor(context, R.attr.impact_negative)
                else -> BaseUIUtil.resolveColor(context, R.attr.impact_neutral)
            }
        }

        fun applyStatus(statusView: TextView, transactionStatus: String?) {
            // A known status shows its displayName and mapped styling. An unknown one is logged,
            // keeps its raw text and gets neutral styling.
            val status = TransactionStatus.fromString(transactionStatus)
            if (status != null) {
                statusView.text = status.displayName
                val bubbleDrawable = getBubbleDrawable(status)
                if (bubbleDrawable != 0) {
                    statusView.setBackgroundResource(bubbleDrawable)
                } else {
                    statusView.setBackgroundDrawable(null)
                }
                val context = statusView.context
                statusView.setTextColor(getTextColor(context, status))
            } else {
                Logger2.warning("TransactionStatus is unknown: $transactionStatus")
                statusView.text = transactionStatus
                statusView.setBackgroundResource(R.drawable.impact_bubble_neutral)
                statusView.setTextColor(BaseUIUtil.resolveColor(statusView.context, R.attr.impact_neutral))
            }
        }

    }
}
