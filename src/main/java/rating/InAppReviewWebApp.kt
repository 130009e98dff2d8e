package rating

import android.app.Activity
import androidx.fragment.app.Fragment
import atws.activity.base.BaseActivity
import atws.activity.rating2.RatingWebAppFragment
import atws.activity.melneno.WebDrivenFragment
import atws.activity.melneno.restapiwebapp.RestWebAppInitLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic.UrlLogicCallback
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.persistent.AppConfig
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import org.json.JSONException
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import text.StringUtils
import utils.Logger2
import utils.UrlParams
import melneno.RestWebAppType

/**
 * Subscription for the rating web app. It passes the web app's rating requests to the Play in-app
 * review flow and closes the bottom sheet once that flow ends.
 */
class InAppReviewWebApp(key: SubscriptionKey) : RestWebAppSubscription(key, null) {

    override fun onAppEvent(eventCode: Int, eventData: String?): Boolean {
        // Any app event from the web app makes the rating bottom sheet cancelable before the base
        // class handles the event.
        val f = fragment()
        if (f is RatingWebAppFragment) {
            f.setBottomSheetCancelable()
        }
        return super.onAppEvent(eventCode, eventData)
    }

    /**
     * When the activity is created again, any web app bottom sheet still shown is closed rather
     * than kept.
     */
    override fun onActivityCreated(activity: BaseActivity<*>) = dismissBottomSheet(fragment()?.fragment)

    /**
     * Closes the web app bottom sheet when the fragment shows one.
     */
    fun dismissBottomSheet(fragment: Fragment?) {
        if (fragment is WebDrivenFragment.WebAppBottomSheetHost) {
            fragment.dismissWebAppBottomSheet()
        }
    }

    /** Handles the rating events sent by the web app. */
    @Throws(JSONException::class)
    override fun handleMessage(rawMessage: JSONObject, eventName: String?): String? {
        // The two rating events are handled here and return null. Every other event goes to the
        // base class.
        return if (eventName == "request_rating") {
            startReviewFlow()
            null
        } else if (eventName == "request_rating_dismissed") {
            applyInfiniteSetting(rawMessage)
            null
        } else {
            super.handleMessage(rawMessage, eventName)
        }
    }

    inner class RatingWebAppUrlLogic(webAppProvider: UrlLogicCallback) :
        RestWebAppInitLogic(webAppProvider, RestWebAppType.CES_and_RATING2, null) {
        override fun requiresLogin() = true

        @Throws(RestWebAppUrlLogic.URLComposeException::class)
        override fun composeURL(restSsoParams: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
            val sb = super.composeURL(restSsoParams)
            // Marks the page as a rating request. The trigger is only added when setTrigger gave a
            // non-empty value.
            UrlParams.appendParam(sb, "type", "requestRating")
            UrlParams.appendParam(sb, "srcProcess", "Rating Wizard")
            if (StringUtils.isNotEmpty(trigger)) UrlParams.appendParam(sb, "trigger", trigger)
            return sb
        }
    }

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return RatingWebAppUrlLogic(this)
    }

    /** Stores the "infinite" flag passed in the message data.
     * @param message method data
     */
    @Throws(JSONException::class)
    fun applyInfiniteSetting(message: JSONObject) {
        // A message without "data" leaves the setting unchanged. A "data" object without a boolean
        // "infinite" throws JSONException.
        val data = message.optJSONObject("data") ?: return
        val infinite = data.getBoolean("infinite")
        AppConfig.instance.setSuppressRatingWizard(infinite)
    }

    /**
     * Requests the in-app review info from Play and launches the review flow.
     */
    fun startReviewFlow() {
        // Suppression is stored first, so the wizard stays off even if no activity is attached or
        // Play fails.
        AppConfig.instance.setSuppressRatingWizard(true)

        val section = fragment()
        // With no attached activity, no review is requested.
        section?.activity?.apply {
            val manager: ReviewManager = ReviewManagerFactory.create(this)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { request ->
                onReviewInfoReceived(manager, this, this@InAppReviewWebApp, request)
            }
        }
    }

    private var trigger: String? = null

    fun setTrigger(trigger: String?) {
        this.trigger = trigger
    }

    /**
     * Launches the review flow once the review info request is completed.
     *
     * @param reviewManager provider for review dialog.
     * @param act activity which handle review result.
     * @param reviewInfoTask task which represents interaction between app and Play.
     */
    private fun onReviewInfoReceived(
        reviewManager: ReviewManager,
        act: Activity,
        owner: InAppReviewWebApp,
        reviewInfoTask: Task<ReviewInfo>
    ) {
        // On failure the sheet is closed at once. On success it is closed only after the launched
        // review flow completes.
        if (reviewInfoTask.isSuccessful) {
            val reviewFlow: Task<Void> = reviewManager.launchReviewFlow(act, reviewInfoTask.result)
            reviewFlow.addOnCompleteListener { task -> onReviewFlowComplete(owner, task) }
        } else {
            // There was some problem, log or handle the error code.
            val exception = reviewInfoTask.exception
            Logger2.err("There was some problem while requesting in-app review from Play. Error = " + exception?.message)
            dismissBottomSheet(fragment()?.fragment)
        }
    }

    /**
     * Called when the review flow is completed.
     *
     * @param task task which represents interaction between app and Play.
     */
    private fun onReviewFlowComplete(owner: InAppReviewWebApp, task: Task<Void>) {
        // The completed task does not tell whether the user rated, so the sheet is closed either
        // way.
        Logger2.log("In-app review in Play is completed.", true)
        dismissBottomSheet(fragment()?.fragment)
    }

    companion object
}
