/*
 * Ties one contract-details section to market and portfolio data updates for its record. The
 * constructor builds a RecordFlagBinder from the contract record, the section descriptor's
 * market-data flags and the portfolio flags, then registers itself with the fragment logic's
 * subscription manager under the carousel index. Fragment attach and detach are forwarded to the
 * binder so updates reach the current fragment. Resume and pause subscribe or unsubscribe the
 * binder when refresh is enabled, then run the activation hooks. Subclasses adjust behaviour by
 * overriding the factory and hook methods, and an inner action opens another contract-details
 * page.
 */
package app.contractdetails4

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import app.marketdata.IntFlags
import atws.activity.base.SectionFragment
import atws.activity.contractdetails.ContractDetailsData
import atws.activity.contractdetails4.ContractDetails4Fragment
import atws.activity.contractdetails4.RecordFlagBinder
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.shared.activity.base.ActivitySubscription
import atws.shared.activity.base.BaseSubscription
import control.Record
import app.contracts.ContractDetailsOpener
import portfolio.PartitionFlags

open class ContractDetails4SectionSubscription(
        key: BaseSubscription.SubscriptionKey,
        val fragLogic: ContractDetails4SectionFragLogic,
        cdData: ContractDetailsData,
        val sectionDescriptor: ContractDetails4SectionDescriptor) : ActivitySubscription(key, true) {

    /**
     * Declared before the init block so it is already set when init reads it, because Kotlin runs
     * property initializers and init blocks in source order.
     */
    val contractDetailsData: ContractDetailsData = cdData

    /**
     * Part of data needed for the section.
     */
    val sectionData: RecordFlagBinder

    init {
        // The factory methods below run from the superclass constructor, so overrides must not
        // read properties declared in a subclass, which are not yet initialized at this point.
        val record = contractDetailsData.record()
        val mktFlags = createMktDataFlags()
        val partFlags = createPartFlags()
        sectionData = createSectionData(record, mktFlags, partFlags)

        val subscriptionManager = fragLogic.subscriptionManager()
        // Without a manager the subscription is still built but never registered, and only an
        // error is logged.
        if (subscriptionManager != null) {
            subscriptionManager.registerSubscription(this, fragLogic.carouselIdx())
        } else {
            logger().err(".constructor can't register subscription. CD subscription manager was not found")
        }
    }

    /**
     * Creates [RecordFlagBinder] for this section subscription that is used for listening for market and portfolio
     * data updates.
     *
     * @param record - underlying record
     * @param mktFlags - market data flags that need to be updated only for this [record]
     * @param partFlags - portfolio flags that need to be updated only for this [record]
     *
     * @return should return new instance of [RecordFlagBinder]
     * */
    open fun createSectionData(record: Record, mktFlags: IntFlags, partFlags: PartitionFlags): RecordFlagBinder {
        // Both flag sets are passed as built, so a subclass can narrow which market and portfolio
        // fields this record listens to.
        return RecordFlagBinder(record, mktFlags, partFlags)
    }

    fun createMktDataFlags(): IntFlags {
        return sectionDescriptor.sectionMktDataFlags(contractDetailsData)
    }

    open fun onActivated() {
    }

    open fun onDeactivated() {
    }

    open fun isRefreshEnabled(): Boolean {
        return true
    }

    open fun createPartFlags(): PartitionFlags {
        return PartitionFlags()
    }

    override fun loggerName(): String {
        return "ContractDetails4SectionSubscription"
    }

    /**
     * The binder lets go of the fragment before the base class handles the detach, which is the
     * reverse of the attach order below.
     */
    override fun onFragmentDetached(fragment: SectionFragment) {
        sectionData.detachFragment()
        super.onFragmentDetached(fragment)
    }

    override fun onFragmentAttached(fragment: SectionFragment) {
        super.onFragmentAttached(fragment)
        // The cast throws ClassCastException if a section fragment of any other type is attached.
        sectionData.attachFragment(fragment as ContractDetails4Fragment)
    }

    /**
     * Final so the subscribe and unsubscribe pairing cannot be bypassed; subclasses hook in
     * through onActivated instead, which runs after the binder subscribes.
     */
    final override fun onResume() {
        if (isRefreshEnabled()) {
            sectionData.subscribe()
        }
        onActivated()
    }

    final override fun onPause() {
        // The same isRefreshEnabled check as in onResume keeps unsubscribe matched with subscribe,
        // as long as the override returns a constant value.
        if (isRefreshEnabled()) {
            sectionData.unsubscribe()
        }
        onDeactivated()
    }

    /** The section fragment attached to this subscription now, or null. */
    fun attachedFragment(): SectionFragment? = host() as? SectionFragment

    fun openContractDetails(conidEx: String, exchange: String?, callback: Runnable?, inNewTab: Boolean) {
        // The request details are held in an inner action, so it can later reach this
        // subscription's logger when show is called with an activity.
        val state = OpenCdState(conidEx, exchange, callback, inNewTab)
        state.start()
    }

    /**
     * Action for opening another CD page from [ContractDetails4SectionSubscription].
     * */
    inner class OpenCdState(val conidEx: String, val exchange: String?, val callback: Runnable?, val inNewTab: Boolean) : RunnableAction() {
        override fun show(activity: Activity) {
            // Opening needs a FragmentActivity; with any other activity nothing opens and only an
            // error is logged.
            if (activity is FragmentActivity) {
                ContractDetailsOpener().openContractDetailsWithFlag(ContextActionsRequest(), activity, conidEx, exchange, callback, inNewTab)
            } else {
                logger().err("OpenCdState. Can't open Contract Details. Activity is null or not FragmentActivity. Activity: " + activity)
            }
        }
    }
}
