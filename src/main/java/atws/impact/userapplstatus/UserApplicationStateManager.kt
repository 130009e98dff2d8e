package atws.impact.userapplstatus

import android.app.Activity
import androidx.fragment.app.FragmentManager
import atws.app.TwsApp
import atws.shared.web.ImpactRemoteAPI
import org.json.JSONObject
import utils.Logger2
import utils.ResultCallback

/**
 * Keeps the state of the user's account application, loaded from the application status service
 * at login and on refresh. While the application is not complete, the root screen shows
 * UserApplicationStateBottomSheet once per state.
 */
class UserApplicationStateManager {
    @Volatile
    private var status: String? = null
    private var shownForStatus: String? = null

    fun onLogin(activity: Activity) {
        shownForStatus = null
        load(activity)
    }

    fun update() {
        load(TwsApp.instance().applicationContext)
    }

    private fun load(context: android.content.Context) {
        ImpactRemoteAPI.loadApplicationStatus(context, PLATFORM, object : ResultCallback<Any?> {
            override fun onResult(result: Any?) {
                status = (result as? JSONObject)?.optString(STATUS_KEY, null)
            }

            override fun onError(error: String) {
                Logger2.err("UserApplicationStateManager: application status failed: $error")
            }
        })
    }

    fun status(): String? = status

    /** True while the loaded application state is not complete. */
    fun isApplicationIncomplete(): Boolean = status.let { it != null && !COMPLETE.equals(it, ignoreCase = true) }

    /**
     * True when the application is incomplete, the sheet was not shown for this state yet and is
     * not on screen; a true answer counts as shown.
     */
    fun shouldShowBottomSheet(fragmentManager: FragmentManager): Boolean {
        val current = status
        if (!isApplicationIncomplete() || current == shownForStatus
            || fragmentManager.findFragmentByTag(UserApplicationStateBottomSheet.TAG) != null) {
            return false
        }
        shownForStatus = current
        return true
    }

    companion object {
        private const val PLATFORM = "android"
        private const val STATUS_KEY = "status"
        private const val COMPLETE = "COMPLETE"
        private val INSTANCE = UserApplicationStateManager()

        fun instance(): UserApplicationStateManager = INSTANCE

        @JvmStatic
        fun getInstance(): UserApplicationStateManager = INSTANCE
    }
}
