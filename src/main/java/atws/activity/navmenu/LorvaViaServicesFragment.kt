/*
 * Shows a bottom sheet with one button for each action in SERVICES, each labelled with that
 * action's text. A click closes the sheet and starts the screen for the action. The companion
 * wires a header button so that it opens the sheet, and hides that button while the login is
 * restricted.
 */
package atws.activity.navmenu

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import app.lorvavia.support.LorvaViaContext
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserActivity
import atws.activity.lorvavia.enableuser.LorvaViaRecoveryActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import control.AllowedFeatures

/**
 * The services of the second-factor app, opened from the services button of the menu header: one
 * button for each thing the app does for the user (generate a code, add a user, recover it).
 */
class LorvaViaServicesFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val list = LinearLayout(context)
        list.orientation = LinearLayout.VERTICAL
        for (service in SERVICES) {
            val button = Button(context)
            button.setText(service.textRes)
            button.setOnClickListener {
                // The sheet is dismissed first; start then uses the hosting activity to launch the
                // screen.
                dismiss()
                start(service)
            }
            list.addView(button)
        }
        return list
    }

    private fun start(service: MenuItemTwoFactorHolder.Action) {
        // A fragment that is no longer attached has no activity to start from, so the click does
        // nothing.
        val activity = activity ?: return
        // ADD_USER and RECOVER_COMMON have screens of their own. Every other action, which in
        // SERVICES means GENERATE_CODE, gets LorvaViaContext's start intent.
        val intent: Intent = when (service) {
            MenuItemTwoFactorHolder.Action.ADD_USER -> Intent(activity, LorvaViaEnableUserActivity::class.java)
            MenuItemTwoFactorHolder.Action.RECOVER_COMMON -> LorvaViaRecoveryActivity.createStartIntent(activity, true)
            else -> LorvaViaContext.createStartIntent(activity)
        }
        activity.startActivity(intent)
    }

    companion object {
        private const val TAG = "LorvaViaServicesFragment"
        private val SERVICES = listOf(
            MenuItemTwoFactorHolder.Action.GENERATE_CODE,
            MenuItemTwoFactorHolder.Action.ADD_USER,
            MenuItemTwoFactorHolder.Action.RECOVER_COMMON
        )

        /** The button opens the services sheet. */
        fun setupServicesButton(button: View, manager: FragmentManager) {
            button.setOnClickListener {
                // Calling show() after the manager has saved its state would throw
                // IllegalStateException. A fragment already present under TAG means the sheet is
                // open, so repeated taps open only one sheet.
                if (!manager.isStateSaved && manager.findFragmentByTag(TAG) == null) {
                    LorvaViaServicesFragment().show(manager, TAG)
                }
            }
        }

        /** The services are offered unless the login is restricted. */
        fun updateServicesVisibility(button: View) {
            // GONE rather than INVISIBLE, so a hidden button takes no space in the header.
            button.visibility = if (AllowedFeatures.isLoginRestricted()) View.GONE else View.VISIBLE
        }
    }
}
