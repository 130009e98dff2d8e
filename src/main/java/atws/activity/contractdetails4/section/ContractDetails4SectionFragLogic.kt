/*
 * Helper that reads a section fragment's argument Bundle and gives it the contract-details data,
 * record, section descriptor, subscription manager and refresh wiring. At construction it reads
 * the conid-exchange, counters and carousel index, and gets or creates the Record from the orders
 * manager. It also resolves the descriptor by name and builds a refresh receiver only when the
 * host's notifyRefresh is true. setupView applies the descriptor margins and registers the
 * receiver for a counter-specific action. unregisterRefreshReceiver and releaseHost undo the
 * host-side links. Several getters throw instead of returning null when their value is missing.
 */
package atws.activity.contractdetails4.section

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import atws.activity.contractdetails.ContractDetailsData
import atws.activity.contractdetails.SubscriptionHost
import atws.activity.contractdetails4.ContractDetails4Fragment
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.app.TwsApp
import atws.shared.util.OrderHelper
import control.ConnectionController
import control.Record
import app.contracts.ConidExchange

class ContractDetails4SectionFragLogic(private val args: Bundle?, private var host: ContractDetails4Fragment?) {
    private var cachedData: ContractDetailsData? = null
    @get:JvmName("conidExchangeValue")
    val conidExchange: String? = args?.getString("atws.activity.conidExchange")
    /**
     * Int.MAX_VALUE both when the key is absent and when there are no arguments.
     */
    val intentCounter: Int = args?.getInt("atws.intent.counter", Int.MAX_VALUE) ?: Int.MAX_VALUE
    /**
     * Bundle.getInt without a default gives 0 for an absent key, so this is null only when args is
     * null.
     */
    val counter: Int? = args?.getInt("atws.intent.counter")
    val carouselIdx: Int = args?.getInt("atws.activity.contractdetails4.carousel_idx", Int.MAX_VALUE) ?: Int.MAX_VALUE
    /**
     * Resolved once at construction; null when there is no conid-exchange argument.
     */
    private val recordOrNull: Record? = conidExchange?.let { ConnectionController.getInstance().getOrCreateOrdersManager().getOrCreateRecord(ConidExchange(it), null, getLegsPosition()) }
    /**
     * notifyRefresh is read once from the host passed in. The receiver looks up the host at
     * delivery time, so after releaseHost it does nothing.
     */
    private val refreshReceiver = if (host?.notifyRefresh() == true) object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == getRefreshAction()) {
                getHost()?.onTabRefresh()
            }
        }
    } else null
    private val descriptor = (args?.getString("contract_detail4_section_name"))?.let {
        ContractDetails4SectionDescriptor.byCodeName(it)
    }

    /**
     * Builds the data from args on the first call and caches it. The inner return leaves the
     * function directly. With no arguments it throws IllegalArgumentException.
     */
    fun getContractDetailsData(): ContractDetailsData = cachedData ?: args?.let {
        return ContractDetailsData(it).also { cdData ->
            cachedData = cdData
        }
    } ?: throw IllegalArgumentException("ContractDetailsData object can't be created. Fragment has no arguments")

    fun getConidExchange() = conidExchange

    fun getHost() = host

    /** The section fragment this logic belongs to (getHost()); null once released. */
    fun getFragment(): ContractDetails4Fragment? = host

    fun getLegsPosition() = args?.getString("atws.activity.legs.position")

    fun getRecord() = recordOrNull ?: throw IllegalStateException("Record was not found")

    fun getSectionDescriptor() = descriptor ?: throw IllegalStateException("Section descriptor was not found")

    fun releaseHost() {
        host = null
    }

    fun unregisterRefreshReceiver() {
        refreshReceiver?.let {
            LocalBroadcastManager.getInstance(TwsApp.i().applicationContext).unregisterReceiver(it)
        }
    }

    /**
     * Registers the receiver on every call; unregisterRefreshReceiver is the matching removal.
     */
    public fun setupView(rootView: View) {
        descriptor?.let {
            OrderHelper.applyMargins(rootView, it.sideMargins(), it.topBottomMargins())
        }
        refreshReceiver?.let {
            LocalBroadcastManager.getInstance(TwsApp.i().applicationContext).registerReceiver(it, IntentFilter(getRefreshAction()))
        }
    }

    fun getSectionPosition(): ContractDetails4SectionDescriptor.SectionPosition {
        return ContractDetails4SectionDescriptor.SectionPosition.byCodeName(args?.getString("CD4_FRAGMENT_UI_POSITION"))
    }

    fun getRefreshAction(): String {
        // For example counter 3 gives "cd4_tabs_refresh3", and an absent key (counter 0) gives
        // "cd4_tabs_refresh0". Only a null args gives the bare prefix.
        return "cd4_tabs_refresh" + if (counter != null) counter else ""
    }

    fun getSubscriptionManager(): SubscriptionHost? {
        // Null before the host is attached or after releaseHost. A context that is not a
        // SubscriptionHost also yields null.
        val activity = host?.context
        return if (activity == null || activity is SubscriptionHost) {
            activity as? SubscriptionHost
        } else null
    }

    // The members below give the same values in the property and call forms the callers use.
    @get:JvmName("contractDetailsDataValue")
    val contractDetailsData: ContractDetailsData get() = getContractDetailsData()

    fun contractDetailsData(): ContractDetailsData = getContractDetailsData()

    fun record(): Record = getRecord()

    @get:JvmName("recordValue")
    val record: Record get() = getRecord()

    @get:JvmName("sectionDescriptorValue")
    val sectionDescriptor: ContractDetails4SectionDescriptor get() = getSectionDescriptor()

    fun sectionDescriptor(): ContractDetails4SectionDescriptor = getSectionDescriptor()

    @get:JvmName("subscriptionManagerValue")
    val subscriptionManager: SubscriptionHost? get() = getSubscriptionManager()

    fun subscriptionManager(): SubscriptionHost? = getSubscriptionManager()

    @get:JvmName("sectionPositionValue")
    val sectionPosition: ContractDetails4SectionDescriptor.SectionPosition get() = getSectionPosition()

    fun carouselIdx(): Int = carouselIdx

    @get:JvmName("legsPositionValue")
    val legsPosition: String? get() = getLegsPosition()
}
