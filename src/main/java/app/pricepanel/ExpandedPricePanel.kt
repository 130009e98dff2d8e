/*
 * Binds a market-data Record to a price panel that switches between collapsed and expanded
 * layouts, showing last, bid and ask prices, sizes and per-side BBO exchange codes. The expanded
 * choice is read from and saved to UserPersistentStorage when the chevrons are tapped.
 * updateFromRecord is the main entry point. It keeps the record for the exchange popups, sets the
 * visibility of the snapshot (VDR) controls from the record's market-data availability, refreshes
 * timestamps through updateSnapshot, and fills every text field. Taps on either reload button go
 * to the single listener passed to setClickListener.
 */
package app.pricepanel

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import atws.app.R
import atws.shared.persistent.UserPersistentStorage
import atws.shared.util.BaseUIUtil
import control.ConnectionController
import control.MktDataAvailability
import control.Record
import options.BboExchangesDialog
import options.TimestampFormatter
import text.StringUtils
import utils.DateUtils2

class ExpandedPricePanel(pricePanelView: View) : PricePanel {
    /**
     * Last record passed to updateFromRecord. The BBO click handlers read it when tapped, not at
     * setup, so before any update they pass null exchanges.
     */
    private var currentRecord: Record? = null
    private val root = pricePanelView

    /**
     * All lookups run at construction, and each field declared with an explicit non-null type
     * throws at once if its id is missing from the inflated layout.
     */
    private val collapsedContainer: View =
        pricePanelView.findViewById(R.id.collapsedContainer)

    private val collapsedLastPrice: TextView =
        collapsedContainer.findViewById(R.id.collapsedLastPriceField)

    private val collapsedReloadButton: ImageView =
        collapsedContainer.findViewById(R.id.collapsedVDRReloadButton)

    private val collapsedTimestamp: TextView =
        collapsedContainer.findViewById(R.id.collapsedVDRTimestamp)

    private val collapsedChevron =
        collapsedContainer.findViewById<View>(R.id.collapsedChevronButton)

    private val expandedContainer: View =
        pricePanelView.findViewById(R.id.expandedContainer)

    private val expandedTopRow =
        expandedContainer.findViewById<View>(R.id.expandedTopRow)

    private val expandedTitle =
        expandedTopRow.findViewById<View>(R.id.expandedConsolidatedSnapshotTitle)

    private val expandedReloadButton =
        expandedTopRow.findViewById<View>(R.id.expandedVDRReloadButton)

    private val expandedTimestamp: TextView =
        expandedTopRow.findViewById(R.id.expandedVDRTimestamp)

    private val expandedChevron =
        expandedTopRow.findViewById<View>(R.id.expandedChevronButton)

    private val bidAskLastContainer: View =
        pricePanelView.findViewById(R.id.bidAskLastContainer)

    private val lastPrice: TextView =
        bidAskLastContainer.findViewById(R.id.lastPriceField)

    private val askPrice: TextView =
        bidAskLastContainer.findViewById(R.id.askPriceField)

    private val bidPrice: TextView =
        bidAskLastContainer.findViewById(R.id.bidPriceField)

    private val lastSize: TextView =
        bidAskLastContainer.findViewById(R.id.lastSizeField)

    private val askSize: TextView =
        bidAskLastContainer.findViewById(R.id.askSizeField)

    private val bidSize: TextView =
        bidAskLastContainer.findViewById(R.id.bidSizeField)

    private val lastBboe: TextView =
        bidAskLastContainer.findViewById(R.id.lastBBOEField)

    private val askBboe: TextView =
        bidAskLastContainer.findViewById(R.id.askBBOEField)

    private val bidBboe: TextView =
        bidAskLastContainer.findViewById(R.id.bidBBOEField)

    private val lastBboeHelp: View =
        bidAskLastContainer.findViewById(R.id.lastBBOEhelpField)

    private val askBboeHelp: View =
        bidAskLastContainer.findViewById(R.id.askBBOEhelpField)

    private val bidBboeHelp: View =
        bidAskLastContainer.findViewById(R.id.bidBBOEhelpField)

    init {
        // With no storage instance the panel starts collapsed.
        val isExpanded = UserPersistentStorage.getInstance()?.isPricePanelExpanded() ?: false
        collapsedContainer.visibility = if (isExpanded) View.GONE else View.VISIBLE
        expandedContainer.visibility = if (isExpanded) View.VISIBLE else View.GONE

        collapsedChevron.setOnClickListener {
            onExpandClicked(it)
        }

        expandedChevron.setOnClickListener {
            onCollapseClicked(it)
        }

        // Each BBO value and its help icon open the same popup; the exchange pair is built from
        // currentRecord at tap time, so it follows later updates.
        lastBboeHelp.setOnClickListener {
            BaseUIUtil.showPopupAtView(
                it,
                BboExchangesDialog.buildExchangeText(currentRecord?.listingExchange(), currentRecord?.lastExchange())
            )
        }

        lastBboe.setOnClickListener {
            BaseUIUtil.showPopupAtView(
                it,
                BboExchangesDialog.buildExchangeText(currentRecord?.listingExchange(), currentRecord?.lastExchange())
            )
        }

        askBboeHelp.setOnClickListener {
            BaseUIUtil.showPopupAtView(
                it,
                BboExchangesDialog.buildExchangeText(currentRecord?.listingExchange(), currentRecord?.askExchange())
            )
        }

        askBboe.setOnClickListener {
            BaseUIUtil.showPopupAtView(
                it,
                BboExchangesDialog.buildExchangeText(currentRecord?.listingExchange(), currentRecord?.askExchange())
            )
        }

        bidBboeHelp.setOnClickListener {
            BaseUIUtil.showPopupAtView(
                it,
                BboExchangesDialog.buildExchangeText(currentRecord?.listingExchange(), currentRecord?.bidExchange())
            )
        }

        bidBboe.setOnClickListener {
            BaseUIUtil.showPopupAtView(
                it,
                BboExchangesDialog.buildExchangeText(currentRecord?.listingExchange(), currentRecord?.bidExchange())
            )
        }
    }

    /**
     * Without a storage instance the tap does nothing, so the visible layout never disagrees with
     * the saved preference.
     */
    private fun onExpandClicked(view: View) {
        val storage = UserPersistentStorage.getInstance()
        if (storage != null) {
            storage.setPricePanelExpanded(true)
            collapsedContainer.visibility = View.GONE
            expandedContainer.visibility = View.VISIBLE
        }
    }

    private fun onCollapseClicked(view: View) {
        val storage = UserPersistentStorage.getInstance()
        if (storage != null) {
            storage.setPricePanelExpanded(false)
            collapsedContainer.visibility = View.VISIBLE
            expandedContainer.visibility = View.GONE
        }
    }

    /**
     * The expanded panel has no label to set.
     */
    override fun setLabel(label: String?) {}

    /**
     * Primary-only is tested first, so it wins if both checks pass. Records matching neither leave
     * the timestamps and buttons as they were.
     */
    override fun updateSnapshot(snapshotRecord: Record) {
        if (MktDataAvailability.isPrimaryOnly(snapshotRecord.mktDataAvailability()))
            updateExpandedVdr(snapshotRecord)
        else if (MktDataAvailability.isPrimary(snapshotRecord.mktDataAvailability()))
            updateCollapsedVdr(snapshotRecord)
    }

    override fun setClickListener(listener: View.OnClickListener) {
        collapsedReloadButton.setOnClickListener(listener)
        expandedReloadButton.setOnClickListener(listener)
    }

    /**
     * Example: with a heartbeat interval of 30 and a snapshot age of 31 the record counts as
     * expired; an age of exactly 30 does not.
     */
    private fun isRecordExpired(record: Record) =
        record.snapshotAge() > ConnectionController.getInstance().getHeartbeatInterval()

    /**
     * Enables the reload buttons and shows the snapshot time unless a snapshot request is running.
     */
    private fun updateCollapsedVdr(record: Record) {
        val isVdrIdle = !record.snapshotInProgress().get()
        collapsedReloadButton.isEnabled = isVdrIdle
        expandedReloadButton.isEnabled = isVdrIdle

        if (isVdrIdle) {
            val timestampString = record.snapshotTimestamp()
            if (StringUtils.isNotEmpty(timestampString)) {
                val timestamp = TimestampFormatter.format(timestampString, DateUtils2.getLocalTimeFormat())
                collapsedTimestamp.text = timestamp
                expandedTimestamp.text = timestamp
            } else {
                // An idle record with no snapshot timestamp shows a dash placeholder instead of an
                // empty field.
                collapsedTimestamp.text = "--"
                expandedTimestamp.text = "--"
            }
        } else {
            collapsedTimestamp.text = TimestampFormatter.PENDING_TEXT
            expandedTimestamp.text = TimestampFormatter.PENDING_TEXT
        }
    }

    /**
     * Shows the reload buttons and snapshot time only once the record is older than the heartbeat interval.
     */
    private fun updateExpandedVdr(record: Record) {
        val isExpired = isRecordExpired(record)
        if (isExpired) {
            // Unlike updateCollapsedVdr, a running snapshot hides the reload buttons instead of
            // disabling them, and the timestamp shows the last time rather than pending text.
            val isReloadVisible = !record.snapshotInProgress().get()
            collapsedReloadButton.visibility = if (isReloadVisible) View.VISIBLE else View.GONE
            expandedReloadButton.visibility = if (isReloadVisible) View.VISIBLE else View.GONE
            collapsedTimestamp.visibility = View.VISIBLE
            expandedTimestamp.visibility = View.VISIBLE

            val timestampString = record.snapshotTimestamp()
            if (StringUtils.isNotEmpty(timestampString)) {
                val timestamp = TimestampFormatter.format(timestampString, DateUtils2.getLocalTimeFormat())
                collapsedTimestamp.text = timestamp
                expandedTimestamp.text = timestamp
            } else {
                collapsedTimestamp.text = "--"
                expandedTimestamp.text = "--"
            }
        } else {
            // A record still within the heartbeat interval hides the timestamps and reload buttons
            // and clears their text.
            collapsedTimestamp.text = ""
            expandedTimestamp.text = ""
            collapsedTimestamp.visibility = View.GONE
            expandedTimestamp.visibility = View.GONE
            collapsedReloadButton.visibility = View.GONE
            expandedReloadButton.visibility = View.GONE
        }
    }

    override fun updateFromRecord(record: Record?) {
        if (record != null) {
            // The test uses equals, so a record equal to the stored one but a different instance
            // does not replace it, and the popups keep reading the older instance.
            if (currentRecord != record)
                currentRecord = record

            // isSecondary holds the primary-only test, and showVdr is true when either
            // availability applies.
            val isSecondary = MktDataAvailability.isPrimaryOnly(record.mktDataAvailability())
            val isPrimary = MktDataAvailability.isPrimary(record.mktDataAvailability())
            val showVdr = isSecondary || isPrimary

            BaseUIUtil.setVisibleOrInvisibleAll(showVdr, expandedTitle)
            // Reload and timestamp views are shown here only for primary availability. For
            // primary-only records, updateExpandedVdr, reached through updateSnapshot below, may
            // change them again in this same call.
            BaseUIUtil.setVisibleOrInvisibleAll(
                isPrimary,
                expandedReloadButton,
                expandedTimestamp,
                collapsedTimestamp,
                collapsedReloadButton
            )

            // Records with neither availability skip the snapshot refresh entirely.
            if (showVdr)
                updateSnapshot(record)

            val currency = record.currency()
            // Only the last price is coloured by price change through formatDescription; bid and
            // ask stay plain, and any empty price shows the N/A string.
            val priceText: CharSequence = formatDescription(record)

            collapsedLastPrice.text = priceText
            lastPrice.text = priceText
            askPrice.text = formatPrice(record.askPrice(), currency)
            bidPrice.text = formatPrice(record.bidPrice(), currency)
            // Example: a last size of 100 shows " x 100" left-to-right or "100 x " right-to-left;
            // an empty size shows nothing.
            lastSize.text = formatQuantity(record.lastSize())
            askSize.text = formatQuantity(record.askSize())
            bidSize.text = formatQuantity(record.bidSize())

            var lastBboeString = record.lastExchange()
            lastBboe.text = lastBboeString
            // The listing exchange comes from currentRecord, which can be an equal earlier
            // instance as noted above, while the side exchange comes from this record.
            lastBboeHelp.contentDescription =
                BboExchangesDialog.buildExchangeText(currentRecord?.listingExchange(), lastBboeString)

            var askBboeString = record.askExchange()
            askBboe.text = askBboeString
            askBboeHelp.contentDescription =
                BboExchangesDialog.buildExchangeText(currentRecord?.listingExchange(), askBboeString)

            var bidBboeString = record.bidExchange()
            bidBboe.text = bidBboeString
            bidBboeHelp.contentDescription =
                BboExchangesDialog.buildExchangeText(currentRecord?.listingExchange(), bidBboeString)

            // An empty exchange code hides both the code and its help icon, so no empty tappable
            // slot remains.
            BaseUIUtil.setVisibleOrGoneAll(!StringUtils.isEmpty(lastBboeString), lastBboeHelp, lastBboe)
            BaseUIUtil.setVisibleOrGoneAll(!StringUtils.isEmpty(askBboeString), askBboeHelp, askBboe)
            BaseUIUtil.setVisibleOrGoneAll(!StringUtils.isEmpty(bidBboeString), bidBboeHelp, bidBboe)
        }
    }
}
