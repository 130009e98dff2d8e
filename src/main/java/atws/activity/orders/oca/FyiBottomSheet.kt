/*
 * Shows a bottom sheet whose title and text come from two string resource ids. show() stores the
 * ids in the fragment's arguments before showing the sheet, and onCreateViewGuarded reads them
 * back, so the sheet has to be created through show() or be given both arguments.
 */
package atws.activity.orders.oca

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment

/**
 * An explanation for the user: a title and its description, given as string resources.
 */
class FyiBottomSheet : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.order_help_bottom_sheet, container, false)
        // requireArguments() throws if the sheet was created without arguments.
        view.findViewById<TextView>(R.id.help_title).setText(requireArguments().getInt(TITLE))
        view.findViewById<TextView>(R.id.help_text).setText(requireArguments().getInt(DESCRIPTION))
        return view
    }

    companion object {
        /**
         * The ids live in the arguments, which the fragment keeps when it is recreated, so the
         * texts can be set again after a configuration change.
         */
        private const val TITLE = "atws.fyi.title"
        private const val DESCRIPTION = "atws.fyi.description"
        private const val TAG = "FyiBottomSheet"

        /** Shows the sheet unless one is shown already. */
        @JvmStatic
        fun show(fragmentManager: FragmentManager, title: Int, description: Int) {
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                FyiBottomSheet().apply { arguments = bundleOf(TITLE to title, DESCRIPTION to description) }
                    .show(fragmentManager, TAG)
            }
        }
    }
}
