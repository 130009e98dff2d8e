package atws.activity.customereffortscore

import androidx.fragment.app.DialogFragment
import app.ces.CustomerEffortScoreWebApp
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams

/**
 * The customer effort score survey web app, shown inside BaseCustomerEffortScoreBottomSheet for
 * the trigger in its arguments.
 */
class CustomerEffortScoreWebAppFragment : RestWebAppFragment<CustomerEffortScoreWebApp>() {

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, webappInitData: WebAppParams?): CustomerEffortScoreWebApp =
        CustomerEffortScoreWebApp(key, requireArguments().getString(TRIGGER_KEY) ?: "")

    /**
     * Closes the survey sheet. The trigger was marked as shown when the sheet opened, so the
     * survey does not come back for it; removeConfig only tells whether the web app asked for the
     * configs to be fetched again, which its subscription already did.
     */
    fun dismiss(removeConfig: Boolean) {
        (parentFragment as? DialogFragment)?.dismissAllowingStateLoss()
    }

    override fun loggerName(): String = "CustomerEffortScoreWebAppFragment"

    companion object {
        const val TRIGGER_KEY = "atws.activity.ces.trigger"
    }
}
