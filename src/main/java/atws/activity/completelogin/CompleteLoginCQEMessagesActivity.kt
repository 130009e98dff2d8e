/*
 * Opens a transparent web view screen for CQE login messages and asks CqeManager for pending tasks
 * when it finishes. startActivity packs the URL and the CQE SSO type into a WebAppParams extra.
 * createFragment hands the intent's extras to the fragment as its arguments, so the fragment
 * receives those params.
 */
package atws.activity.completelogin

import android.content.Context
import android.content.Intent
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewActivity
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import atws.app.TwsApp
import atws.shared.web.WebAppParams
import cqe.CqeManager
import ssoserver.RestWebAppSsoParamsMgr

class CompleteLoginCQEMessagesActivity : Gen2WebViewActivity() {

    override fun createFragment(): Gen2WebViewFragment {
        return CompleteLoginCQEMessagesFragment().apply {
            // These are the same extras that startActivity put in, including the WebAppParams and
            // the transparent flag.
            arguments = intent.extras
        }
    }

    override fun allowShowNavMenu(): Boolean {
        return false
    }

    override fun onFinish() {
        // This uses the application context, so the request does not depend on this activity,
        // which is finishing.
        CqeManager.requestPendingTasks(TwsApp.i().applicationContext)
    }

    companion object {
        @JvmStatic
        fun startActivity(activity: Context, loginMsgUrl: String) {
            val params = WebAppParams().url(loginMsgUrl)
                    .ssoType(RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE)
            val intent = Intent(activity, CompleteLoginCQEMessagesActivity::class.java).apply {
                // Code that reads these extras must use the same key strings.
                putExtra("atws.activity.webapp.url.data", params)
                putExtra("atws.activity.transparent", true)
            }
            activity.startActivity(intent)
        }
    }
}
