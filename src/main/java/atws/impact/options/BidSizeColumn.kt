/*
 * Bid column whose value is the bid price, with the bid size as its secondary text, and blue
 * foreground and background.
 */
package atws.impact.options

import android.content.Context

import atws.app.R
import atws.shared.util.BaseUIUtil
import app.marketdata.MarketDataField
import control.OrderEntryBase
import control.Record
import text.StringUtils

class BidSizeColumn internal constructor(name: String?, columnId: Int) :
    ImpactTextColumn(name, columnId, R.string.BID_BID_SIZE) {

    override fun getFieldIds(): Array<Int> =
        arrayOf(MarketDataField.BID_PRICE, MarketDataField.BID_SIZE)

    override fun formatValue(row: OrderEntryBase?) =
        (row as Record).bidPrice()

    /**
     * A nonempty size gets an "x" prefix, e.g. "12" becomes "x12"; otherwise the text is empty.
     */
    override fun getRecordText(row: OrderEntryBase) =
        (row as Record).bidSize().run {
            if (StringUtils.isNotEmpty(this)) "x$this" else ""
        }

    /**
     * Foreground and background resolve the same blue attribute from the given context.
     */
    override fun getForeground(
        record: OrderEntryBase,
        context: Context,
    ) = BaseUIUtil.getAttrColorFromContext(context, R.attr.impact_blue)

    override fun getBackground(
        record: OrderEntryBase,
        context: Context,
    ) = BaseUIUtil.getAttrColorFromContext(context, R.attr.impact_blue)
}
