/*
 * Gives the trading restricted sheet its layout resource and builds instances that carry the
 * reasons text in their arguments under TRADING_INELIGIBILITY_REASONS; newInstance calls
 * createInstance, so both produce the same result.
 */
package atws.activity.contractdetails

import android.os.Bundle
import androidx.annotation.LayoutRes
import resources.LayoutIds

class TradingRestrictedBottomSheetDialog : BaseTradingRestrictedBottomSheetDialog() {
    @LayoutRes
    override fun layoutResource(): Int = LayoutIds.trading_restricted_bottom_sheet

    companion object {
        @JvmStatic
        fun newInstance(textToDisplay: CharSequence): BaseTradingRestrictedBottomSheetDialog = createInstance(textToDisplay)

        fun createInstance(tradeIneligibilityReasons: CharSequence): BaseTradingRestrictedBottomSheetDialog = TradingRestrictedBottomSheetDialog().apply { arguments = Bundle().apply { putCharSequence("TRADING_INELIGIBILITY_REASONS", tradeIneligibilityReasons) } }
    }
}
