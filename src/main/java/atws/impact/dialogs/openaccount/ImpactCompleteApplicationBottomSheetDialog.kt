/*
 * Builds a sheet in code with a headline text and a Close button. The headline is a string
 * resource id passed in the arguments. showDialog checks the application state manager first and
 * only then calls show. show in turn does nothing when the given manager already holds a fragment
 * under the sheet's tag, so repeated calls do not stack sheets.
 */
package atws.impact.dialogs.openaccount

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import app.resources2.ResourceStrings
import atws.app.R
import atws.impact.userapplstatus.UserApplicationStateManager
import atws.shared.ui.TwsBottomSheetDialogFragment

/**
 * Asks the user to complete the account application, under the headline its caller gives. Due
 * while the application state is not complete.
 */
class ImpactCompleteApplicationBottomSheetDialog : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // 16 dp converted to pixels: at a density of 2.0 the padding is 32 px, and toInt drops any
        // fraction, so 16 × 1.5 gives 24.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply {
                // requireArguments throws if the sheet was created without arguments, which show
                // always supplies. A missing headline key falls back to the first headline
                // resource.
                text = ResourceStrings.getString(requireArguments().getInt(HEADLINE_KEY, R.string.IMPACT_COMPLETEAPP_HEADLINE_1))
            })
            addView(Button(context).apply {
                text = ResourceStrings.getString(R.string.CLOSE)
                setOnClickListener { dismiss() }
            })
        }
    }

    companion object {
        private const val TAG = "ImpactCompleteApplicationBottomSheetDialog"
        private const val HEADLINE_KEY = "atws.impact.completeapp.headline"

        fun shouldShow(): Boolean = UserApplicationStateManager.getInstance().isApplicationIncomplete()

        /** Shows the sheet unless one is already on screen. */
        fun show(fragmentManager: FragmentManager, headline: Int) {
            // Only sheets shown under TAG are found, so a sheet shown by other code under another
            // tag does not block this one.
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                ImpactCompleteApplicationBottomSheetDialog().apply {
                    arguments = Bundle().apply { putInt(HEADLINE_KEY, headline) }
                }.show(fragmentManager, TAG)
            }
        }

        /** Shows the sheet only while the application is incomplete. */
        fun showDialog(fragmentManager: FragmentManager, headline: Int) {
            if (shouldShow()) {
                show(fragmentManager, headline)
            }
        }
    }
}
