/*
 * Renders the main trade cell: the symbol with a colored security type and exchange label, the
 * action and size, a description, an external position holder status, and a row of highlighted
 * trade codes. TradeHolder rebuilds the spannable action and code texts on each bind of a
 * TradeRow.
 */
package atws.activity.trades.unlimited

import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.resources2.ResourceStrings
import atws.app.R
import atws.shared.ui.table.CellHolder
import atws.shared.ui.table.TableColumn
import atws.shared.util.BaseUIUtil
import model2.ColumnModelBase
import text.StringUtils
import utils.SpannableTextUtils

class TradeColumn(columnId: String, index: Int) :
    TableColumn(columnId, index, Gravity.START, R.id.COLUMN_0, *arrayOf(ResourceStrings.getString(R.string.TRADE))) {

    init {
        setMinWidth(R.layout.unlimited_trades_trade_column)
    }

    override fun createViewHolder(view: View): CellHolder {
        return TradeHolder(view)
    }

    class TradeHolder(view: View) : CellHolder(view) {
        val symbolText: TextView = view.requireViewById(R.id.symbol)
        val actionText: TextView = view.requireViewById(R.id.action)
        val detailsText: TextView = view.requireViewById(R.id.details)
        val extPosHolderView: TextView = view.requireViewById(R.id.ext_pos_holder)
        val tradeCodesText: TextView = view.findViewById(R.id.trade_codes)

        /**
         * Resolved once per holder from the theme attribute and reused for every code span.
         */
        val highlightColor = BaseUIUtil.getColorFromView(view, R.attr.bg_yellow_10)

        override fun bind(row: ColumnModelBase) {
            bindTrade(row as UnlimitedTradesRow.TradeRow)
        }

        fun bindTrade(row: UnlimitedTradesRow.TradeRow) {
            val trade = row.trade

            val label = BaseUIUtil.buildColoredLabel(symbolText.context, trade.secType, trade.exchange, null, null)
            symbolText.text = BaseUIUtil.formatWithSuffix(trade.symbol, label)

            // An exercise type, when present, replaces the side and stays uncolored. Otherwise the
            // side name is colored for its side code. The size is appended uncolored in both
            // cases.
            val build = SpannableStringBuilder()
            if (StringUtils.hasText(trade.exerciseType)) {
                build.append(trade.exerciseType)
            } else {
                build.append(trade.side.name)
                build.setSpan(ForegroundColorSpan(SpannableTextUtils.helper.colorForSide(trade.side.code, actionText.context)), 0, build.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            build.append(" " + trade.size)
            actionText.text = build

            detailsText.text = trade.description

            BaseUIUtil.setStatusLabel(extPosHolderView, trade.externalPositionHolder)

            // Each code is padded with one space before and two after, so codes "P" and "AB" give
            // " P   AB  ".
            val codes = StringBuilder()
            for (code in trade.codes) {
                codes.append(" ").append(code).append("  ")
            }

            val formattedCodes = codes.toString()
            val builder = SpannableString(formattedCodes)

            // Highlight each code together with its surrounding padding
            var position = 0
            // Each span covers the leading space, the code and one trailing space (length + 2).
            // The position then skips the second trailing space (length + 3), leaving an
            // unhighlighted gap between codes. For the example above, the spans cover 0 to 3 and 4
            // to 8.
            for (code in trade.codes) {
                builder.setSpan(BackgroundColorSpan(highlightColor), position, position + code.length + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                position += code.length + 3
            }

            tradeCodesText.text = builder
            // With no codes the string is empty and the view is removed from layout.
            tradeCodesText.visibility = if (StringUtils.hasText(builder)) View.VISIBLE else View.GONE
        }
    }
}
