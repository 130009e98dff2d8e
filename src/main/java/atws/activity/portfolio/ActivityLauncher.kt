package atws.activity.portfolio

import android.app.Activity
import android.content.Intent
import atws.shared.web.WebAppParams
import ssoserver.ServerRequest

/**
 * Opens a web app screen for a server request: the screen signs on to the request's page, whose URL
 * parameters are the request's extra parameters.
 */
object ActivityLauncher {

    @JvmStatic
    fun open(activity: Activity, request: ServerRequest, activityClass: Class<out Activity>) {
        val params = WebAppParams().serverRequest(request).setUrlParams(request.extraParams())
        activity.startActivity(Intent(activity, activityClass).putExtra("atws.activity.webapp.url.data", params))
    }
}
