/*
 * MTA screen, titled Trading Assistant, that hands nearly all its work to an AlertController
 * created in onViewCreatedGuarded and kept in m_logic. Lifecycle steps, activity results, dialogs,
 * key presses, saved state and alert updates are forwarded to that controller through null-safe
 * calls. Before the view exists these calls do nothing, so onKeyDown returns false and
 * onCreateDialog falls back to the base class. The controller is built with the fragment's
 * subscription, which serves as its AlertDelegate. When the controller proceeds, it goes back
 * through NavigationMenuHandler.
 */
package atws.activity.mta

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.alert.AlertContext
import app.alert.AlertController
import app.alert.AlertDelegate
import app.alerts.Alert
import app.mta.MtaSubscription
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragment
import atws.activity.main.RootContainerActivity
import atws.activity.navmenu.NavigationMenuHandler
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.configmenu.ConfigMenuHost
import atws.shared.ui.TwsToolbar
import atws.shared.util.BaseUIUtil
import app.resources2.ResourceStrings

/**
 * MTA screen.
 */
class MtaFragment : BaseFragment<MtaSubscription>(), AlertContext, RootContainerActivity.RootFragment, ConfigMenuHost {

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?) = MtaSubscription(key)

    /**
     * With a non-null bundle that lacks open_in_root, getBoolean gives false; true comes only from
     * null arguments or a stored true.
     */
    override fun isNavigationRoot() = arguments?.getBoolean("open_in_root") ?: true

    override fun allowNotificationsOnToolbar() = false

    override fun onCreateGuarded(savedInstanceState: Bundle?) {}

    /**
     * Reuses the view from rootView() when there is one, otherwise inflates the mta layout.
     */
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = rootView()
        ?: inflater.inflate(R.layout.mta, container, false)

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        // A new controller is built each time the view is created and replaces any earlier one;
        // onProceed does nothing when activityIfSafe yields no activity.
        m_logic = object: AlertController(this, subscription()) {
            override fun onProceed() {
                val act = this@MtaFragment.activityIfSafe
                act?.run {
                    NavigationMenuHandler.handleBack(4, this, (this as BaseActivity<*>).navigationDrawer())
                }
            }
        }
        // The toolbar shows root navigation or a back arrow to match isNavigationRoot.
        accessor()?.setNavigationType(if (isNavigationRoot()) TwsToolbar.rootNavigationType() else TwsToolbar.NavDefaultDrawable.BACK)
    }

    override fun getTitle(): String =
        ResourceStrings.getString(R.string.TRADING_ASSISTANT)

    /**
     * Navigation runs only when the controller's checkAlert allows it, and never when there is no
     * controller. Returning true in every case reports the request as handled here.
     */
    override fun navigateAway(navigateAway: Runnable?): Boolean {
        val allowedNavigate = m_logic?.checkAlert(false, navigateAway) ?: false
        if (allowedNavigate) navigateAway?.run()
        return true
    }

    override fun isPrivacyModeToggleEnabled() = false

    override fun supportsWideScreen() = false

    override fun alertSubmited() {
        m_logic?.refreshContracts()
    }

    override fun addContract() {
        m_logic?.launchPicker()
    }

    override fun onActivityResultGuarded(requestCode: Int, resultCode: Int, data: Intent?) {
        m_logic?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        m_logic?.onShown()
    }

    /**
     * The controller is stopped before the base pause. onDestroyGuarded stops it again after the
     * base destroy, then hides the soft keyboard.
     */
    override fun onPauseGuarded() {
        m_logic?.onStop()
        super.onPauseGuarded()
    }

    override fun onDestroyGuarded() {
        super.onDestroyGuarded()
        m_logic?.onStop()
        activity?.let {
            BaseUIUtil.hideSoftKeyboard(it)
        }
    }

    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)
        m_logic?.onSaveState(outState)
    }

    /**
     * A dialog from the controller wins; BaseFragment's implementation is used when the controller
     * returns null or is absent.
     */
    override fun onCreateDialog(id: Int, args: Bundle?, calleeActivity: Activity): Dialog? {
        m_logic?.onCreateDialog(id, calleeActivity)?.let { return it }
        return super<BaseFragment>.onCreateDialog(id, args, calleeActivity)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return m_logic?.onKeyDown(keyCode) ?: false
    }

    override fun updateFromAlertInfo(alert: Alert?) {
        m_logic?.showAlert(alert)
    }

    /**
     * Gets or creates the subscription and treats it as the AlertDelegate the controller is built
     * with.
     */
    override fun subscription(): AlertDelegate = super.getOrCreateSubscription() as AlertDelegate

    /**
     * The config menu is offered only when feedback is allowed.
     */
    override fun configItemsPresent() = allowFeedback()

    /**
     * Null until onViewCreatedGuarded runs, which is why every use goes through a safe call.
     */
    private var m_logic: AlertController? = null
}
