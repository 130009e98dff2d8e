/*
 * Base for contract-details sections that show a REST web app, binding one section descriptor and
 * one Record to a subscription that also follows the record's market data. onAttach builds the
 * section fragment logic from the arguments; fragmentLogic() throws until then, and subscription
 * creation, key naming and view setup all read it. Each Subscription registers itself with the
 * activity's SubscriptionHost at the section's carousel index. When market data is enabled, it
 * owns a RecordFlagBinder that is subscribed on fragment attach and unsubscribed on resume and
 * pause. By default, market-data updates only raise the pending-request flag; subclasses opt in to
 * UI updates through allowMktDataHandling. Field flags are collected per security type in a map
 * shared by all subscriptions.
 */
package atws.activity.contractdetails4.section

import android.content.Context
import android.os.Bundle
import android.view.View
import app.marketdata.IntFlags
import app.marketdata.MarketDataField
import atws.activity.base.ActivityHost
import atws.activity.contractdetails.ContractDetailsData
import atws.activity.contractdetails.SubscriptionHost
import atws.activity.contractdetails4.ContractDetails4Fragment
import atws.activity.contractdetails4.RecordFlagBinder
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import control.ConnectionController
import control.MktDataChangesSet
import control.Record
import app.contracts.ConidExchange
import app.contracts.SecType
import text.StringUtils
import melneno.WebAppType
import java.util.concurrent.ConcurrentHashMap

abstract class ContractDetails4BaseWebappFragment<SubsT : ContractDetails4BaseWebappFragment.Subscription?> : RestWebAppFragment<SubsT?>(),
    ContractDetails4Fragment {

    private var fragLogic: ContractDetails4SectionFragLogic? = null

    /**
     * Market data is enabled only for a record whose security type is in the supported list or is
     * BAG; other types get a subscription without a market-data binder.
     */
    final override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, params: WebAppParams?): SubsT? {
        val logic = fragmentLogic()
        val record = logic.record
        return createSubscriptionInstance(
            key, logic, logic.sectionDescriptor, record, record.secTypeObj().isInSupportedList || record.secTypeObj() == SecType.BAG
        )
    }

    abstract fun createSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        mktDataEnabled: Boolean
    ): SubsT

    override fun createSubscriptionKeyImpl(className: String, key: BaseSubscription.SubscriptionKey?, index: Int): BaseSubscription.SubscriptionKey {
        // Appending the contract's conidExchange gives each contract its own key, so pages of the
        // same section class for different contracts don't share one subscription.
        val newKey: String = className + "_" + fragmentLogic().conidExchange
        return super.createSubscriptionKeyImpl(newKey, key, index)
    }

    fun fragmentLogic(): ContractDetails4SectionFragLogic {
        return fragLogic ?: throw IllegalStateException("Fragment logic was not initialized")
    }

    override fun getWebDrivenLayout(): Int {
        return R.layout.web_driven_layout_webview_in_nestedscrollview
    }

    override fun isWebViewHScrollVisible(): Boolean {
        return false
    }

    override fun isWebViewVScrollVisible(): Boolean {
        return false
    }

    override fun onAttach(context: Context) {
        // Built before super.onAttach so the logic exists for every later callback that calls
        // fragmentLogic().
        fragLogic = ContractDetails4SectionFragLogic(arguments, this)
        super.onAttach(context)
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        val sub = getOrCreateSubscription()
        if (savedInstanceState == null) { // fresh start: drop a pending request flag
            if (sub!!.isPendingRequest) {
                sub.setPendingRequest(false)
            }
        }
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        fragmentLogic().setupView(view)
    }

    override fun subscriptionManager(): SubscriptionHost? {
        return activity as? SubscriptionHost
    }

    override fun supportsAccountChange(): Boolean {
        return false
    }

    override fun webappType(): WebAppType? {
        return WebAppType.RestApi_SSO
    }

    /**
     *  Subscription implementation associates specified layout section with Record's properties.
     */
    abstract class Subscription(
        key: BaseSubscription.SubscriptionKey, @get:JvmName("sectionDescriptorValue") val sectionDescriptor: ContractDetails4SectionDescriptor,
        @get:JvmName("recordValue") val record: Record, fragLogic: ContractDetails4SectionFragLogic,
        isMktDataEnabled: Boolean
    ) : RestWebAppSubscription(key, sectionDescriptor.restWebAppDataHolder(record)) {

        // The section and record in the call form that nested url logics use.
        fun getRecord(): Record = record

        fun getSectionDescriptor(): ContractDetails4SectionDescriptor = sectionDescriptor

        val contractDetailsData: ContractDetailsData?
        private val conidEx: String?
        private val mktDataHandler: RecordFlagBinder?
        private val mktDataEnabled: Boolean

        /**
         * Registration happens in the constructor, so the host knows the subscription before any
         * fragment is attached; without a host the error is only logged and the rest of the setup
         * still runs.
         */
        init {
            var subscriptionManager: SubscriptionHost? = fragLogic.subscriptionManager
            if (subscriptionManager != null) {
                subscriptionManager.registerSubscription(this, fragLogic.carouselIdx)
            } else {
                logger().err(".constructor can't register subscription. CD subscription manager was not found")
            }
            contractDetailsData = fragLogic.contractDetailsData
            conidEx = fragLogic.legsPosition
            // Must be assigned before createMktDataHandler, which reads it through
            // isMktDataEnabled and returns no binder when it is false.
            mktDataEnabled = isMktDataEnabled
            mktDataHandler = createMktDataHandler()
        }

        protected override fun findRecord(conidExStr: String): Record? {
            // Looks the record up by the parsed conid-exchange string together with the fragment
            // logic's legsPosition.
            return ConnectionController.getInstance().getRecord(ConidExchange(conidExStr), conidEx)
        }

        protected override fun isLoadingDisabled(): Boolean {
            // With market data on and no market-data value on the record yet, loading is never
            // reported as disabled; in every other case the parent decides.
            return if (mktDataEnabled && StringUtils.isEmpty(record.marketDataValue())) {
                false
            } else super.isLoadingDisabled()
        }

        protected override fun onFragmentPaused(fragment: ActivityHost?) {
            mktDataHandler?.unsubscribe()
            super.onFragmentPaused(fragment)
        }

        protected override fun onFragmentDetached(fragment: ActivityHost?) {
            mktDataHandler?.detachFragment()
            super.onFragmentDetached(fragment)
        }

        override fun onFragmentAttached(fragment: ActivityHost?) {
            super.onFragmentAttached(fragment)
            mktDataHandler?.attachFragment(fragment as ContractDetails4Fragment?)
            mktDataHandler?.subscribe()
        }

        override fun onResume() {
            mktDataHandler?.unsubscribe() //will be resumed at fragment attach
            super.onResume()
        }

        /**
         * Merges the flags each record asks for into the shared per-type map. The first request
         * for a type stores a new IntFlags built from flagsHolder, and later requests add to it.
         * STOCK starts with the preset primary-exchange and sec-type object, so its first call
         * adds to that object.
         */
        protected override fun registerFlags(record: Record, flagsHolder: IntFlags) {
            val type: SecType = record.secTypeObj()
            val map = flagsMap
            val flags = map[type]
            if (flags == null) {
                map[type] = IntFlags(flagsHolder)
            } else {
                flags.addFlags(flagsHolder)
            }
        }

        private fun createMktDataHandler(): RecordFlagBinder? {
            if (!isMktDataEnabled) {
                return null
            }
            return object : RecordFlagBinder(
                record,
                sectionDescriptor.sectionMktDataFlags(contractDetailsData)!!, null
            ) {
                override fun updateFragment(fragment: ContractDetails4Fragment, record: Record, changes: MktDataChangesSet?) {
                    // A market-data change sets the pending-request flag once; later changes find
                    // it already set.
                    if (isMktDataEnabled && !isPendingRequest) {
                        setPendingRequest(true)
                    }
                    // allowMktDataHandling is false here, so by default record changes only mark a
                    // pending request and never reach the fragment UI.
                    if (allowMktDataHandling()) {
                        super.updateFragment(fragment, record, changes)
                    }
                }
            }
        }

        /**
         * JVM-named getter beside the function of the same meaning, so both call forms read the
         * same value.
         */
        val isMktDataEnabled: Boolean
            @JvmName("mktDataEnabledValue") get() = mktDataEnabled

        fun isMktDataEnabled(): Boolean = mktDataEnabled

        /**
         * How the page's conid is chosen, the flag the other sections hand to
         * ContractDetailsActUtils.resolveConid: the market data setting.
         */
        fun conidMode(): Boolean = mktDataEnabled

        /**
         * @return true if record data should update fragment UI
         */
        open fun allowMktDataHandling(): Boolean {
            return false
        }

        /**
         * The section is live in the tab shown now, so a change of its page (the sections editor
         * closed) reloads it at once.
         */
        fun isCurrentTabMutable(): Boolean = isSubscribed

        /**
         * The native tool that the web app's page opens for the given resource; none by default.
         */
        open fun createMobileTool(list: List<*>, title: String): WebAppTool? = null

        companion object {
            private val defaultFlags = IntFlags(
                MarketDataField.FIELD_PRIMARY_EXCHANGE,
                MarketDataField.FIELD_SEC_TYPE
            )
            /**
             * Static, so every subscription of every subclass reads and extends the same per-type
             * flags; ConcurrentHashMap lets concurrent registerFlags calls share it.
             */
            private val secTypeFlags = ConcurrentHashMap<SecType?, IntFlags>()

            init {
                // Preseeded so STOCK starts with primary exchange and security type before any
                // record registers its own flags.
                secTypeFlags[SecType.STOCK] = defaultFlags
            }

            val flagsMap: ConcurrentHashMap<SecType?, IntFlags>
                get() = secTypeFlags
        }
    }
}
