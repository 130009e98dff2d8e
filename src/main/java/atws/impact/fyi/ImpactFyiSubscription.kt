/*
 * Decides how an FYI disclaimer is shown. For a row click the adapter expands it in place for that
 * origin and id; for any other origin it opens ImpactDisclaimerBottomSheetDialog over the host
 * activity.
 */
package atws.impact.fyi

import atws.activity.fyi.FyiSubscription
import atws.shared.activity.base.BaseSubscription
import atws.shared.fyi.BaseFyiTableModelAdapter
import utils.Logger2

class ImpactFyiSubscription(subscriptionKey: BaseSubscription.SubscriptionKey) : FyiSubscription(subscriptionKey) {

    override fun loadDisclaimer(adapter: BaseFyiTableModelAdapter, disclaimerText: String, origin: BaseFyiTableModelAdapter.Origin, id: String?) {
        if (origin == BaseFyiTableModelAdapter.Origin.ROW_CLICK) {
            adapter.expandForOrigin(origin, id)
        } else {
            // This assumes the host is an ImpactNotificationActivity; when the activity is null,
            // the code only logs a warning.
            val activity = activity() as ImpactNotificationActivity?
            if (activity != null) {
                ImpactDisclaimerBottomSheetDialog.newInstance(disclaimerText).show(activity.supportFragmentManager, "")
            } else {
                Logger2.warning("Disclaimer cannot be displayed due to missing activity.")
            }
        }
    }
}
