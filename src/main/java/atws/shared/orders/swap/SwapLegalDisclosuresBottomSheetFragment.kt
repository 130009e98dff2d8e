/*
 * Bottom sheet that shows swap disclosure text as HTML. showSwapLegalDisclaimer stores the
 * exchange flag in the fragment's arguments. onCreateViewGuarded reads the flag back and picks the
 * exchange text, or else the debug or normal legal text depending on the build.
 */
package atws.shared.orders.swap

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import control.ConnectionController
import app.resources2.ResourceStrings
import resources.LayoutIds
import resources.StringIds
import resources.ViewIds

class SwapLegalDisclosuresBottomSheetFragment : TwsBottomSheetDialogFragment() {
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        BaseUIUtil.dimDialog(dialog)
        val view = inflater.inflate(LayoutIds.swap_legal_disclosures, container, false)
        view.findViewById<TextView>(ViewIds.disclosure_text).run {
            // Defaults to false when the argument is missing, which selects the legal text rather
            // than the exchange text.
            val isForExchangeOrders = requireArguments().getBoolean(IK_IS_FOR_EXCHANGE, false)

            val stringId =
                if (isForExchangeOrders)
                    StringIds.swap_exchange_disclosure // For Exchange Orders
                else
                    if (ConnectionController.isDebugBuild()) StringIds.swap_legal_disclosure_debug else StringIds.swap_legal_disclosure

            // Because the dollar sign is escaped, the format argument is the literal text
            // ${mobileTws}; the formatted result is parsed as HTML and kept spannable.
            setText(
                Html.fromHtml(ResourceStrings.getFormattedString(stringId, "\${mobileTws}")),
                TextView.BufferType.SPANNABLE
            )
        }
        return view
    }

    companion object {

        /** Shows the disclosures; [isForExchangeOrders] tells whether they are for swap exchange orders. */
        fun showSwapLegalDisclaimer(fragmentManager: FragmentManager, isForExchangeOrders: Boolean) {
            val fragment = SwapLegalDisclosuresBottomSheetFragment()
            val args = Bundle()
            args.putBoolean(IK_IS_FOR_EXCHANGE, isForExchangeOrders)
            fragment.arguments = args
            // Shown with an empty fragment tag; the flag reaches onCreateViewGuarded only through
            // the arguments bundle.
            fragment.show(fragmentManager, "")
        }

        private const val IK_IS_FOR_EXCHANGE = "atws.mfund.exchange.disclosure.isexchange"
    }
}
