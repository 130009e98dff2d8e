/*
 * Builds, in code, a bottom sheet telling the user the account application is unfinished. It has a
 * headline, the current state text from UserApplicationStateManager when one is loaded, and a
 * close button. It is shown under a fixed tag, which the manager's shouldShowBottomSheet checks so
 * a second sheet is not stacked on top.
 */
package atws.impact.userapplstatus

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
import atws.shared.ui.TwsBottomSheetDialogFragment

/**
 * Tells the user that the account application is not complete yet, with its current state.
 */
class UserApplicationStateBottomSheet : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // Converts 16 dp to pixels and truncates the result, e.g. 16 × 1.5 = 24 px on a screen of
        // density 1.5.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply { text = ResourceStrings.getString(R.string.IMPACT_COMPLETEAPP_HEADLINE_1) })
            // The state line appears only once a status has been loaded; while it is null the
            // sheet shows just the headline and the button.
            UserApplicationStateManager.getInstance().status()?.let { state -> addView(TextView(context).apply { text = state }) }
            addView(Button(context).apply {
                text = ResourceStrings.getString(R.string.CLOSE)
                setOnClickListener { dismiss() }
            })
        }
    }

    companion object {
        const val TAG = "UserApplicationStateBottomSheet"

        @JvmStatic
        fun show(fragmentManager: FragmentManager) {
            UserApplicationStateBottomSheet().show(fragmentManager, TAG)
        }
    }
}
