/*
 * Hosts settings fragments inside a navigation host, with theming and wide screens turned on and
 * the nav menu and trade launchpad turned off. Dialog requests go first to the settings fragment
 * currently shown in the nav host and fall back to the base activity. setupTitleHandling keeps
 * every toolbar's title in step with the current navigation destination and makes each toolbar's
 * navigation view trigger back press.
 */
package atws.activity.config

import android.app.Dialog
import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.Navigation
import atws.activity.base.BaseFragmentActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.config.SettingsActivityHost

abstract class BaseSettingsActivity : BaseFragmentActivity<BaseSubscription>(), SettingsActivityHost {

    override fun supportsTheming(): Boolean {
        return true
    }

    override fun allowShowNavMenu(): Boolean {
        return false
    }

    override fun enableImpactTradeLaunchpad(): Boolean {
        return false
    }

    override fun supportsWideScreen(): Boolean {
        return true
    }

    override fun onCreateDialog(dialogID: Int, bundle: Bundle?): Dialog? {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)?.childFragmentManager?.primaryNavigationFragment
        // The nav host's primary navigation fragment is the visible destination. If it isn't a
        // settings fragment, or it returns null for this ID, the base activity builds the dialog.
        val dialog: Dialog? = (currentFragment as? BaseCommonSettingFragment)?.onCreateDialog(dialogID, bundle, this)
        return dialog ?: super.onCreateDialog(dialogID, bundle)
    }

    fun setupTitleHandling() {
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.addOnDestinationChangedListener { controller, destination, _ ->
            destinationChanged(destination, controller)
        }
        // Setup navigation back button
        for (toolbar in twsToolbars) {
            toolbar.navigationView?.setOnClickListener {
                onBackPressed()
            }
        }
    }

    abstract override fun syncAutoReconnectPreference()

    open fun destinationChanged(destination: NavDestination, controller: NavController) {
        for (toolbar in twsToolbars) {
            // A destination without a label shows the text "null", because the string template
            // turns a null label into that word.
            toolbar.titleText = "${destination.label}"
        }
    }

}
