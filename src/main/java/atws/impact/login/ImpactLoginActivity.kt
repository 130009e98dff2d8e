/*
 * Provides the login activity used in impact builds, running the plain SimulatedLoginScreen logic
 * inside BaseMainLoginActivity. Most overrides switch off base behaviour (version text, background
 * filter, username setup in Hsbc mode) or supply impact-specific layout, theme, status bar and
 * maintenance sheet. On resume, startup-mode handling runs first. Without stored login data, the
 * user storage is reset and an auto-login from the intent is tried, falling back to a logout
 * check. When login logic exists, pending messages are then shown, the password is cleared if
 * needed and any crash report is deleted.
 */
package atws.impact.login

import android.os.Bundle
import app.bridge.ConnectionClient
import app.login.simulated.SimulatedLoginScreen
import atws.activity.login.BaseMainLoginActivity
import atws.app.R
import atws.shared.activity.login.LoginActLogic
import atws.shared.app.AppStartupParamsMgr
import atws.shared.app.CrashHandler
import atws.shared.persistent.AppConfig
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import atws.shared.util.ThemeUtil
import control.AllowedFeatures
import text.LogMessage
import utils.MacAddressProvider

class ImpactLoginActivity : BaseMainLoginActivity<SimulatedLoginScreen>() {
    override fun provideLoginLogic(): SimulatedLoginScreen = SimulatedLoginScreen(this)

    override fun getThemeId(): Int {
        return ThemeUtil.resolveThemeStyle(this)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        initToolbar(R.id.impact_login_toolbar)
        // SSL is only ever switched on here, when MacAddressProvider reports no connection; a
        // connected state leaves the setting unchanged.
        val disconnected = !MacAddressProvider.getInstance().isConnected
        if (disconnected) {
            AppConfig.INSTANCE.setUseSsl(disconnected)
        }
    }

    override fun setVersion(version: CharSequence?) {
        // disable version
    }

    override fun onLoginError(err: LogMessage) {
        super.onLoginError(err)
        // Base error handling runs first, then the login logic reacts to the reason, when logic
        // exists.
        m_logic?.handleLoginReason(err)
    }

    override fun applyBackgroundColorFilter(active: Boolean) {
        //ignore
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // A handled startup mode ends the resume work, so none of the login steps below run.
        if (handleStartupMode()) return

        if (!ConnectionClient.instance().hasLoginData()) {
            // Storage is reset before the auto-login attempt, so that attempt starts from fresh
            // user data.
            UserPersistentStorage.resetInstance()
            if (LoginActLogic.autoLoginFromIntent(null, ConnectionClient.instance().loginSubscription().isInLoginState(), null)) {
                // The flag records that a login was started from the intent, so the logout check
                // is skipped.
                m_autoLoginInProgress = true
            } else {
                checkLogoutWithKeepTokens()
            }

        }
        m_logic?.let {
            val loginSubscription = ConnectionClient.instance().loginSubscription()
            loginSubscription.showPendingMessage()
            clearPasswordIfNeeded()
            CrashHandler.deleteCrashReport()
        }
    }

    override fun initStatusBar() {
        tintStatusBar(BaseUIUtil.resolveColor(this, R.attr.impact_content), !ThemeUtil.isDarkTheme(this))
    }

    override fun initUsername() {
        if (!AllowedFeatures.isHsbcMode()) {
            super.initUsername()
        }
    }

    override fun contentLayoutId(): Int {
        return R.layout.impact_login_activity
    }

    override fun createMaintenanceBottomSheet(): TwsBottomSheetDialogFragment {
        return ImpactMaintenanceBottomSheetFragment.createInstance()
    }

    override fun windowBackground(): Int {
        return 0
    }

    /**
     * The error can be reported from any thread; runOnUiThread makes sure the dialog is built on
     * the main thread.
     */
    fun showLoginErrorInAppStartupMode(retry: Runnable?, error: LogMessage?, startupMode: AppStartupParamsMgr.StartupMode) {
        runOnUiThread { m_logic?.showStartupError(retry, error, startupMode) }
    }
}
