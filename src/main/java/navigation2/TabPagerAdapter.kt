package navigation2

import accessright.UarDataManager
import androidx.fragment.app.FragmentManager
import atws.shared.app.BaseTwsPlatform
import control.ConnectionController
import factory.ActivityFactory
import ssoserver.ServerRequest
import utils.ResultCallback

/**
 * Opens the account management for buttons of a screen. init() waits for the user's access rights:
 * with the right to manage the account setupButtons() binds the buttons, without it releaseTabs()
 * takes them back, and when the rights can't be had refreshTabs() rebuilds them. The base
 * setupButtons() runs onExecute(), which opens the account management unless a subclass does otherwise.
 */
abstract class TabPagerAdapter(protected val manager: FragmentManager) {

    open fun setupButtons() {
        onExecute()
    }

    /** What the granted access does; by default the account management opens. */
    open fun onExecute() {
        val activity = ActivityFactory.getCurrentActivity()
        if (activity != null && !manager.isDestroyed) {
            AssoAuthenticator.openSsoByBrowserType(activity, ServerRequest.ACCOUNT_MANAGEMENT)
        }
    }

    /** Without the right: by default nothing is offered. */
    open fun releaseTabs() {
    }

    /** The rights could not be had: by default nothing changes. */
    open fun refreshTabs() {
    }

    /** Runs onExecute once the user's access rights allow it (init()). */
    fun execute() = init()

    fun init() {
        // The access rights are asked for only where UarDataManager.init asks the backend for them.
        if (!ConnectionController.getInstance().subscriptionManager.isEnabled() || !ConnectionController.isDebugBuild()) {
            decide()
            return
        }
        UarDataManager.instance.runWhenReady(object : ResultCallback<Any?> {
            override fun onResult(result: Any?) = BaseTwsPlatform.runOnUiThread { decide() }

            override fun onError(error: String) = BaseTwsPlatform.runOnUiThread { refreshTabs() }
        })
    }

    private fun decide() = if (UarDataManager.hasAccountManagementPermission()) setupButtons() else releaseTabs()
}
