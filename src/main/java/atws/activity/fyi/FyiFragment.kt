/*
 * Fyi list screen that builds its data subscription as FyiSubscription2 and its list behavior as
 * FyiListLogicImpl.
 */
package atws.activity.fyi

import atws.shared.activity.base.BaseSubscription
import atws.shared.fyi.BaseFyiListLogic
import atws.shared.fyi.FyiListLogicImpl

class FyiFragment : BaseFyiFragment<FyiSubscription2>() {

    /**
     * Only the key reaches the subscription; any extraData is ignored.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): FyiSubscription2 =
            FyiSubscription2(key)

    override fun createListLogic(): BaseFyiListLogic = FyiListLogicImpl(this)
}
