/*
 * FYI list fragment for the impact app that supplies an ImpactFyiSubscription, ignoring any extra
 * data, along with the default FYI list logic bound to this fragment.
 */
package atws.impact.fyi

import atws.activity.fyi.BaseFyiFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.fyi.BaseFyiListLogic
import app.fyi.FyiDefaultListLogic

class ImpactFyiFragment : BaseFyiFragment<ImpactFyiSubscription>() {

    override fun createSubscription(subscriptionKey: BaseSubscription.SubscriptionKey, vararg extraData: Any): ImpactFyiSubscription {
        return ImpactFyiSubscription(subscriptionKey)
    }

    override fun createListLogic(): BaseFyiListLogic {
        return FyiDefaultListLogic(this)
    }
}
