/*
 * Fills a footer text view with an explanation of the order group's type, colouring the
 * highlighted phrases differently from the rest. Cancel-on-fill groups get one highlighted phrase,
 * other types two, the second chosen by whether the type is ReduceOnFillWBlock. Both colours and
 * the text view are looked up once at construction, and bind can be called repeatedly with new
 * params.
 */
package atws.shared.ui

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import atws.activity.orders.oca.OneCancelsAnotherGroupType
import atws.shared.util.BaseUIUtil

import app.resources2.ResourceStrings

import resources.DimenIds
import resources.StringIds
import resources.ViewIds

class StagedOcaFooterViewHolder(private val view: View) {
    private val normalColor = BaseUIUtil.resolveColor(view.context, DimenIds.normalTextColor)
    private val highlightColor = BaseUIUtil.resolveColor(view.context, DimenIds.highlightTextColor)
    private val textView = view.findViewById<View>(ViewIds.footerText) as TextView
    fun bind(params: StagedOcaFooterBindParams) {
        if (params.groupType.isCancelOnFill) {
            val highlightTextPart = ResourceStrings.getString(StringIds.ocaCancelOnFillHighlight)
            val fullText = ResourceStrings.getFormattedString(StringIds.ocaCancelOnFillFooter, highlightTextPart)
            textView.text = SpannableStringBuilder(fullText).apply {
                // Assumes the formatted string ends with the highlight. Example: a 30-character
                // text with an 8-character highlight is normal from 0 to 22 and highlighted from
                // 22 to 30.
                setSpan(ForegroundColorSpan(normalColor), 0, fullText.length - highlightTextPart.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(highlightColor), fullText.length - highlightTextPart.length, fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        } else {
            val highlightTextPart1 = ResourceStrings.getString(StringIds.ocaFooterHighlight)
            val highlightTextPart2 = ResourceStrings.getString(if (params.groupType === OneCancelsAnotherGroupType.ReduceOnFillWBlock) StringIds.ocaReduceOnFillWBlock else StringIds.ocaReduceOnFillOther)
            val fullText = ResourceStrings.getFormattedString(StringIds.ocaReduceOnFillFooter, highlightTextPart1, highlightTextPart2)
            textView.text = SpannableStringBuilder(fullText).apply {
                // The first part is located by its first occurrence, while the second is assumed
                // to end the text, so the format must put part one before part two and nothing
                // after part two.
                setSpan(ForegroundColorSpan(normalColor), 0, fullText.indexOf(highlightTextPart1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(highlightColor), fullText.indexOf(highlightTextPart1), fullText.indexOf(highlightTextPart1) + highlightTextPart1.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(normalColor), fullText.indexOf(highlightTextPart1) + highlightTextPart1.length, fullText.length - highlightTextPart2.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(highlightColor), fullText.length - highlightTextPart2.length, fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    /**
     * Equality rests on groupType alone, so two params for the same type are equal.
     */
    class StagedOcaFooterBindParams(val groupType: OneCancelsAnotherGroupType) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is StagedOcaFooterBindParams) return false
            return groupType == other.groupType
        }

        override fun hashCode(): Int = groupType.hashCode()

        override fun toString(): String {
            return "StagedOcaOrderListFooterViewHolderBindParams(groupType=$groupType)"
        }
    }
}
