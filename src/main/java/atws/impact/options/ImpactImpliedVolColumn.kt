/*
 * Two-line implied volatility column: the record's implied volatility is the primary value and its
 * change is the secondary line. Only the change line is coloured by its sign.
 */
package atws.impact.options

import android.content.Context
import atws.app.R
import atws.shared.util.BaseUIUtil
import control.OrderEntryBase
import control.Record
import app.marketdata.MarketDataField

class ImpactImpliedVolColumn(name: String, id: Int) : ImpactTextColumn(name, id, R.string.IV_IV_CHG) {

    override fun getFieldIds(): Array<Int> =
        arrayOf(MarketDataField.IMPLIED_VOLATILITY, MarketDataField.IV_CHANGE)

    override fun formatValue(record: OrderEntryBase?): String {
        return (record as Record).impliedVolatility()
    }

    override fun getRecordText(record: OrderEntryBase): String {
        return (record as Record).impliedVolatilityChange()
    }

    override fun getForeground(record: OrderEntryBase, context: Context): Int? {
        return BaseUIUtil.getSignColor(getRecordText(record), context)
    }

    /**
     * Returning null makes ImpactTextColumnCell fall back to its default colour for the upper
     * line, because that line takes the background-based colour.
     */
    override fun getBackground(record: OrderEntryBase, context: Context): Nothing? {
        return null
    }
}
