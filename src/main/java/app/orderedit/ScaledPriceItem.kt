/*
 * Slider item that shows each slider value multiplied by a fixed factor as a price string.
 */
package app.orderedit

import atws.shared.activity.orders.OrderPriceUtil
import atws.shared.ui.component.SliderColorState
import atws.shared.ui.component.SliderItem

class ScaledPriceItem(colorState: SliderColorState?, private val multiplier: Double, private val orderRules: OrderEditorCallback?) : SliderItem(colorState) {
    override fun formatValue(d: Double): String {
        // Example: d = 2.5 with multiplier 100 formats 250.0; with no callback or no response,
        // null price rules are passed.
        return OrderPriceUtil.getPriceString(d * multiplier, orderRules?.orderRulesResponse?.priceRules, true)
    }
}
