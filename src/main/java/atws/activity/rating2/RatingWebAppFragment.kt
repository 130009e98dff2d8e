/*
 * Runs the in-app review web app inside RatingBottomSheet. It creates an InAppReviewWebApp that
 * carries the trigger from its arguments, and uses the SSO REST web app type with a scrolling
 * layout. It lets the parent sheet become cancelable once the web app reports progress or tries to
 * load an empty URL. Its parent must be a BottomSheetDialogFragment, because the casts throw
 * otherwise.
 */
package atws.activity.rating2

import android.os.Bundle
import atws.activity.melneno.WebDrivenFragment
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import rating.InAppReviewWebApp
import melneno.WebAppType

class RatingWebAppFragment : RestWebAppFragment<InAppReviewWebApp>(), WebDrivenFragment.WebAppBottomSheetHost {

    fun setBottomSheetCancelable() {
        (parentFragment as BottomSheetDialogFragment).isCancelable = true
    }

    override fun dismissWebAppBottomSheet() {
        (parentFragment as BottomSheetDialogFragment).dismissAllowingStateLoss()
    }

    override fun loggerName(): String = "RatingWebAppFragment"

    override fun webappType(): WebAppType = WebAppType.RestApi_SSO

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, params: WebAppParams?): InAppReviewWebApp {
        return InAppReviewWebApp(key).apply {
            setTrigger(arguments?.getString(TRIGGER))
        }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // The same fragment instance is kept across activity recreation.
        retainInstance = true
    }

    override fun getWebDrivenLayout() = R.layout.scrolling_web_driven_layout

    override fun onWebappReady(url: String?, progress: Int?) {
        super.onWebappReady(url, progress)
        // Only a non-null progress unlocks cancelling; a null progress leaves the sheet as it was.
        if (progress != null) {
            setBottomSheetCancelable()
        }
    }

    override fun onAttemptToLoadEmptyURL() {
        super.onAttemptToLoadEmptyURL()
        setBottomSheetCancelable()
    }

    companion object {
        const val TRIGGER = "TRIGGER"
    }
}
