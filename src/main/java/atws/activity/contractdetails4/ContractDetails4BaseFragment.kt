/*
 * Gives the contract-details fragments one shared setup. On attach it builds a
 * ContractDetails4SectionFragLogic from the fragment arguments, and the subscription manager,
 * subscription keys and subscription creation all read from that object. Subclasses only supply
 * createSubscriptionImpl, which receives that logic and its contract data ahead of the caller's
 * extra values. onAttach must run before any of these calls, or fragmentLogic throws
 * IllegalStateException.
 */
package atws.activity.contractdetails4

import android.content.Context
import android.os.Bundle
import atws.activity.base.BaseFragment
import atws.activity.contractdetails.ContractDetailsData
import atws.activity.contractdetails.SubscriptionHost
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.shared.activity.base.BaseSubscription

abstract class ContractDetails4BaseFragment<SubscT : BaseSubscription?> : BaseFragment<SubscT>(), ContractDetails4Fragment {

    private var fragLogic: ContractDetails4SectionFragLogic? = null

    override fun subscriptionManager(): SubscriptionHost? = fragmentLogic().getSubscriptionManager()

    final override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any): SubscT {
        // the extraData values are handed on as separate arguments
        return createSubscriptionImpl(key, fragmentLogic(), fragmentLogic().contractDetailsData, *extraData)
    }

    abstract fun createSubscriptionImpl(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        data: ContractDetailsData,
        vararg extraData: Any
    ): SubscT

    override fun createSubscriptionKeyImpl(
        className: String,
        code: BaseSubscription.SubscriptionKey?,
        kind: Int
    ): BaseSubscription.SubscriptionKey {
        // The class name is suffixed with the contract's conidExchange, so the same fragment class
        // shown for two contracts gets two different keys; a class name Foo becomes Foo_ followed
        // by that value.
        return super.createSubscriptionKeyImpl(className + "_" + fragmentLogic().conidExchange, code, kind)
    }

    fun fragmentLogic(): ContractDetails4SectionFragLogic {
        return fragLogic ?: throw IllegalStateException("Fragment logic was not initialized")
    }

    override fun onAttach(context: Context) {
        // This is set before super.onAttach, so fragmentLogic already works if the base attach
        // path asks for it.
        fragLogic = ContractDetails4SectionFragLogic(arguments, this)
        super.onAttach(context)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // This relies on onAttach having set the logic, since subscription keys and creation in
        // this class read it.
        getOrCreateSubscription()
    }
}
