package atws.impact.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil

/**
 * The disclaimer of an industry (or "similar to") list of the search screen: its title and text
 * come in the arguments ("atws.activity.title", "atws.activity.text"); OK closes it.
 */
class ImpactSearchDisclaimerBottomSheetDialog : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.impact_search_disclaimer_bottom_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.ok_button).setOnClickListener { dismiss() }
        val args = requireArguments()
        view.findViewById<TextView>(R.id.title).text = args.getString("atws.activity.title")
        view.findViewById<TextView>(R.id.text).setText(BaseUIUtil.htmlToSpanned(args.getString("atws.activity.text")), TextView.BufferType.SPANNABLE)
    }
}
