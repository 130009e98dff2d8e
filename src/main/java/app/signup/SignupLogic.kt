/*
 * Turns an open_login web action into a login screen. handleOpenLogin collapses the activity stack
 * on the UI thread with an OpenLoginCallback that holds the message, and once the collapse
 * finishes that callback calls openLogin. openLogin reads a credential and token from the
 * message's data object. When both are present it clears the startup parameters and starts an
 * authenticating login, and otherwise it opens the plain login screen. All members sit in the
 * companion, so callers never need an instance.
 */
package app.signup

import android.app.Activity
import atws.activity.base.ActivityCollapser
import atws.activity.image.BaseStartupActivity
import atws.shared.activity.base.ActivityFinishCallback
import atws.shared.app.AppStartupParamsMgr
import atws.shared.app.BaseTwsPlatform
import com.connection.auth2.XYZSessionTokenType
import app.navigation.NavigationHub
import org.json.JSONObject
import strings.IndexedStringBuilder
import text.StringUtils
import utils.Logger
import utils.StringFormat

abstract class SignupLogic {
    companion object {
        private val LOG = Logger("SignupLogic->")

        /**
         * Any key other than open_login does nothing, a null activity also skips the collapse, and
         * the result is always null.
         */
        fun handleOpenLogin(rawMessage: JSONObject, key: String?, activity: Activity?): String? {
            when(key) {
                "open_login" -> {
                    BaseTwsPlatform.runOnUiThread {
                        activity?.run {
                            ActivityCollapser.getInstance().collapseToWithResult(this, NavigationHub.getInstance().getLaunchIntents(),
                                OpenLoginCallback(rawMessage), ActivityCollapser.CollapseResult(null,-1,-1))
                        }
                    }
                }
            }
            return null
        }

        fun openLogin(et: JSONObject?, topActivity: Activity)
        {
            val data = et?.optJSONObject("data")
            val credential = data?.optString("credential")
            val sessionToken = data?.optString("token")

            // Logs only when exactly one of the two values is set, and that case then falls
            // through to the plain login below.
            if ((StringUtils.isNotEmpty(credential) && StringUtils.isEmpty(sessionToken) ||
                StringUtils.isNotEmpty(sessionToken) && StringUtils.isEmpty(credential)))
                LOG.err("openLogin: credential OR token is missing")

            // Both values are masked in the log and encoded before they are passed on, with
            // SOFT_TOKEN as the token type.
            if (StringUtils.isNotEmpty(credential) && StringUtils.isNotEmpty(sessionToken)) {
                LOG.log("openLogin: with credential=${IndexedStringBuilder.mask(credential)} & token=${IndexedStringBuilder.mask(sessionToken)}", true)
                AppStartupParamsMgr.clearStartupParams()
                BaseStartupActivity.startLoginActivityAndAuthenticate(topActivity, false,
                    StringFormat.encode(credential), StringFormat.encode(sessionToken),
                    XYZSessionTokenType.SOFT_TOKEN.xyzMaskId())
            }
            else  {
                LOG.log("openLogin", true)
                BaseStartupActivity.startLoginActivity(topActivity, false)
            }
        }

        /**
         * Carries the raw message across the collapse so openLogin still has it afterwards.
         */
        internal class OpenLoginCallback(val et: JSONObject) : ActivityFinishCallback {

            override fun onCollapseFinished(topActivity: Activity, collapsed: Boolean) {
                // If the collapse did not complete, no login screen is started.
                if (collapsed) {
                    SignupLogic.openLogin(et, topActivity)
                }
            }

            override fun acceptsActivity(topActivity: Activity): Boolean {
                return StringUtils.areEqual(topActivity.javaClass, NavigationHub.getInstance().getLaunchIntents())
            }
        }
    }
}
