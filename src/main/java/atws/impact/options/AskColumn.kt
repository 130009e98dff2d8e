/*
 * Ask column whose value is the ask price, with the ask size as its secondary text, and red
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

class AskColumn internal constructor(name: String?, columnId: Int) :
    ImpactTextColumn(name, columnId, R.string.ASK_ASK_SIZE) {

    override fun getFieldIds(): Array<Int> =
        arrayOf(MarketDataField.ASK_PRICE, MarketDataField.ASK_SIZE)

    override fun formatValue(row: OrderEntryBase?) =
        (row as Record).askPrice()

    /**
     * The size is prefixed with "x", so a size of "5" becomes "x5"; an empty size gives empty text
     * rather than a bare "x".
     */
    override fun getRecordText(row: OrderEntryBase): String {
        val askSize = (row as Record).askSize()
        return if (StringUtils.isNotEmpty(askSize)) "x$askSize" else ""
    }

    /**
     * Foreground and background resolve the same red attribute from the given context.
     */
    override fun getForeground(
        record: OrderEntryBase,
        context: Context,
    ) = BaseUIUtil.getAttrColorFromContext(context, R.attr.impact_red)

    override fun getBackground(
        record: OrderEntryBase,
        context: Context,
    ) = BaseUIUtil.getAttrColorFromContext(context, R.attr.impact_red)
}
