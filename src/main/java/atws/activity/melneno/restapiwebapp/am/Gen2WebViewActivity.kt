/*
 * Activity hosting a Gen2WebViewFragment whose behaviour depends on the app startup mode. In email
 * verification mode it uses the signup title layout, wires the toolbar's done button to close the
 * activity, hides feedback and skips the standard title setup. Each finish call runs onFinish,
 * which may clear the startup mode. An SSO request in the fragment's init data suppresses async
 * toasts, and during email verification it closes the activity on resume.
 */
package atws.activity.melneno.restapiwebapp.am

import android.app.Dialog
import android.os.Bundle
import android.view.View

import atws.activity.melneno.restapiwebapp.RestWebAppActivity
import atws.app.R
import atws.shared.activity.configmenu.PageConfigContext
import atws.shared.app.AppStartupParamsMgr
import atws.shared.ui.TwsToolbar

import control.AllowedFeatures

import java.util.ArrayList

import navigation2.AssoAuthenticator

import ssoserver.ServerRequest

open class Gen2WebViewActivity : RestWebAppActivity<Gen2WebViewFragment>() {
    override fun createFragment(): Gen2WebViewFragment? {
        // The fragment takes the intent's extras as its arguments.
        return Gen2WebViewFragment().apply { arguments = intent.extras }
    }


    override fun allowShowNavMenu(): Boolean {
        // The nav menu is hidden in restricted mode, whatever the base class allows.
        return super.allowShowNavMenu() && !AllowedFeatures.isRestrictedMode()
    }

    private fun ssoAction(): ServerRequest? = fragment()?.webAppInitData()?.ssoRequest()

    /**
     * Toasts are allowed only with no SSO request, and a missing fragment or missing init data
     * counts as no request.
     */
    override fun allowAsyncToast(): Boolean = ssoAction() == null
    override fun onCreateGuarded(bundle: Bundle?) {
        super.onCreateGuarded(bundle)
        if (AppStartupParamsMgr.isStartupMode(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION)) {
            getTwsToolbar()?.findViewById<View>(R.id.done)?.setOnClickListener { finishWebAppActivity() }
        }
        Gen2WebViewFragmentContainer.prepare()
    }

    override fun titleImageForLeaf(): TwsToolbar.NavDefaultDrawable? {
        return TwsToolbar.NavDefaultDrawable.CLOSE
    }

    override fun customTitleLayoutId(): Int {
        return if (AppStartupParamsMgr.isStartupMode(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION)) {
            R.layout.window_title_impact_signup
        } else {
            R.layout.window_title_nofyi_back_3dot
        }
    }

    override fun allowAsyncDialogRecreate(): Boolean {
        return false
    }

    open fun onFinish() {
        // The startup mode is cleared only if a mode is set, that mode asks for a reset on
        // container close, and the fragment exists and agrees to the reset.
        val mode = AppStartupParamsMgr.currentMode() ?: return
        if (!mode.resetOnCommonWebappContainerClose()) {
            return
        }
        fragment()?.apply {
            if (resetEmailVerificationMode()) {
                AppStartupParamsMgr.clearStartupMode()
            }
        }
    }

    override fun finish() {
        super.finish()
        onFinish()
    }

    override fun onCreateDialog(dialogId: Int, bundle: Bundle?): Dialog? {
        return when (dialogId) {
            // The dialog for id 48 is an SSO dialog whose listener closes the web app activity,
            // and other ids go to the base class.
            48 -> AssoAuthenticator.createSsoDialogWithListener(this) { finishWebAppActivity() }
            else -> super.onCreateDialog(dialogId, bundle)
        }
    }

    override fun onResumeGuarded() {
        val q1 = ssoAction()
        // This returns before super.onResumeGuarded, so the base resume work never runs once
        // finishing starts.
        if (ServerRequest.isSsoRequest(q1) && AppStartupParamsMgr.params().isEmailVerificationActive()) {
            logger().warning("onResumeGuarded: finishing activity in Impact Email Verification mode with $q1")
            finishWebAppActivity()
            return
        }
        super.onResumeGuarded()
    }

    override fun showFeedbackButton(): Boolean {
        return !AppStartupParamsMgr.isStartupMode(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION) && super.showFeedbackButton()
    }

    override fun configItemsList(): List<PageConfigContext> {
        // Returns an empty list when there is no fragment.
        return fragment()?.configItemsList() ?: ArrayList()
    }

    override fun dismissPageConfigurationDialog() {
        super.dismissPageConfigurationDialog()
    }

    override fun setupTitle() {
        if (AppStartupParamsMgr.isStartupMode(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION)) { // do nothing
        } else super.setupTitle()
    }

    override fun enableImpactTradeLaunchpad() = false
}
