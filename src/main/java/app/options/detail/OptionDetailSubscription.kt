/*
 * Feeds an option detail bottom sheet with live market data from up to three sources: the option
 * record, each of its legs, and its underlying. Each source has its own listener and field set. A
 * listener drops an update while no fragment is bound and otherwise passes it to the fragment on
 * the UI thread. The underlying record is created on the first main update that carries an
 * underlying conid. subscribeData and unsubscribeData handle the same three sources in the same
 * order.
 */
package app.options.detail

import atws.activity.base.SectionFragment
import atws.impact.options.details.ImpactOptionDetailBottomSheetFragment
import atws.shared.activity.base.ActivitySubscription
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.ui.ImpactOptionGreekView
import app.marketdata.IntFlags
import app.marketdata.MarketDataField
import control.ConnectionController
import control.ListenableSource
import control.Record

class OptionDetailSubscription(key: SubscriptionKey, record: Record) : ActivitySubscription(key) {

    /**
     * Replaced only through setMainRecord.
     */
    private var mainRecord: Record = record
    private var underlyingRecord: Record? = null
    /**
     * Set in bind and cleared in unbind; outside code can only read it.
     */
    var detailFragment: ImpactOptionDetailBottomSheetFragment? = null
        private set

    private val mainListener: ListenableSource = object : ListenableSource {
        override fun getRecordSource(): IntFlags {
            return mainFields
        }

        override fun onRecord(r: Record) {
            if (detailFragment != null) {
                runInUiThread {
                    // The null check on underlyingRecord creates the underlying record once; later
                    // updates reuse it. A null or empty underlying conid creates nothing.
                    if (r.underlyingConidEx() != null && r.underlyingConidEx().isNotEmpty() && underlyingRecord == null) {
                        setUnderlyingRecord(
                            ConnectionController.getInstance().createRecordForConid(r.underlyingConidEx())
                        )
                    }
                    // The safe call is needed because unbind may clear detailFragment between
                    // posting and running this block.
                    detailFragment?.updateFromRecordUi(r)
                }
            }
        }
    }
    private val legsListener: ListenableSource = object : ListenableSource {
        override fun getRecordSource(): IntFlags {
            return legsFields
        }

        override fun onRecord(r: Record) {
            if (detailFragment != null) {
                runInUiThread {
                    // A leg update also attempts to subscribe the underlying, so an underlying
                    // created after subscribeData gets subscribed here; a record update is
                    // requested only when subscribe returns true.
                    if (underlyingRecord != null && underlyingRecord!!.subscribe(underlyingListener, true)) {
                        ConnectionController.getInstance().sendRecordUpdate(underlyingRecord)
                    }
                    detailFragment?.updateLegsFromRecordUi(r)
                }
            }
        }
    }
    private val underlyingListener: ListenableSource = object : ListenableSource {
        override fun getRecordSource(): IntFlags {
            // A new field set is built on each call: moneyness, net yield and price change as an
            // amount and a percent.
            return IntFlags(
                MarketDataField.FIELD_MONEYNESS_LABEL,
                MarketDataField.FIELD_NET_YIELD_LABEL,
                MarketDataField.FIELD_PRICE_CHANGE,
                MarketDataField.FIELD_PRICE_CHANGE_PERCENT
            )
        }

        override fun onRecord(r: Record) {
            if (detailFragment != null) {
                runInUiThread { detailFragment?.updateUiFromUnderlyingRecord(r) }
            }
        }
    }
    private val mainFields: IntFlags
        /**
         * The getter builds a fresh IntFlags on every access, with the Greek labels appended to
         * the fifteen listed fields.
         */
        private get() = IntFlags(
            MarketDataField.FIELD_LAST,
            MarketDataField.FIELD_BID_SIZE,
            MarketDataField.FIELD_ASK_SIZE,
            MarketDataField.FIELD_LAST_SIZE,
            MarketDataField.FIELD_BID_PRICE,
            MarketDataField.FIELD_ASK_PRICE,
            MarketDataField.FIELD_CLOSE,
            MarketDataField.FIELD_VOLUME,
            MarketDataField.FIELD_PRICE_MULTIPLIER,
            MarketDataField.FIELD_LABEL,
            MarketDataField.FIELD_MID_PRICE,
            MarketDataField.FIELD_LAST_EXCHANGE,
            MarketDataField.FIELD_ASK_EXCHANGE,
            MarketDataField.FIELD_LAST_EXCHANGE_TIMESTAMP,
            MarketDataField.FIELD_DAILY_PNL
        ).addAll(ImpactOptionGreekView.GREEK_LABELS)

    private val legsFields: IntFlags
        private get() = IntFlags(
            MarketDataField.FIELD_ASK_SIZE,
            MarketDataField.FIELD_BID_PRICE,
            MarketDataField.FIELD_LABEL,
            MarketDataField.FIELD_MID_PRICE,
            MarketDataField.FIELD_LAST_EXCHANGE_TIMESTAMP
        )

    // while subscribed, the record is swapped between an unsubscribe and a resubscribe
    fun setMainRecord(mainRecord: Record) {
        if (isSubscribed()) {
            setSubscribed(false)
            this.mainRecord = mainRecord
            setSubscribed(true)
        } else {
            this.mainRecord = mainRecord
        }
    }

    fun setUnderlyingRecord(underlyingRecord: Record?) {
        if (isSubscribed()) {
            // Uses the same swap pattern as setMainRecord; passing null clears the underlying, and
            // subscribeData and unsubscribeData then skip it.
            setSubscribed(false)
            this.underlyingRecord = underlyingRecord
            setSubscribed(true)
        } else {
            this.underlyingRecord = underlyingRecord
        }
    }

    override fun unbind(frag: SectionFragment) {
        super.unbind(frag)
        // Clearing the fragment makes every listener ignore later updates.
        detailFragment = null
    }

    public override fun subscribeData() {
        // A record update is requested only when subscribe returns true; the same rule holds for
        // each leg and for the underlying.
        if (mainRecord.subscribe(mainListener, true)) {
            ConnectionController.getInstance().sendRecordUpdate(mainRecord)
        }
        if (mainRecord.getLegsList().isNotEmpty()) {
            for (leg in mainRecord.getLegsList()) {
                if (leg.subscribe(legsListener, true)) {
                    ConnectionController.getInstance().sendRecordUpdate(leg)
                }
            }
        }
        // On the first subscription the underlying is usually still null and is skipped.
        if (underlyingRecord != null && underlyingRecord!!.subscribe(underlyingListener, true)) {
            ConnectionController.getInstance().sendRecordUpdate(underlyingRecord)
        }
    }

    override fun bind(frag: SectionFragment) {
        super.bind(frag)
        // The bound fragment must be an ImpactOptionDetailBottomSheetFragment or the cast throws.
        // The fragment is filled at once from the current main record, so it does not wait for the
        // next update.
        detailFragment = frag as ImpactOptionDetailBottomSheetFragment?
        detailFragment?.updateFromRecordUi(mainRecord)
    }

    public override fun unsubscribeData() {
        // Removes the same listeners that subscribeData added, source by source.
        mainRecord.unsubscribe(mainListener, true)
        if (mainRecord.getLegsList().isNotEmpty()) {
            for (leg in mainRecord.getLegsList()) {
                leg.unsubscribe(legsListener, true)
            }
        }
        if (underlyingRecord != null) {
            underlyingRecord!!.unsubscribe(underlyingListener, true)
        }
    }
}
