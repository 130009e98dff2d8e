/*
 * Shows the legs of a combination contract and, when the record carries a flip conid, a button
 * that opens the flip contract. LegsSubscription attaches one shared listener to the leg records
 * on activation and detaches it on deactivation. Each leg update is then re-reported as a change
 * of the parent record. updateFromRecordUi refills ContractDetails4LegsView on every parent
 * update. Once per view, it also subscribes to BID and ASK of the flip contract, so the button
 * appears when a real ASK arrives. That flip request stays open until the view is destroyed, when
 * releaseFlipRequest detaches it and clears the once-per-view flag.
 */
package atws.activity.contractdetails4.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import atws.activity.contractdetails.ContractDetailsData
import atws.activity.contractdetails4.ContractDetails4BaseFragment
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.app.R
import app.contractdetails4.ContractDetails4SectionSubscription
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import app.marketdata.IntFlags
import app.marketdata.MarketDataField
import control.ConnectionController
import control.ListenableSource
import control.MktDataChangesSet
import control.Record
import app.contracts.ConidExchange
import text.StringUtils
import java.util.concurrent.atomic.AtomicBoolean
import java.util.stream.Collectors

class ContractDetails4LegsFragment : ContractDetails4BaseFragment<ContractDetails4LegsFragment.LegsSubscription>() {

    /**
     * Builds the subscription with the section descriptor from fragmentLogic(); extraData is not
     * used.
     */
    override fun createSubscriptionImpl(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        contractDetailsData: ContractDetailsData,
        vararg extraData: Any
    ) =
        LegsSubscription(key, fragLogic, contractDetailsData, fragmentLogic().getSectionDescriptor())

    /**
     * Set in onCreateViewGuarded and cleared in onDestroyViewGuarded, so callbacks arriving after
     * the view is gone see null.
     */
    private var contentView: View? = null
    private var legsDetailsView: ContractDetails4LegsView? = null
    private var flipView: View? = null

    /**
     * Opens the flip contract with the current record's security type, then finishes the hosting
     * activity. Does nothing when the record has no flip conid.
     */
    private fun flipLegs() {
        val record = fragmentLogic().record()
        val flipConid = record.flipConid()
        if (StringUtils.isNotEmpty(flipConid)) {
            subscription?.openContractDetails(flipConid!!, record.secType(), null, false)
            activity?.finish()
        }
    }

    override fun loggerName() = "ContractDetails4LegsFragment"

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.contract_details4_section_legs, container, false) ?: throw IllegalStateException("Can't inflate layout")
        legsDetailsView = view.findViewById(R.id.legsView)
        val fipV = view.findViewById<View>(R.id.flip)
        fipV.setOnClickListener { flipLegs() }
        fipV.visibility = View.GONE
        flipView = fipV
        contentView = view
        return view
    }

    override fun onDestroyViewGuarded() {
        contentView = null
        legsDetailsView = null
        flipView = null
        // Clearing the flag here lets a recreated view request flip data again.
        releaseFlipRequest()
        super.onDestroyViewGuarded()
    }

    private var flipRequestRecord: Record? = null
    private var flipRequestListener: ListenableSource? = null

    private fun releaseFlipRequest() {
        val r = flipRequestRecord
        val l = flipRequestListener
        // An update is sent only when removeListener reports true; null references mean no flip
        // request is pending.
        if (r != null && l != null && r.removeListener(l, true)) {
            ConnectionController.getInstance().sendRecordUpdate(r)
        }
        flipRequestRecord = null
        flipRequestListener = null
        dataForFlipContractRequested.set(false)
    }

    class LegsSubscription(
        subscriptionKey: BaseSubscription.SubscriptionKey,
        uiLogic: ContractDetails4SectionFragLogic,
        cdData: ContractDetailsData,
        sectionDescriptor: ContractDetails4SectionDescriptor,
    ) : ContractDetails4SectionSubscription(subscriptionKey, uiLogic, cdData, sectionDescriptor) {

        val recordListener = object : ListenableSource {

            override fun getRecordSource() =
                IntFlags(MarketDataField.VOLUME, MarketDataField.OPEN_INTEREST, MarketDataField.FIELD_51,
                    MarketDataField.LAST, MarketDataField.NET_CHANGE, MarketDataField.FIELD_2, MarketDataField.FIELD_102)

            override fun onRecordUpdated(record: Record, mktDataChangesSet: MktDataChangesSet?) {
                // Any leg update refreshes the whole parent record.
                sectionData.recordListener().onRecordChanged(sectionData.record(), null)
            }
        }

        private fun legsStream() = sectionData.record().legsList.stream()

        /**
         * Only legs whose addListener returns true are sent, in one batch. Nothing is sent when
         * none qualify, such as for a contract without legs.
         */
        override fun onActivated() {
            legsStream().filter { it.addListener(recordListener, true) }.collect(Collectors.toList()).let {
                if (it.isNotEmpty()) {
                    ConnectionController.getInstance().sendRecordList(it)
                }
            }
        }

        override fun onDeactivated() {
            // Mirror of onActivated using removeListener; legs for which it returns false are not
            // sent.
            legsStream().filter { it.removeListener(recordListener, true) }.collect(Collectors.toList()).let {
                if (it.isNotEmpty()) {
                    ConnectionController.getInstance().sendRecordList(it)
                }
            }
        }

        override fun isRefreshEnabled() = false

        override fun loggerName() = "LegsDetailsSubscription"
    }

    /**
     * The legs view is hidden when the record has no legs, and otherwise it is repopulated on
     * every update.
     */
    override fun updateFromRecordUi(record: Record, changes: MktDataChangesSet?) {
        val showLegsView = record.legsList.isNotEmpty()
        BaseUIUtil.setVisibleOrGone(legsDetailsView, showLegsView)
        if (showLegsView) {
            legsDetailsView?.populate(record, legClickListener)
        }
        // Request and update flip data
        val flipConid = record.flipConid()
        // getAndSet makes the flip contract request happen at most once per view,
        // however many record updates arrive. The flag is reset when the view is destroyed.
        if (flipConid != null && !dataForFlipContractRequested.getAndSet(true)) {
            val flipRecord = ConnectionController.getInstance().mbuRealTimeOrders.getRecord(ConidExchange(flipConid), null, null)
            val listener = object : ListenableSource {
                override fun getRecordSource() = IntFlags(MarketDataField.BID, MarketDataField.ASK)
                override fun onRecord(flipRecord: Record) {
                    val askStr = flipRecord.askPrice()
                    if (StringUtils.isNotEmpty(askStr)) {
                        // Read when the ASK arrives, so after the view is destroyed this finds
                        // null and changes nothing.
                        val f = flipView
                        // Show the flip button as soon as the first non-minus ASK value arrives.
                        if (f != null && "-" != askStr) {
                            runOnUiThread { f.visibility = View.VISIBLE }
                        }
                        // The listener detaches after the first non-empty ASK even when it is "-".
                        // In that case the button stays hidden for this view.
                        flipRecord.removeListener(this)
                    }
                }
            }
            // Stored before the listener is attached, so releaseFlipRequest can undo the request
            // even if the view goes away before any ASK arrives.
            flipRequestRecord = flipRecord
            flipRequestListener = listener
            flipRecord.addListener(listener, true)
            ConnectionController.getInstance().sendRecordUpdate(flipRecord)
        }
    }

    /**
     * Opens the clicked leg's contract details by its conidEx and security type. Unlike flipLegs,
     * it does not finish the activity.
     */
    private val legClickListener = object : ContractDetails4LegsView.LegClickListener {
        override fun onLegClicked(legRecord: Record) {
            subscription?.openContractDetails(legRecord.conidEx(), legRecord.secType(), null, false)
        }
    }

    /**
     * Set by getAndSet in updateFromRecordUi and cleared only by releaseFlipRequest.
     */
    private val dataForFlipContractRequested = AtomicBoolean(false)
}
