/*
 * Bottom sheet shown after a login error that offers up to two links: resetting the password and
 * continuing a sign-up application. Each link appears only when its feature check allows it, and
 * its text is HTML from resources turned into spans. Tapping a link runs its action and then
 * cancels the dialog.
 */
package atws.activity.login

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import atws.activity.image.WelcomeController
import atws.app.R
import atws.shared.activity.login.DemoLoginPanel
import atws.shared.app.BaseClient
import atws.shared.persistent.SharedPersistentStorage
import atws.shared.ui.WrappedBottomSheetDialog
import atws.shared.ui.component.LinkTextView
import atws.shared.util.BaseUIUtil
import atws.shared.util.LinksUtils
import control.AllowedFeatures
import app.resources2.ResourceStrings

open class LoginErrorBottomSheetDialog(val activity: Activity) : WrappedBottomSheetDialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_error_bottom_sheet_dialog)

        val resetPassword: LinkTextView = findViewById(R.id.resetPasswordTextView)!!
        if (!AllowedFeatures.isResetPasswordHidden()) {
            resetPassword.setText(BaseUIUtil.htmlToSpanned(ResourceStrings.getString(R.string.LOGIN_ERROR_BS_MSG_RESET_PASSWORD)), TextView.BufferType.SPANNABLE)
            // The stored misc URL is opened through startLoginWithFlag only when it is non-empty,
            // but the dialog is cancelled in either case.
            resetPassword.linkClickCallback({
                val url = SharedPersistentStorage.getInstance().getMiscUrlsExtra()
                if (!url.isNullOrEmpty()) {
                    BaseClient.getInstance().startLoginWithFlag(url, false)
                }
                cancel()
            }, true)
        } else {
            resetPassword.visibility = View.GONE
        }

        val continueApplication: LinkTextView = findViewById(R.id.continueApplicationTextView)!!
        // The continue-application link depends on demo mode being available and opens sign-up
        // with the activity passed to the constructor.
        if (DemoLoginPanel.isDemoModeAvailable()) {
            continueApplication.visibility = View.VISIBLE
            continueApplication.setText(BaseUIUtil.htmlToSpanned(ResourceStrings.getString(R.string.LOGIN_ERROR_BS_MSG_CONTINUE_APPLICATION)), TextView.BufferType.SPANNABLE)
            continueApplication.linkClickCallback({
                WelcomeController.launchSignUp(activity, LinksUtils.TwsSignupType.ContinueApplication)
                cancel()
            }, true)
        } else {
            continueApplication.visibility = View.GONE
        }
    }
}
