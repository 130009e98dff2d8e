/*
 * Shows an option chain disclaimer with two FAQ links as a bottom sheet that the user cannot
 * cancel, and lets them close it once or suppress it for good. Subclasses supply the layout and a
 * dialog id. That id keys DialogSuppressionStore: show reads it before displaying, and the "don't
 * show again" button writes it. Only the FragmentManager form of show is allowed.
 */
package atws.activity.combo

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.ui.component.LinkTextView
import atws.shared.util.MobileTool
import app.resources2.ResourceStrings
import ui.dialog.DialogSuppressionStore

abstract class BaseOptionChainDisclaimerBottomSheet : TwsBottomSheetDialogFragment() {

    abstract fun dialogId(): Int

    abstract fun layoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back press and outside touches do not close the sheet, so the ok and dont_show_again
        // buttons are the only ways out.
        isCancelable = false
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(layoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout from layoutId() must contain body (a LinkTextView), ok and dont_show_again.
        // The two FAQ URLs fill the string's placeholders, and Html.fromHtml with flags 0 turns
        // the HTML into styled text.
        view.findViewById<LinkTextView>(R.id.body).text = Html.fromHtml(
            ResourceStrings.getFormattedString(R.string.IMPACT_OPTION_CHAIN_DISCLAIMER_2,
                faqTwsLink("options_profit_probability_calculation"),
                faqTwsLink("options_wizard_aggressive")), 0)
        view.findViewById<View>(R.id.ok).setOnClickListener {
            dismiss()
        }
        view.findViewById<View>(R.id.dont_show_again).setOnClickListener {
            // Suppression is recorded before dismissing, so any later show call with the same
            // dialogId does nothing.
            DialogSuppressionStore.suppress(dialogId())
            dismiss()
        }
    }

    /**
     * For example, "options_wizard_aggressive" becomes the FAQ base URL followed by
     * "/options_wizard_aggressive".
     */
    private fun faqTwsLink(path: String) = MobileTool.FAQ.url() + '/' + path

    override fun show(manager: FragmentManager, tag: String?) {
        // A suppressed dialog is skipped silently, with no callback and no log.
        if (!DialogSuppressionStore.isSuppressed(dialogId())) {
            super.show(manager, tag)
        }
    }

    /**
     * This form always throws, so every display has to pass the suppression check in the other
     * show overload.
     */
    override fun show(transaction: FragmentTransaction, tag: String?): Int = throw UnsupportedOperationException("Use show(FragmentManager, String) method to show bottom dialog.")
}
