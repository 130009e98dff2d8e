/*
 * Draws a vertical table of a combo contract's legs: one header row, then one row per leg with
 * side, ratio, description and live market values. populate keeps the built rows until the parent
 * contract changes. It rebuilds them on every call while any leg still lacks a description, and
 * writes value fields only once the rows are marked ready. Header and row layouts come from the
 * legsView styleable, with defaults as fallback. Each row click is handed back to the caller
 * through LegClickListener.
 */
package atws.activity.contractdetails4.section

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.bridge.StyleableIds
import atws.app.R
import atws.shared.util.BaseUIUtil
import control.Record
import control.Side
import app.resources2.ResourceStrings
import app.contracts.SymbolInfo
import app.contracts.ConidExchange
import utils.inflate
import kotlin.math.abs

class ContractDetails4LegsView : LinearLayout {

    constructor(context: Context, attributes: AttributeSet) : super(context, attributes) {
        setupView()
        readAttributes(attributes)
    }

    private fun setupView() {
        // Lets the layout draw itself; a ViewGroup skips drawing by default.
        setWillNotDraw(false)
        orientation = VERTICAL
    }

    private var headerLayout = R.layout.contract_details_4_leg_view_header
    private var rowLayout = R.layout.contract_details_4_leg_view_row

    private fun readAttributes(attributes: AttributeSet) {
        // Index 0 overrides the header layout and index 1 the row layout. recycle in finally
        // releases the typed array even if a read throws.
        val attr = context.obtainStyledAttributes(attributes, StyleableIds.legsView)
        try {
            headerLayout = attr.getResourceId(0, R.layout.contract_details_4_leg_view_header)
            rowLayout = attr.getResourceId(1, R.layout.contract_details_4_leg_view_row)
        } finally {
            attr.recycle()
        }
    }

    /**
     * rowsReady is cleared on a contract change and set once every leg has a description.
     * lastConid is the contract the rows were built for, and rows holds the holders currently
     * shown.
     */
    private var rowsReady = false
    private var lastConid: ConidExchange? = null
    private val rows = ArrayList<LegRowHolder>()

    // Rows are rebuilt when the contract changes or until every leg has a description;
    // once built, only their values are refreshed.
    fun populate(parentRecord: Record, legClickListener: LegClickListener) {
        if (parentRecord.conidExch() != lastConid) {
            rowsReady = false
            lastConid = parentRecord.conidExch()
        }
        val legRecords = parentRecord.legsList
        if (!rowsReady) {
            val rows = ArrayList<LegRowHolder>()
            var availableAllDescriptions = 0
            // The ratio comes from the parent contract's own leg list. Its sign picks the side and
            // its absolute value is shown, so -2 gives SELL with quantity 2.
            legRecords.forEach { record ->
                val quantity = parentRecord.conidExchange().findLeg(record.conidExchange()).ratio()
                val desc = SymbolInfo.describeRecord(record)
                if (!desc.isNullOrEmpty()) {
                    availableAllDescriptions++
                }
                val layout = inflate(rowLayout)
                val descSpan = TextUtils.concat(
                    (if (quantity < 0) Side.SELL else Side.BUY).displayName(),
                    " ",
                    desc
                )
                rows.add(LegRowHolder(layout, descSpan, abs(quantity), record, legClickListener))
            }
            // Compared with the legs of the parent conidExchange, not with legRecords. With two
            // legs and one empty description the count is 1, so the rows are rebuilt on the next
            // call.
            if (availableAllDescriptions == parentRecord.conidExchange().legs.size) {
                rowsReady = true
            }
            // The local list shadows the field. Old views and holders are dropped, and the new
            // ones are installed after a fresh header.
            removeAllViews()
            this.rows.clear()
            // Header
            addView(inflate(headerLayout))
            // Rows
            rows.forEach { leg ->
                this.rows.add(leg)
                addView(leg.rowView)
            }
            invalidate()
        }

        // Uses the field, so rows are filled in the same call that finished building them. While
        // not ready, rows show only side, quantity and description.
        if (rowsReady) {
            rows.forEach { row ->
                val legRec = row.record
                row.volumeView?.text = legRec.volume()
                row.lastView?.let { lastPriceView ->
                    lastPriceView.text = legRec.lastPrice()
                    // The order type derived from the last-price direction picks both the
                    // background (transparent black by default) and the text color (primary text
                    // by default).
                    val orderType = BaseUIUtil.getOrderTypeFromRecord(legRec, legRec.lastDirection(), false)
                    val backgroundColor = BaseUIUtil.getColorForOrder(
                        orderType, ResourceStrings.getColor(R.color.transparent_black), false, lastPriceView.context
                    )
                    lastPriceView.setBackgroundColor(backgroundColor)
                    val priceThemeColor = BaseUIUtil.getOrderColor(
                        orderType, BaseUIUtil.resolveColor(lastPriceView.context, R.attr.primary_text), false,
                        lastPriceView.context
                    )
                    lastPriceView.setTextColor(priceThemeColor)
                }
                row.openInterestView?.text = legRec.openInterest()
                row.changePercentView?.let { changePctView ->
                    val changePct = legRec.changePercent()
                    changePctView.text = changePct
                    changePctView.setTextColor(BaseUIUtil.getSignColor(changePct, changePctView.context))
                }
            }
        }
    }

    private class LegRowHolder(
        val rowView: View,
        desc: CharSequence,
        quantity: Int,
        val record: Record,
        private val legClickListener: LegClickListener
    ) {
        private val descView: TextView = rowView.findViewById(R.id.desc)
        private val quantityView: TextView = rowView.findViewById(R.id.quantity)
        /**
         * desc and quantity must exist in the row layout. These four may be missing, and populate
         * then skips them.
         */
        val volumeView: TextView? = rowView.findViewById(R.id.volume)
        val openInterestView: TextView? = rowView.findViewById(R.id.open_interest)
        val lastView: TextView? = rowView.findViewById(R.id.last)
        val changePercentView: TextView? = rowView.findViewById(R.id.change_percent)

        init {
            descView.text = desc
            quantityView.text = "$quantity"

            rowView.setOnClickListener(::onRowClicked)
        }

        private fun onRowClicked(@Suppress("UNUSED_PARAMETER") view: View) {
            legClickListener.onLegClicked(record)
        }
    }

    /**
     * Declared as a fun interface, so callers may pass a lambda.
     */
    fun interface LegClickListener {
        fun onLegClicked(legRecord: Record)
    }
}
