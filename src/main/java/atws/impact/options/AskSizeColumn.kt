/*
 * A table column that shows the record's ask price as its value and the ask size, prefixed with x,
 * as its record text. Both market data fields are listed so that rows using the column receive
 * them.
 */
package atws.impact.options

import android.content.Context

import atws.app.R
import atws.shared.util.BaseUIUtil
import app.marketdata.MarketDataField
import control.OrderEntryBase
import control.Record
import text.StringUtils

/**
 * Ask price with the ask size under it, the ask side twin of BidSizeColumn.
 */
class AskSizeColumn internal constructor(name: String?, columnId: Int) :
    ImpactTextColumn(name, columnId, R.string.ASK_ASK_SIZE) {

    override fun getFieldIds(): Array<Int> =
        arrayOf(MarketDataField.ASK_PRICE, MarketDataField.ASK_SIZE)

    override fun formatValue(row: OrderEntryBase?) =
        (row as Record).askPrice()

    /**
     * An empty size gives empty text rather than a lone x: a size of 200 shows as "x200".
     */
    override fun getRecordText(row: OrderEntryBase) =
        (row as Record).askSize().run {
            if (StringUtils.isNotEmpty(this)) "x$this" else ""
        }

    override fun getForeground(
        record: OrderEntryBase,
        context: Context,
    ) = BaseUIUtil.getAttrColorFromContext(context, R.attr.impact_red)

    override fun getBackground(
        record: OrderEntryBase,
        context: Context,
    ) = BaseUIUtil.getAttrColorFromContext(context, R.attr.impact_red)
}
