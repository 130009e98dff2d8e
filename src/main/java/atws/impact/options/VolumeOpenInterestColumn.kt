/*
 * Option-chain column showing volume as the main value, open interest as the secondary text, and
 * no custom colors.
 */
package atws.impact.options

import android.content.Context

import atws.app.R
import app.marketdata.MarketDataField
import control.OrderEntryBase
import control.Record

class VolumeOpenInterestColumn internal constructor(name: String?, columnId: Int) :
    ImpactTextColumn(name, columnId, R.string.VOL_OP_INT) {

    override fun getFieldIds(): Array<Int> =
        arrayOf(MarketDataField.VOLUME, MarketDataField.OPEN_INTEREST)

    override fun formatValue(row: OrderEntryBase?) =
        (row as Record).volume()

    /**
     * The secondary text is the raw open interest, with no prefix, unlike the ask and bid size
     * columns.
     */
    override fun getRecordText(row: OrderEntryBase) =
        (row as Record).openInterest()

    /**
     * No color override here, unlike the ask and bid columns, which return red and blue.
     */
    override fun getForeground(record: OrderEntryBase, context: Context) = null

    override fun getBackground(record: OrderEntryBase, context: Context) = null
}
