/*
 * Shows a dialog that cannot be cancelled, with its message, button labels and url read from the
 * fragment arguments. onCreateDialog inflates the content view, picks an image by build type and
 * theme, and adds only the buttons whose labels are present. It registers a listener built from
 * two callbacks, one starting login with the url and one dismissing the dialog. onCreateGuarded
 * clears isCancelable, so back presses and outside taps do not close it.
 */
package atws.activity.openaccount

import android.app.Dialog
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import atws.app.R
import atws.shared.activity.orders.ManualCancelTimeDialog
import atws.shared.ui.AlertDialogFragment
import atws.shared.util.ThemeUtil
import app.bridge.ConnectionClient
import control.AllowedFeatures

class AccountApprovedDialog : AlertDialogFragment() {

    companion object {
        val URL = "url"
        /**
         * Returns the same key as URL.
         */
        val urlKey: String get() = URL
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val contentView = layoutInflater.inflate(R.layout.impact_account_approved_dialog, null)
        val message = requireArguments().getString("message")
        val positiveButtonText = requireArguments().getString("positiveButton")
        val negativeButtonText = requireArguments().getString("negativeButton")
        // May be null if the argument was not set; it is passed on unchanged.
        val url = requireArguments().getString(URL)
        val ab = AlertDialog.Builder(requireContext())
        contentView.findViewById<TextView>(R.id.text).text = message
        val imageView = contentView.findViewById<ImageView>(R.id.image)
        // Impact builds use a dark or light image to match the theme; other builds use one image.
        val drawable = if (AllowedFeatures.isImpactBuild()) {
            if (ThemeUtil.isDarkTheme(requireContext())) {
                R.drawable.ic_congrats_impact_d
            } else {
                R.drawable.ic_congrats_impact_l
            }
        } else {
            R.drawable.ic_congrats_ibkr_mobile
        }
        imageView.setImageResource(drawable)
        ab.setView(contentView)
        // A null label means that button is left out.
        positiveButtonText?.let { ab.setPositiveButton(it, this) }
        negativeButtonText?.let { ab.setNegativeButton(it, this) }
        setOnAlertDialogFragmentListener(
            ManualCancelTimeDialog.createOnAlertDialogFragmentListener(
                {
                    ConnectionClient.getInstance2().startLoginWithFlag(
                        url,
                        true
                    )
                },
                { dialog!!.dismiss() },
                null
            )
        )
        return ab.create()
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        isCancelable = false
    }
}
