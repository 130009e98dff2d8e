/*
 * Supplies the option chain disclaimer sheet's layout and dialog id, on top of
 * BaseOptionChainDisclaimerBottomSheet. The static newInstance and getTAG give Java callers a
 * factory and the class's simple name as a tag.
 */
package atws.activity.contractdetails4

import atws.activity.combo.BaseOptionChainDisclaimerBottomSheet
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment

class OptionChainDisclaimerBottomSheet : BaseOptionChainDisclaimerBottomSheet() {

    override fun layoutId(): Int = R.layout.option_chain_disclaimer_bottom_sheet

    override fun dialogId(): Int {
        return 195
    }

    companion object {
        private val TAG: String = OptionChainDisclaimerBottomSheet::class.java.simpleName

        @JvmStatic
        fun newInstance(): TwsBottomSheetDialogFragment {
            return OptionChainDisclaimerBottomSheet()
        }

        @JvmStatic
        fun getTAG(): String = TAG
    }
}
