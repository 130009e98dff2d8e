/*
 * Option chain disclaimer bottom sheet that gives the base sheet its own layout and dialog id 192.
 */
package atws.impact.options.wizard

import atws.activity.combo.BaseOptionChainDisclaimerBottomSheet
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment

class ImpactOptionChainDisclaimerBottomSheet : BaseOptionChainDisclaimerBottomSheet() {
    override fun layoutId(): Int = R.layout.impact_option_chain_disclaimer_bottom_sheet

    override fun dialogId(): Int = 192

    companion object {
        /**
         * The TAG is the simple class name; newInstance returns a new sheet typed as the base
         * dialog fragment.
         */
        val TAG = ImpactOptionChainDisclaimerBottomSheet::class.java.simpleName
        fun newInstance(): TwsBottomSheetDialogFragment = ImpactOptionChainDisclaimerBottomSheet()
    }
}
