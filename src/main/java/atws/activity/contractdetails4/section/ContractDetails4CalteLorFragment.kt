/*
 * Fits the CalteLor screen into a contract-details section. onAttach builds a
 * ContractDetails4SectionFragLogic from the fragment arguments, and that logic then supplies the
 * subscription key suffix, the subscription manager and the view setup. The nested subscription
 * parses CalteLorArgs and registers itself with the section's subscription manager when it is
 * constructed. The refresh receiver is removed when the view is destroyed, and the logic is
 * released and dropped in onDestroy.
 */
package atws.activity.contractdetails4.section

import android.content.Context
import android.os.Bundle
import android.view.View
import atws.activity.contractdetails4.ContractDetails4Fragment
import atws.activity.caltelor.CalteLorArgs
import atws.activity.caltelor.CalteLorFragment
import atws.shared.activity.base.BaseSubscription
import caltelor.CalteLorSubscription
import org.json.JSONException

class ContractDetails4CalteLorFragment : CalteLorFragment(), ContractDetails4Fragment {

    var fragLogic: ContractDetails4SectionFragLogic? = null

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): CalteLorSubscription {
        // A fragment without an arguments bundle cannot build a subscription; it fails here with
        // IllegalArgumentException.
        return ContractDetails4CalteLorSubscription(key, CalteLorArgs.parse(arguments ?:
                throw IllegalArgumentException("Can not create ContractDetails4CalteLorSubscription")), fragLogic)
    }

    override fun createSubscriptionKeyImpl(className: String, parentKey: BaseSubscription.SubscriptionKey?, paramsCodeInFilter: Int): BaseSubscription.SubscriptionKey {
        // Appending the conid and exchange gives each contract its own subscription key. It calls
        // fragmentLogic(), so it throws if it runs before onAttach or after onDestroy.
        return super.createSubscriptionKeyImpl(className + "_" + fragmentLogic().getConidExchange(), parentKey, paramsCodeInFilter)
    }

    /**
     * Use this where the logic must exist; callers that can tolerate its absence use the nullable
     * fragLogic.
     */
    fun fragmentLogic(): ContractDetails4SectionFragLogic = fragLogic ?: throw IllegalStateException("Fragment logic was not initialized")

    override fun loggerName() = "ContractDetails4FutureSpreadFragment"

    override fun onAttach(context: Context) {
        // The logic is assigned before super.onAttach, so it is already set while the base class
        // runs its attach code.
        fragLogic = ContractDetails4SectionFragLogic(arguments, this)
        super.onAttach(context)
    }

    override fun onDestroy() {
        fragLogic?.releaseHost()
        // After release the field is cleared, so later fragmentLogic() calls throw and the
        // nullable calls below do nothing.
        fragLogic = null
        super.onDestroy()
    }

    override fun onDestroyViewGuarded() {
        fragLogic?.unregisterRefreshReceiver()
        super.onDestroyViewGuarded()
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        // The section setup runs after the base class has set up the view.
        fragLogic?.setupView(view)
    }

    override fun subscriptionManager() = fragLogic?.getSubscriptionManager()

    class ContractDetails4CalteLorSubscription(
            key: BaseSubscription.SubscriptionKey,
            calteLorParams: CalteLorArgs,
            fragLogic: ContractDetails4SectionFragLogic?
    ) : CalteLorSubscription(key, calteLorParams) {

        override fun loggerName() = "ContractDetails4FutureSpreadSubscription"

        init {
            val subscriptionManager = fragLogic?.getSubscriptionManager()
            if (subscriptionManager != null) {
                // The subscription is filed under the section's carousel index.
                subscriptionManager.registerSubscription(this, fragLogic!!.carouselIdx)
            } else {
                // A missing manager is only logged; the subscription is still built, just not
                // registered.
                logger().err(".constructor can't register subscription. CD subscription manager was not found")
            }
        }
    }
}
