/*
 * Bottom sheet that shows a disclaimer message and closes from its OK button. newInstance stores
 * the message in the arguments bundle, and onViewCreated reads it back and renders it through
 * htmlToSpanned as spannable text, so the dialog must be created through newInstance.
 */
package atws.impact.fyi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil

class ImpactDisclaimerBottomSheetDialog : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(
            R.layout.impact_fyi_disclaimer_bottom_sheet_dialog_fragment,
            container,
            false
        )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.ok_button).setOnClickListener {
            dismiss()
        }
        // requireArguments throws if no arguments were set, and getString returns null if the key
        // is absent.
        val disclaimerMessage = requireArguments().getString(BUNDLE_KEY_DISCLAIMER_MESSAGE)
        view.findViewById<TextView>(R.id.fyi_disclaimer_text).setText(BaseUIUtil.htmlToSpanned(disclaimerMessage), TextView.BufferType.SPANNABLE)
    }

    companion object {
        /**
         * Keeping the message in the arguments rather than in a field lets it survive the system
         * recreating the fragment.
         */
        fun newInstance(disclaimerMessage: String): TwsBottomSheetDialogFragment = ImpactDisclaimerBottomSheetDialog().apply {
            arguments = Bundle().apply {
                putString(BUNDLE_KEY_DISCLAIMER_MESSAGE, disclaimerMessage)
            }
        }

        private const val BUNDLE_KEY_DISCLAIMER_MESSAGE = "BUNDLE_KEY_DISCLAIMER_MESSAGE"
    }
}
