/*
 * Drives the simulated-trading login screen on top of LoginActLogic: construction shows a
 * watermark, applies startup-mode hints and checks the username on every edit. Submission adds a
 * username check unless a token challenge is pending, and the login button goes to the activity's
 * paid-login handler. Startup errors appear on whichever input layout the startup mode ties them
 * to.
 */
package app.login.simulated

import android.text.Editable
import android.text.Html
import android.view.View
import android.widget.TextView
import app.auth.token.AccessResultHandler
import atws.app.R
import atws.shared.activity.login.LoginActLogic
import atws.shared.activity.login.LoginView
import atws.shared.app.AppStartupParamsMgr
import atws.shared.persistent.AppConfig
import atws.shared.ui.SimpleTextWatcher
import atws.shared.util.BaseUIUtil
import com.google.android.material.textfield.TextInputLayout
import control.ErrorCode
import control.LoginTelemetryManager
import app.resources2.ResourceStrings
import text.LogMessage
import text.StringUtils

open class SimulatedLoginScreen(provider: LoginView) :
    LoginActLogic(provider, R.string.IMPACT_SIMULATED_LOGIN, R.color.btn_negative_impactbase) {

    private var usernameLayout : TextInputLayout? = null
    private var passwordLayout : TextInputLayout? = null

    /**
     * Chooser, startup-mode and button state are set up before the input layouts are looked up, so
     * those three steps cannot use usernameLayout or passwordLayout.
     */
    init {
        refreshChooserEnabled()
        applyStartupMode()
        updateButtonsState()

        usernameLayout = provider.findViewById(R.id.edit_username_input_layout)
        passwordLayout = provider.findViewById(R.id.edit_password_input_layout)

        // A failing check puts the invalid-entry message on the username layout and a passing one
        // clears it, so the error never outlives a corrected value.
        usernameField.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                if (isUsernameNotEmail(s)) {
                    usernameLayout?.error = null
                } else {
                    usernameLayout?.error = ResourceStrings.getString(R.string.INVALID_ENTRY)
                }
            }
        })

        if (AppStartupParamsMgr.getInstance().isSimulatedTrading) {
            reset_password_view.visibility = View.GONE
        }
    }

    /**
     * Final because the constructor calls it, and an override would run before the subclass's own
     * fields are initialised.
     */
    final override fun refreshChooserEnabled() {
        super.refreshChooserEnabled()

        val watermarkText = rootView.findViewById<TextView>(R.id.watermark_text)
        watermarkText.setText(R.string.SIMULATED_TRADING_WATERMARK)
        watermarkText.visibility = View.VISIBLE
    }

    override fun submitCredentials(callback: AccessResultHandler, savePassword: Boolean) {
        val isTokenChallengeExist = !callback.tokens.isNullOrEmpty()

        // With tokens present the username is skipped, and the || below short-circuits, so the !!
        // is never applied to a null userName.
        val userName = if (isTokenChallengeExist) null else usernameField.text.trim()

        if (isTokenChallengeExist || isUsernameNotEmail(userName!!)) {
            super.submitCredentials(callback, savePassword)
        } else {
            // A failing username ends the attempt through cancel() instead of submitting.
            callback.cancel()
        }
    }

    fun handleLoginReason(reason: LogMessage) {
        if (ErrorCode.isPaperRestricted(reason)) {
            fullAccessLogin = isLoginModeChooserAllowed
            AppConfig.INSTANCE.setPaperTradingLogonState(1)
        }
    }

    private fun applyStartupMode() {
        val mdov = AppStartupParamsMgr.getStartupMode()
        if (mdov != null && mdov.customizeLoginScreen()) {
            activity.findViewById<TextView?>(R.id.login_hint)?.let { hint ->
                val loginHint = mdov.loginHint()
                BaseUIUtil.setVisibleOrGone(hint, StringUtils.isNotEmpty(loginHint))
                hint.text = loginHint
            }

            activity.findViewById<TextView?>(R.id.login_hint2)?.let { hint2 ->
                val loginHint2 = mdov.loginHint2()
                BaseUIUtil.setVisibleOrGone(hint2, StringUtils.isNotEmpty(loginHint2))
                hint2.text = loginHint2
            }

            BaseUIUtil.setVisibleOrGone(activity.findViewById<View>(R.id.login_label), mdov.showLoginLabel())
            BaseUIUtil.setVisibleOrGone(activity.findViewById<View>(R.id.login_description), mdov.showLoginDescription())
        }
    }

    fun showStartupError(runWhenProcessed: Runnable?, logMessage: LogMessage?, startupMode: AppStartupParamsMgr.StartupMode) {
        (if (startupMode.userNameRelatedError(logMessage)) usernameLayout else passwordLayout)?.run {
            error = Html.fromHtml(startupMode.loginErrorMsg(logMessage))
        }
        if (runWhenProcessed != null) {
            runWhenProcessed.run()
        }
    }

    override fun onLoginClick(loginButton: View) {
        // The tap time is marked before the click is handed to the activity.
        LoginTelemetryManager.getInstance().markLoginTapTime()
        activity.onPaidLoginClick(null)
    }
}
