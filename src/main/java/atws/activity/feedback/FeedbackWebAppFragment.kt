/*
 * Runs the feedback web app as a REST single-sign-on web app inside FeedbackBottomSheet. The web
 * app parameters passed as init data create its subscription. The processor is told that log
 * upload and the feedback tool are supported. When the web app asks to close, the fragment
 * dismisses its parent sheet.
 */
package atws.activity.feedback

import android.os.Bundle
import androidx.fragment.app.Fragment
import atws.activity.base.FragmentLogic
import atws.activity.melneno.WebDrivenFragment
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import feedback.FeedbackSubscription
import org.json.JSONException
import melneno.WebAppType

class FeedbackWebAppFragment: RestWebAppFragment<FeedbackSubscription>(), WebDrivenFragment.WebAppBottomSheetHost {

    /**
     * The init data carries the screen name; without it the subscription cannot be built, so null
     * throws.
     */
    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        initData: WebAppParams?
    ) = initData?.let { FeedbackSubscription(key, it) }
        ?: throw IllegalArgumentException("initData is null")

    override fun createFragmentLogic() = object : FragmentLogic(this) {
        override fun isFragmentSafeForDelegate() = true
    }

    override fun webappType() = WebAppType.RestApi_SSO

    /**
     * Options map read by the processor: both feature flags are switched on.
     */
    override fun createWebDrivenWebAppProcessor() = Gen2BaseWebAppProcessor.create(
        this,
        hashMapOf<String, Any>(SUPPORTS_UPLOAD_LOGS_OPTION to true, SUPPORTS_FBK_TOOL_OPTION to true),
        null)

    /**
     * Works only when the parent is FeedbackBottomSheet; any other parent just logs an error.
     */
    override fun dismissWebAppBottomSheet() {
        val parentFragment: Fragment? = parentFragment
        if (parentFragment is FeedbackBottomSheet) {
            parentFragment.onFinishWebApp()
        } else {
            logger().err("CES webapp fragment's parent fragment is not available.")
        }
    }

    @Throws(JSONException::class)
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Retains this fragment across configuration changes, so the web app and its subscription
        // are not rebuilt.
        retainInstance = true
    }

    companion object {
        private const val SUPPORTS_UPLOAD_LOGS_OPTION = "supportsUploadLogs"
        private const val SUPPORTS_FBK_TOOL_OPTION = "supportsFbkTool"
    }
}
