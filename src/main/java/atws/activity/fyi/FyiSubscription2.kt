/*
 * When a disclaimer is to be loaded, the subscription ignores the disclaimer text. It only asks
 * the adapter to expand for the given origin and headline.
 */
package atws.activity.fyi

import atws.shared.activity.base.BaseSubscription
import atws.shared.fyi.BaseFyiTableModelAdapter

class FyiSubscription2(key: BaseSubscription.SubscriptionKey) : FyiSubscription(key) {

    override fun loadDisclaimer(adapter: BaseFyiTableModelAdapter, disclaimerText: String, origin: BaseFyiTableModelAdapter.Origin, headline: String?) {
        adapter.expandForOrigin(origin, headline)
    }
}
