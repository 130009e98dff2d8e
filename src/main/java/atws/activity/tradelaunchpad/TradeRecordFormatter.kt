/*
 * Formats Record values for the trade launchpad: a change with an explicit sign, a text label for
 * one order type, and a pip-styled last price.
 */
package atws.activity.tradelaunchpad

import atws.shared.util.BaseUIUtil
import control.Record
import resources.StringIds
import app.resources2.ResourceStrings
import text.StringUtils

object TradeRecordFormatter {
    /**
     * Example: "1.25" becomes "+1.25"; "-0.5", "+2", an empty or a null change are returned
     * unchanged.
     */
    @JvmStatic
    fun formatWithSign(record: Record): String? = with(record.change) {
        if (StringUtils.isNotEmpty(this) &&
            !startsWith("-") &&
            !startsWith("+")
        ) {
            return "+$this"
        }
        return this
    }

    @JvmStatic
    fun getDisplayText(record: Record): String? {
        // Order type 5 is shown as a text label instead of a signed value
        return if (BaseUIUtil.getOrderTypeFromRecord(
                record,
                record.marketDataAvailability(),
                false
            ) == 5
        ) {
            ResourceStrings.getString(StringIds.orderTypeLabel).capitalize()
        } else {
            formatWithSign(record)
        }
    }

    @JvmStatic
    fun formatPipsPrice(record: Record): CharSequence {
        // With no last price an empty string is returned.
        return record.lastPrice?.let {
            BaseUIUtil.createPipsPrice(
                BaseUIUtil.getColoredLabel(record.pipDigits(), it),
                record.pipDigits()
            )
        } ?: ""
    }
}
