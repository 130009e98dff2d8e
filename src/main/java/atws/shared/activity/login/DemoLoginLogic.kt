/*
 * Starts a demo login, either through an email-based flow or straight into the shared demo
 * account, depending on MiscUrlStorage.isEmailDemo(). In the email flow, performEmailLogin
 * validates the entered credentials and fills in missing GDPR consent from stored demo
 * credentials. It then either starts a DEMO connection through NavigationHub or shows a toast for
 * the first failure. When there are no usable credentials or the login fails, popup dialog 104 is
 * shown; createDialog and updateDialog build and refresh it, and its host hands submitted
 * credentials back to performEmailLogin.
 */
package atws.shared.activity.login

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import atws.shared.persistent.AppPlatform
import atws.shared.persistent.MiscUrlStorage
import login.UserCredentials
import login.UserCredentialsForDemoEmail
import app.navigation.NavigationHub
import com.connection.connect.ConnectionType
import resources.StringIds
import text.StringUtils
import utils.Logger2

object DemoLoginLogic {
    /**
     * With email demo on, the passed credentials are tried first. An empty popup is shown only
     * when showDemoLoginIfNeeded did not take them, for example when they are null or the email is
     * not email-like.
     */
    @JvmStatic
    fun loginWithDemoEmail(userCredentials: UserCredentialsForDemoEmail?, uiProvider: DemoLoginUiProvider) {
        if (MiscUrlStorage.isEmailDemo()) {
            // 104 is the id of the demo login popup dialog
            if (!showDemoLoginIfNeeded(userCredentials, uiProvider)) {
                uiProvider.showDialog(104, DemoLoginPanel.createDemoEmailArgs())
            }
        } else {
            startDefaultSession()
        }
    }

    /**
     * Logs in with the shared DEMO_TWS login and password, attaching the user's email credentials
     * and their GDPR consent as the flag. It does not validate, so callers must do that first, as
     * performEmailLogin does.
     */
    fun startDemoSession(userCredentials: UserCredentialsForDemoEmail) {
        val demoCredentials = UserCredentials.DEMO_TWS
        val password = demoCredentials.getPassword()
        val user = demoCredentials.getLogin()
        val credentials = UserCredentials(user, password, null, false)
        credentials.setDemoCredentials(userCredentials)
        credentials.setFlag(userCredentials.gdprAccepted())
        NavigationHub.getLoginIntents().login(credentials, ConnectionType.DEMO)
    }

    /**
     * Uses the same shared demo account as startDemoSession, but attaches no email credentials or
     * consent flag.
     */
    fun startDefaultSession() {
        val demoCredentials = UserCredentials.DEMO_TWS
        val credentials = UserCredentials(demoCredentials.getLogin(), demoCredentials.getPassword(), null, false)
        NavigationHub.getLoginIntents().login(credentials, ConnectionType.DEMO)
    }

    /**
     * Returns null when no demo credentials are stored, when the stored email differs, or when
     * the stored consent is null.
     */
    fun isGdprAcceptedFor(email: String): Boolean? {
        val demoCredentials = AppPlatform.getInstance().getDemoCredentials()
        return demoCredentials?.let { if (email == it.email()) it.gdprAccepted() else null }
    }

    /**
     * Checks run in order and the first failing one is returned, so MISSING_GDPR is reported only
     * once email, password and confirmation pass. A password is required only when
     * MiscUrlStorage.isPasswordDemo() is set, and the confirmation is compared only when it is
     * non-null.
     */
    fun validate(userCredentials: UserCredentialsForDemoEmail): FailureReason? {
        return when {
            !UserCredentials.isEmail(userCredentials.email()) -> FailureReason.INVALID_EMAIL
            StringUtils.isNullOrEmpty(userCredentials.getPassword()) && MiscUrlStorage.isPasswordDemo() -> FailureReason.MISSING_PASSWORD
            userCredentials.confirmPassword() != null && !StringUtils.isSameText(userCredentials.confirmPassword(), userCredentials.getPassword()) -> FailureReason.DIFFERENT_PASSWORDS
            userCredentials.gdprAccepted() == null -> FailureReason.MISSING_GDPR
            else -> null
        }
    }

    /**
     * Returns true whenever email demo is on and the credentials carry an email-like address, even
     * if the login itself fails. In that case the popup is reopened with the entered email under
     * the key atws.demo.user.email.
     */
    @JvmStatic
    fun showDemoLoginIfNeeded(userCredentialsForDemoEmail: UserCredentialsForDemoEmail?, uiProvider: DemoLoginUiProvider): Boolean {
        if (MiscUrlStorage.isEmailDemo() && userCredentialsForDemoEmail != null && DemoLoginPanel.isEmailLike(userCredentialsForDemoEmail.email())) {
            if (!performEmailLogin(userCredentialsForDemoEmail, uiProvider)) {
                uiProvider.showDialog(104, DemoLoginPanel.createDemoEmailArgs().apply { putString("atws.demo.user.email", userCredentialsForDemoEmail.email()) })
            }
            return true
        }
        return false
    }

    fun showValidationFailure(validationFailure: FailureReason, uiProvider: DemoLoginUiProvider) {
        when (validationFailure) {
            FailureReason.INVALID_EMAIL -> uiProvider.showToast(StringIds.invalid_email, Toast.LENGTH_SHORT)
            FailureReason.MISSING_PASSWORD -> uiProvider.showToast(StringIds.missing_password, Toast.LENGTH_SHORT)
            FailureReason.DIFFERENT_PASSWORDS -> uiProvider.showToast(StringIds.passwords_do_not_match, Toast.LENGTH_SHORT)
            FailureReason.MISSING_GDPR -> uiProvider.showToast(StringIds.gdpr_consent_missing, Toast.LENGTH_SHORT)
            else -> Logger2.error("Unexpected validation failure was tried to be shown on UI: $validationFailure")
        }
    }

    /**
     * Builds the popup only for id 104 and returns null for any other id; the host sends the
     * user's submit to performEmailLogin.
     */
    @JvmStatic
    fun createDialog(context: Context, dialogId: Int, bundle: Bundle?): DemoLoginPopupDialog? {
        if (dialogId == 104) {
            return DemoLoginPopupDialog(object : DemoLoginHost {
                override fun startDemoLogin(user: UserCredentialsForDemoEmail, uiProvider: DemoLoginUiProvider): Boolean {
                    return performEmailLogin(user, uiProvider)
                }

                override fun context(): Context {
                    return context
                }

            }, bundle)
        }
        return null
    }

    /**
     * Returns false for other ids. For 104 the dialog must be the DemoLoginPopupDialog made by
     * createDialog, or the cast throws.
     */
    @JvmStatic
    fun updateDialog(dialogId: Int, dialog: Dialog, bundle: Bundle?): Boolean {
        return if (dialogId == 104) {
            (dialog as DemoLoginPopupDialog).prepare(bundle)
            true
        } else {
            false
        }
    }

    /**
     * Returns true only when a session was started. Example: consent is unset, and the entered
     * email equals the stored one, whose consent is true. The first validate gives MISSING_GDPR,
     * true is copied in, and the second validate gives null, so the session starts. With a
     * different email, consent stays null and the MISSING_GDPR toast appears.
     */
    @JvmStatic
    fun performEmailLogin(userCredentials: UserCredentialsForDemoEmail, uiProvider: DemoLoginUiProvider): Boolean {
        Logger2.log("Demo login started. demo=email", true)
        var validationFailure: FailureReason? = validate(userCredentials)
        if (validationFailure == FailureReason.MISSING_GDPR) {
            val email = userCredentials.email()
            userCredentials.setGdprAccepted(isGdprAcceptedFor(email))
            validationFailure = validate(userCredentials)
        }
        return if (validationFailure == null) {
            startDemoSession(userCredentials)
            true
        } else {
            showValidationFailure(validationFailure, uiProvider)
            false
        }
    }

    enum class FailureReason {
        INVALID_EMAIL,
        DIFFERENT_PASSWORDS,
        MISSING_GDPR,
        MISSING_PASSWORD
    }

    interface DemoLoginUiProvider {
        fun showToast(stringRes: Int, duration: Int)
        fun showDialog(id: Int, args: Bundle?): Boolean
    }
}
