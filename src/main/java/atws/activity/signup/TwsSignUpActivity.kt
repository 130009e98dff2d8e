/*
 * Opens the sign-up web flow in a Gen2WebViewActivity subclass. An intent carries WebAppParams
 * with the sign-up URL for the given type and sign-up mode turned on, and the activity hands its
 * extras to a TwsSignUpFragment.
 */
package atws.activity.signup

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewActivity
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import atws.shared.util.LinksUtils
import atws.shared.web.WebAppParams

class TwsSignUpActivity : Gen2WebViewActivity() {
    override fun createFragment(): Gen2WebViewFragment = TwsSignUpFragment().apply {
        // Passing intent.extras as arguments gives the fragment the WebAppParams that createIntent
        // stored under the webapp url data key.
        arguments = intent.extras
    }

    companion object {
        @JvmStatic
        fun startSignUp(activity: Activity, signupType: LinksUtils.TwsSignupType?) {
            startSignUpActivity(activity, signupType)
        }

        @JvmStatic
        fun startSignUpForResult(fragment: Fragment, signupType: LinksUtils.TwsSignupType?, requestCode: Int) {
            startSignUpActivityForResult(fragment, signupType, requestCode)
        }

        /**
         * signupType is nullable and goes straight to LinksUtils.getSignupUrl; the intent goes to
         * startActivity or, for a fragment, to startActivityForResult with the caller's request
         * code.
         */
        fun createIntent(context: Context?, signupType: LinksUtils.TwsSignupType?) =
            Intent(context, TwsSignUpActivity::class.java).apply {
                putExtra("atws.activity.webapp.url.data", WebAppParams().apply {
                    setUrl(LinksUtils.getSignupUrl(signupType))
                    setSignUpMode(true)
                })
            }

        fun startSignUpActivity(activity: Activity, signupType: LinksUtils.TwsSignupType?) {
            activity.startActivity(createIntent(activity, signupType))
        }

        fun startSignUpActivityForResult(
            fragment: Fragment,
            signupType: LinksUtils.TwsSignupType?,
            requestCode: Int,
        ) {
            fragment.startActivityForResult(createIntent(fragment.requireContext(), signupType), requestCode)
        }
    }
}
