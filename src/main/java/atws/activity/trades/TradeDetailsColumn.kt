/*
 * Renders a trade's main cell: a bold symbol followed by a smaller exchange label, an
 * extended-position status label, a colored line with description, side, quantity and price, and
 * an optional short description. bind reads the trade from the TradeRow and needs the item view's
 * context to build the exchange label. When the trade or the context is missing, it returns
 * without touching any view, so a reused holder keeps its earlier texts. bindDescription builds
 * one SpannableStringBuilder and places its color span at offsets counted from the text appended
 * before it.
 */
package atws.activity.trades

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.persistent.AppSettings
import atws.shared.ui.table.CellHolder
import atws.shared.ui.table.ResourceIdsProvider
import atws.shared.ui.table.TableColumn
import atws.shared.util.BaseUIUtil
import control.Side
import app.resources2.ResourceStrings
import model2.ColumnModelBase
import app.contracts.SecType
import text.StringUtils
import app.trades.state.Order
import utils.SpannableTextUtils

class TradeDetailsColumn : TableColumn(
    50,
    Gravity.START,
    -1,
    *arrayOf(ResourceStrings.getString(R.string.TRADE))
), ResourceIdsProvider {

    init {
        setMinWidth(R.layout.custom_trade_details_cell)
        setDefaultIndex(R.layout.trades_new_header_cell)
    }

    override fun getResourceIds(): Array<Int> = arrayOf(6, 1, 17, 10, 18, 2, 5, 12, 63, 39, 37)

    override fun createViewHolder(view: View?): CellHolder = TradeDetailsViewHolder(view)

    class TradeDetailsViewHolder(private val itemView: View?) : CellHolder(itemView) {
        private val symbolExchangeView: TextView? = itemView?.findViewById(R.id.tvSymbExch)
        private val descriptionView: TextView? = itemView?.findViewById(R.id.tvTradeDetailsAndDescription)
        private val shortDescriptionView: TextView? = itemView?.findViewById(R.id.tvShortOrderDescription)
        private val extendedPositionView: TextView? = itemView?.findViewById(R.id.ext_pos_holder)

        override fun bind(model: ColumnModelBase?) {
            val tradeRow = model as? TradeRow
            val trade = tradeRow?.trade()
            trade ?: return
            val context = itemView?.context ?: return

            // BaseUIUtil chooses which label to show from the security type and the exchange,
            // listing exchange and routing exchange values.
            val exchangeLabel = BaseUIUtil.getExchangeForDisplay(context, SecType.fromCode(trade.secType()), trade.exchange(), trade.listingExchange(), trade.routingExchange())
            val symbolText = StringUtils.notNull(tradeRow.symbol)

            val ssb = SpannableStringBuilder(symbolText).apply {
                append(" ")
                append(exchangeLabel)
                // Bold covers only the symbol, and the 0.7 size covers the separating space and
                // the exchange. For symbol "ABC" and label "X", bold spans 0 to 3 and small spans
                // 3 to 5.
                setSpan(StyleSpan(Typeface.BOLD), 0, symbolText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(RelativeSizeSpan(0.7f), symbolText.length, this.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            symbolExchangeView?.text = BaseUIUtil.wrapBidi(ssb)

            BaseUIUtil.setStatusLabel(extendedPositionView, trade.extendedPosition())

            bindDescription(trade)

            val shortDescription = trade.shortDescription()
            shortDescriptionView?.apply {
                text = shortDescription ?: ""
                // Hidden whenever the short description is null or empty, so no empty line takes
                // space.
                visibility = if (StringUtils.isNotEmpty(shortDescription)) View.VISIBLE else View.GONE
            }
        }

        fun bindDescription(trade: Order) {
            val commonSb = SpannableStringBuilder("")

            // The company name replaces the description only when the description is empty and the
            // setting is on; otherwise the description is used even if empty.
            var primary = if (StringUtils.isEmpty(trade.description()) && AppSettings.instance.isShowCompanyName()) trade.companyName() else trade.description()

            if (StringUtils.isNotEmpty(primary)) {
                commonSb.append("$primary\n")
            }

            // Left null when the trade has no side, which gives an empty transaction type and a
            // null side code for the color lookup.
            val side: Side? = if (trade.side() != null) Side.fromCode(trade.side()) else null

            var tranType: String = side?.shortName ?: ""

            // Liquidation takes precedence over pending; with short name X, a liquidation yields
            // "X(" plus the abbreviation plus ")".
            if (trade.isLiquidation()) {
                tranType = "$tranType(${ResourceStrings.getString(R.string.LIQUIDATION_TRADE_ABBREVATION)})"
            } else if (trade.isPending()) {
                tranType = ResourceStrings.getFormattedString(R.string.SIDE_PENDING, tranType)
            }
            commonSb.append("$tranType ")

            itemView?.context?.also {
                // Skips the primary text and its newline. For example, a primary of 8 characters
                // puts start at 9, and the color span then covers tranType but not its trailing
                // space.
                val start = if (StringUtils.isNotEmpty(primary)) primary.length + 1 else 0
                commonSb.setSpan(ForegroundColorSpan(SpannableTextUtils.sideColor(side?.code, it)), start, start + tranType.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            trade.quantity()?.also { quantity ->
                val alternateQuantity = trade.alternateQuantity()
                // The alternate quantity is used only when it is non-empty and the side reports
                // isOrderType2; otherwise the regular quantity is shown.
                val quantityStr = if (StringUtils.isNotEmpty(alternateQuantity) && side != null && side.isOrderType2()) alternateQuantity else quantity
                commonSb.append("$quantityStr ")
            }

            // Omitted entirely when the trade has no price; otherwise it is formatted through the
            // AT_PRICE resource with a trailing space.
            trade.price()?.also { commonSb.append("${ResourceStrings.getFormattedString(R.string.AT_PRICE, it)} ") }
            descriptionView?.text = commonSb
        }
    }
}
