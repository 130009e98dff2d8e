/*
 * Builds a sheet in code with a message, a Sign up button and a Close button. Sign up starts the
 * sign-up activity from the hosting activity, passing null as its second argument, and then
 * dismisses the sheet; Close only dismisses it. newInstance is static for Java callers and returns
 * a sheet without arguments, since none are read.
 */
package atws.impact.dialogs.openaccount

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.resources2.ResourceStrings
import atws.activity.signup.TwsSignUpActivity
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment

/**
 * Tells a user who has no account yet that trading needs one; its button starts the account
 * application (sign-up).
 */
class ImpactNonClientOpenAccountBottomSheetDialog : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // 16 dp in pixels, for example 48 px at a density of 3.0.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply {
                text = ResourceStrings.getString(R.string.IMPACT_NON_CLIENT_OPEN_ACCOUNT)
            })
            addView(Button(context).apply {
                text = ResourceStrings.getString(R.string.SIGN_UP)
                setOnClickListener {
                    // When the sheet has no activity, sign-up is skipped but the sheet is still
                    // dismissed.
                    activity?.let { TwsSignUpActivity.startSignUp(it, null) }
                    dismiss()
                }
            })
            addView(Button(context).apply {
                text = ResourceStrings.getString(R.string.CLOSE)
                setOnClickListener { dismiss() }
            })
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = ImpactNonClientOpenAccountBottomSheetDialog()
    }
}
