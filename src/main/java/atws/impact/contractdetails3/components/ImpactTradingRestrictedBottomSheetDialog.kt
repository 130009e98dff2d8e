/*
 * Gives the base trading restrictions sheet the impact layout. Its factory builds a sheet whose
 * arguments carry the text to display under REASONS_KEY, the key the base class defines.
 */
package atws.impact.contractdetails3.components

import android.os.Bundle
import androidx.annotation.LayoutRes
import atws.activity.contractdetails.BaseTradingRestrictedBottomSheetDialog
import resources.LayoutIds

/**
 * The trading restrictions sheet of the impact contract details.
 */
class ImpactTradingRestrictedBottomSheetDialog : BaseTradingRestrictedBottomSheetDialog() {
    @LayoutRes
    override fun layoutResource(): Int = LayoutIds.trading_restricted_bottom_sheet

    companion object {
        @JvmStatic
        fun newInstance(textToDisplay: CharSequence): BaseTradingRestrictedBottomSheetDialog =
            ImpactTradingRestrictedBottomSheetDialog().apply {
                // The text goes into the arguments rather than a field, so it survives when the
                // system recreates the fragment.
                arguments = Bundle().apply { putCharSequence(REASONS_KEY, textToDisplay) }
            }
    }
}
