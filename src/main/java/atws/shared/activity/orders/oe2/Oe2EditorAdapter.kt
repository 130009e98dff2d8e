/*
 * Hosts the order editor panels of an order-entry screen in one RecyclerView: order type, limit
 * and stop price, amount or quantity, time in force and market hours. The set of panels shown
 * comes from a fixed-order map of enabled flags that is seeded from the OrderEditorCallback and
 * later changed through setEditorEnabled. Each editor type's enum ordinal is its view type, which
 * picks one of five holder classes. The holders read the current order state from the shared
 * callback and write user choices back to it. The price and amount holders also type picked values
 * into the input connections of the callback's text editors, then rebind themselves with a string
 * payload so that only the affected part refreshes.
 */
package atws.shared.activity.orders.oe2

import android.annotation.SuppressLint
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.RecyclerView

import orderedit.EditorItemDecoration
import app.orderedit.OrderEditorCallback
import app.orderedit.ScaledPriceItem
import app.orderedit.WheelItem
import app.dalvarel.SliderEditorDialog

import atws.shared.activity.orders.OrderParamItemQty
import atws.shared.activity.orders.OrderPriceUtil
import atws.shared.activity.orders.OrderEntryUtils
import atws.shared.activity.orders.oe2.Oe2EditorType.AMOUNT
import atws.shared.activity.orders.oe2.Oe2EditorType.LIMIT_PRICE
import atws.shared.activity.orders.oe2.Oe2EditorType.MARKET_HOURS
import atws.shared.activity.orders.oe2.Oe2EditorType.ORDER_TYPE
import atws.shared.activity.orders.oe2.Oe2EditorType.QUANTITY
import atws.shared.activity.orders.oe2.Oe2EditorType.STOP_PRICE
import atws.shared.activity.orders.oe2.Oe2EditorType.TIF
import atws.shared.ui.SelectionAdapter
import atws.shared.ui.component.BaseRowHolder
import atws.shared.ui.component.PriceDalvaRel
import atws.shared.ui.component.QuantityEditor
import atws.shared.ui.component.SliderColorState
import atws.shared.ui.component.WheelAdapter
import atws.shared.util.BaseUIUtil

import com.google.android.material.tabs.TabLayout

import control.AllowedFeatures
import control.PriceRule
import control.PriceValue

import app.resources2.ResourceStrings

import app.contracts.SecType

import orders.OrderRulesResponse

import portfolio.PositionUtils

import resources.DimenRes
import resources.LayoutIds
import resources.StringIds
import resources.ThemeIds
import resources.ViewIds

import text.StringUtils

import utils.Logger2
import utils.NumberUtils
import utils.inflate

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Takes the callback that every holder reads from and writes to, and the action run by each
 * holder's dismiss buttons.
 */
class Oe2EditorAdapter(
    private val m_editorModifiedListener: OrderEditorCallback,
    private val m_dismissAction: () -> Unit
) : RecyclerView.Adapter<Oe2EditorAdapter.EditorViewHolder>() {

    /**
     * The insertion order of this map fixes the display order of the editors, whatever order
     * enabledEditors() returns them in. Every listed type starts disabled.
     */
    private val editorEnabledMap = linkedMapOf(
        ORDER_TYPE to false,
        LIMIT_PRICE to false,
        STOP_PRICE to false,
        AMOUNT to false,
        QUANTITY to false,
        TIF to false,
        MARKET_HOURS to false
    )

    /**
     * Always holds exactly the keys of editorEnabledMap whose value is true, in map order. It is
     * the adapter's data set, so each change to it must be followed by a matching notify call.
     */
    private val visibleEditors = mutableListOf<Oe2EditorType>()

    fun getVisibleEditors(): MutableList<Oe2EditorType> = visibleEditors

    init {
        // Marks each editor the callback reports as enabled. A type listed twice is simply set to
        // true twice.
        m_editorModifiedListener.enabledEditors().forEach { editorEnabledMap[it] = true }
        // Builds the initial visible list in map order, not in the order of enabledEditors().
        editorEnabledMap.forEach { entry -> if (entry.value) visibleEditors.add(entry.key) }
    }

    // Rebuilds the visible editors list and notifies the adapter at the changed editor's position.
    fun setEditorEnabled(
        enabled: Boolean,
        editorToEnable: Oe2EditorType
    ) {
        // Nothing changes and no notification is sent when the editor is already in the requested
        // state.
        if (enabled == editorEnabledMap[editorToEnable]) {
            return
        }

        editorEnabledMap[editorToEnable] = enabled
        // When disabling, the old position must be read before the list is cleared, because the
        // editor will not appear in the rebuilt list. When enabling, the 0 is only a start value
        // that the loop below replaces with the new position.
        var currentIdx = if (enabled) 0 else getVisibleEditors().indexOf(editorToEnable)
        visibleEditors.clear()
        // Rebuilds the list in map order. For example, with ORDER_TYPE, LIMIT_PRICE, QUANTITY and
        // TIF visible, enabling STOP_PRICE reaches it when two editors have been added, so it is
        // inserted at position 2. Disabling QUANTITY in the same list instead removes position 2,
        // read by indexOf before the clear.
        editorEnabledMap.forEach { entry ->
            if (entry.value) {
                if (editorToEnable == entry.key) {
                    currentIdx = visibleEditors.size
                }
                visibleEditors.add(entry.key)
            }
        }

        if (enabled) notifyItemInserted(currentIdx) else notifyItemRemoved(currentIdx)
    }

    /**
     * Full bind, used when there are no payloads. The holder gets a null payload list and runs
     * bindEditor.
     */
    override fun onBindViewHolder(holder: EditorViewHolder, position: Int) {
        holder.bind(visibleEditors[position])
    }

    override fun onBindViewHolder(holder: EditorViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list goes to the RecyclerView default, which calls the two-argument
        // overload above and so runs a full bind. Non-empty payloads go to the holder's partial
        // update.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            holder.bind(visibleEditors[position], payloads)
        }
    }

    /**
     * viewType is the enum ordinal from getItemViewType. LIMIT_PRICE and STOP_PRICE still get
     * separate holders because their ordinals differ, even though they share a class, and the same
     * applies to AMOUNT and QUANTITY.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditorViewHolder {
        val res = when (viewType) {
            ORDER_TYPE.ordinal ->
                OrderTypeViewHolder(parent, m_dismissAction, m_editorModifiedListener)

            LIMIT_PRICE.ordinal, STOP_PRICE.ordinal ->
                PriceViewHolder(parent, m_dismissAction, m_editorModifiedListener)

            AMOUNT.ordinal, QUANTITY.ordinal ->
                AmountViewHolder(parent, m_dismissAction, m_editorModifiedListener)

            TIF.ordinal ->
                TifViewHolder(parent, m_dismissAction, m_editorModifiedListener)

            MARKET_HOURS.ordinal ->
                MarketHoursViewHolder(parent, m_dismissAction, m_editorModifiedListener)

            else -> {
                // Any ordinal not listed above cannot be shown by this adapter.
                throw IllegalArgumentException("ViewType($viewType) is not supported.")
            }
        }
        // Holders need the adapter so they can post payload updates for their own position after a
        // value is confirmed.
        res.m_editorAdapter = this
        return res
    }

    override fun getItemCount(): Int {
        return visibleEditors.size
    }

    override fun getItemViewType(position: Int): Int {
        return visibleEditors[position].ordinal
    }

    /**
     * Base holder. It wires the dismiss buttons once at creation and routes each bind either to a
     * full rebuild or to a payload-driven partial update.
     */
    abstract class EditorViewHolder(
        view: View,
        dismissAction: () -> Unit,
        val m_editorModifiedListener: OrderEditorCallback
    ) : RecyclerView.ViewHolder(view) {
        /**
         * Set by onCreateViewHolder right after construction, so it must not be read from a
         * subclass constructor.
         */
        lateinit var m_editorAdapter: Oe2EditorAdapter

        init {
            // The layout must contain dismiss_button. The secondary button below is optional,
            // because of the safe call.
            itemView.findViewById<View>(ViewIds.dismiss_button).setOnClickListener {
                dismissAction()
            }

            itemView.findViewById<View>(ViewIds.secondary_dismiss_button)?.apply {
                // The secondary dismiss button is shown only when the feature flag allows it. When
                // shown, it runs the same dismiss action.
                BaseUIUtil.setVisibleOrGone(this, AllowedFeatures.isSecondaryDismissEnabled())
                setOnClickListener { dismissAction() }
            }
        }

        fun bind(editorType: Oe2EditorType, payloads: List<Any>? = null) {
            // A null payload list means a full bind through bindEditor. Any non-null list, even an
            // empty one, is passed to bindPayloads. The adapter passes only non-empty lists here.
            payloads?.let { bindPayloads(editorType, it) } ?: run { bindEditor(editorType) }
        }

        /**
         * By default payload updates do nothing. Subclasses override this to refresh only the
         * parts named in the payload.
         */
        protected open fun bindPayloads(editorType: Oe2EditorType, payloads: List<Any>) {}

        protected abstract fun bindEditor(editorType: Oe2EditorType)
    }

    /**
     * Editor for either the limit or the stop price. It combines a wheel picker with a keypad that
     * types into the callback's price text editor.
     */
    class PriceViewHolder(parent: ViewGroup, dismissAction: () -> Unit, editorModifiedListener: OrderEditorCallback) :
        EditorViewHolder(
            parent.inflate(LayoutIds.oe2_price_editor),
            dismissAction, editorModifiedListener
        ) {

        /**
         * Input connection of the price text editor chosen in bindEditor. The keypad and the
         * picker's confirm action both write through it.
         */
        private var inputConnection: InputConnection? = null
        private val titleView: TextView = itemView.findViewById(ViewIds.editor_title)

        /**
         * Price wheel picker. It uses the order's price rules to format and parse the values the
         * wheel shows.
         */
        class PriceSpinnerPicker(
            private val priceValue: PriceValue,
            private val editorCallback: OrderEditorCallback,
            private val priceViewHolder: PriceViewHolder,
            private val response: OrderRulesResponse,
            pickerParent: ViewGroup,
            defaultValue: Double
        ) : PriceDalvaRel(pickerParent, defaultValue) {
            override fun createPickerView(listener: View.OnClickListener, selected: String): QuantityEditor =
                WheelItem(container(), listener, selected)

            // Supplies a single ScaledPriceItem adapter, built from the current price value,
            // through applyCurrentItem with the holder's current index.
            override fun createItemAdapters(holder: SliderColorState): Array<WheelAdapter> = applyCurrentItem(
                holder.currentIndex(),
                arrayOf(ScaledPriceItem(holder, priceValue.value, editorCallback))
            )

            // The text is the passed value times tickSize(), formatted with the order's
            // price rule.
            override fun formatValue(value: Double): String = OrderPriceUtil.getPriceString(
                value * tickSize(),
                priceViewHolder.m_editorModifiedListener.orderRules().priceRules, true
            )

            // The rule's "none" text maps to SENTINEL_MIN. A parsed max sentinel, or text the
            // rules cannot parse, yields null.
            override fun parseValue(str: String): Double? = if (PriceRule.isNoneText(str)) {
                PriceRule.SENTINEL_MIN
            } else {
                response.priceRules.parse(str)?.let { if (PriceRule.isMaxSentinel(it.value)) null else it.value }
            }

            // Applies the lower bound to inHolder.copy() rather than to inHolder itself before
            // building the wheel adapters.
            override fun createAdapters(inHolder: SliderColorState): Array<WheelAdapter> {
                val relative = priceViewHolder.m_editorModifiedListener.orderRules().priceRules
                // The lowest wheel value depends on the price rule.
                val minValue = when {
                    // Fractional price rules get a negative floor of minus one million, so the
                    // wheel can reach negative values. Enabled rules stop at zero, and any other
                    // rule keeps the holder's own minimum.
                    relative.isFractional -> -1.0e+6
                    relative.isEnabled -> 0.0
                    else -> inHolder.minValue()
                }
                return super.createAdapters(inHolder
                    .copy()
                    .withMinValue(minValue))
            }
        }


        @SuppressLint("SetTextI18n")
        override fun bindEditor(editorType: Oe2EditorType) {
            showPriceSpinner(editorType, m_editorModifiedListener)

            // Picks the limit or stop text editor that matches this row and opens an input
            // connection on it with a fresh EditorInfo.
            inputConnection = (
                    if (editorType == LIMIT_PRICE) {
                        m_editorModifiedListener.limitPriceEditor()
                    } else {
                        m_editorModifiedListener.stopPriceEditor()
                    }
                    ).onCreateInputConnection(EditorInfo())
            itemView.findViewById<Oe2KeyboardView>(ViewIds.keyboard_view).apply {
                inputConnection = this@PriceViewHolder.inputConnection

                // For fractional price rules the keypad is switched to signed number input, which
                // matches the negative floor allowed in createAdapters.
                if (m_editorModifiedListener.orderRules().priceRules.isFractional) {
                    setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED)
                }
            }

            (if (editorType == LIMIT_PRICE) StringIds.limit_price else StringIds.stop_price)
                .apply { titleView.setText(this) }
        }

        /**
         * A confirmed wheel value only needs the picker rebuilt so that it reflects the new price.
         * The keypad and title stay as they are.
         */
        override fun bindPayloads(editorType: Oe2EditorType, payloads: List<Any>) {
            if (payloads.contains("SPINNER_SELECTION_CHANGED")) {
                showPriceSpinner(editorType, m_editorModifiedListener)
            }
        }

        /**
         * Builds a new picker inside picker_container each time it runs. It starts from the
         * current limit or stop price, rounded by OrderEntryUtils under the order rules.
         */
        private fun showPriceSpinner(inEditorType: Oe2EditorType, editorCallback: OrderEditorCallback) {
            val isLimitPrice = inEditorType == LIMIT_PRICE
            val price = if (isLimitPrice) editorCallback.limitPrice() else editorCallback.stopPrice()
            val relative = editorCallback.orderRules()
            val roundedPrice = OrderEntryUtils.getRoundedPriceValue(price, relative)
            val priceValue = relative.priceRules.toPriceValue(roundedPrice)
            PriceSpinnerPicker(
                priceValue = priceValue,
                editorCallback = editorCallback,
                priceViewHolder = this,
                response = relative,
                pickerParent = itemView.findViewById<ViewGroup>(ViewIds.picker_container),
                defaultValue = priceValue.value
            ).apply {
                setControlCallbacks(object : SliderEditorDialog.ControlCallbacks {
                    override fun onConfirm() {
                        // Nothing is written when no input connection has been opened yet.
                        inputConnection?.also { connection ->
                            val selectedValue = formatValue(value.toDouble())
                            // Clears the whole field by deleting as many characters before and
                            // after the cursor as the text holds, whatever the cursor position.
                            // The formatted pick is then committed with the cursor placed after
                            // it.
                            val et = connection.getExtractedText(ExtractedTextRequest(), 0)
                            connection.deleteSurroundingText(et.text.length, et.text.length)
                            connection.commitText(StringUtils.notNull(selectedValue).trim(), 1)
                            // Posts the SPINNER_SELECTION_CHANGED payload for this row, so
                            // bindPayloads rebuilds only the picker.
                            m_editorAdapter.notifyItemChanged(
                                adapterPosition,
                                "SPINNER_SELECTION_CHANGED"
                            )
                        }
                    }

                    override fun onDismiss() {
                    }
                })

                // The slider state is the ratio of the raw price to the rounded price, with 1.0 as
                // its second argument and 6 digits of precision.
                setState(SliderColorState(price / roundedPrice, 1.0).setPrecision(6))
                show()
            }
        }
    }

    /**
     * Editor for the order quantity or cash amount. It has a mode tab pair, a wheel picker for
     * simple quantities, a keypad, and percent-of-position buttons.
     */
    class AmountViewHolder(parent: ViewGroup, dismissAction: () -> Unit, editorModifiedListener: OrderEditorCallback) :
        EditorViewHolder(
            parent.inflate(LayoutIds.oe2_amount_editor),
            dismissAction, editorModifiedListener
        ) {
        private val titleText: TextView = itemView.findViewById(ViewIds.amount_title)
        private val tabLayout: TabLayout = itemView.findViewById(ViewIds.quantity_mode_tabs)
        /**
         * The layout is expected to hold exactly these two tabs. Index 0 is the quantity mode and
         * index 1 is the cash mode.
         */
        private val secondTab: TabLayout.Tab = tabLayout.getTabAt(1)!!
        private val firstTab: TabLayout.Tab = tabLayout.getTabAt(0)!!

        class AmountSpinnerPicker(pickerParent: ViewGroup) : BaseRowHolder(pickerParent) {
            override fun createPickerView(listener: View.OnClickListener, selected: String): QuantityEditor =
                WheelItem(container(), listener, selected)
        }

        /**
         * Switching tabs updates the callback's cash mode and then refreshes the picker and the
         * percent buttons.
         */
        private val tabSelectedListener = object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab) {
                    firstTab -> {
                        m_editorModifiedListener.setCashQuantity(false)
                        refresh()
                    }

                    secondTab -> {
                        m_editorModifiedListener.setCashQuantity(true)
                        refresh()
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        }

        /**
         * Property initializers and init blocks run in source order, so this stub is inflated
         * before the percent_25 through percent_100 lookups below. Moving those lookups above this
         * block would make them run against an uninflated stub.
         */
        init {
            // For a sell-side order the buttons are inflated through the sell theme.
            val inflater = if (editorModifiedListener.side().isSell) {
                LayoutInflater.from(ContextThemeWrapper(parent.context, ThemeIds.sell_theme))
            } else {
                LayoutInflater.from(parent.context)
            }

            val stub = itemView.findViewById<ViewStub>(ViewIds.percent_buttons_stub).apply {
                layoutInflater = inflater
            }
            stub.inflate()
        }

        val percent25 = itemView.findViewById<TextView>(ViewIds.percent_25).apply {
            setOnClickListener(percentClickListener(0.25))
        }

        val percent50 = itemView.findViewById<TextView>(ViewIds.percent_50).apply {
            setOnClickListener(percentClickListener(.5))
        }

        val percent75 = itemView.findViewById<TextView>(ViewIds.percent_75).apply {
            setOnClickListener(percentClickListener(.75))
        }

        val percent100 = itemView.findViewById<TextView>(ViewIds.percent_100).apply {
            setOnClickListener(percentClickListener(1.0))
        }

        /**
         * Row showing the position size next to the percent buttons. It is visible only while the
         * buttons are.
         */
        val amountText = itemView.findViewById<TextView>(ViewIds.position_amount)
        val hintText = itemView.findViewById<TextView>(ViewIds.position_hint)
        val divider = itemView.findViewById<View>(ViewIds.title_divider)

        private var amountPicker: BaseRowHolder? = null
        private var inputConnection: InputConnection? = null

        @SuppressLint("SetTextI18n")
        override fun bindEditor(editorType: Oe2EditorType) {
            // QUANTITY writes into the quantity editor and AMOUNT into the amount editor, each
            // through its own new input connection.
            inputConnection = (if (editorType == QUANTITY) {
                m_editorModifiedListener.quantityEditor()
            } else {
                m_editorModifiedListener.amountEditor()
            }).onCreateInputConnection(EditorInfo())
            itemView.findViewById<Oe2KeyboardView>(ViewIds.keyboard_view).inputConnection = inputConnection

            // Detaching the listener during the programmatic selectTab keeps the bind from calling
            // setCashQuantity and refresh. The listener is reattached once the tab matches the
            // callback's mode.
            tabLayout.removeOnTabSelectedListener(tabSelectedListener)
            tabLayout.selectTab(if (m_editorModifiedListener.isCashQuantity()) secondTab else firstTab)
            tabLayout.addOnTabSelectedListener(tabSelectedListener)
            // The cash tab is labelled with the record's currency.
            secondTab.text = m_editorModifiedListener.record().currency()
            val tabDisabled = m_editorModifiedListener.hasSingleQuantityMode()
            // With a single quantity mode, only the tab for the current mode stays visible. The
            // whole tab row may still be hidden just below.
            if (tabDisabled) { // only one quantity mode is available.
                if (!m_editorModifiedListener.isCashQuantity()) { // hide other tab.
                    secondTab.view.visibility = View.GONE
                } else {
                    firstTab.view.visibility = View.GONE
                }
            }
            // Tab row visibility is decided separately from the single-mode check, through
            // showQuantityModeTabs().
            tabLayout.visibility = if (m_editorModifiedListener.showQuantityModeTabs()) View.VISIBLE else View.GONE
            updateTitle(m_editorModifiedListener)
            refresh()
        }

        fun refresh() {
            updateAmountPicker()
            updateButtons()
        }

        /**
         * Each payload refreshes only its own part. SPINNER_SELECTION_CHANGED rebuilds the picker.
         * Both ESTIMATED_AMOUNT_CHANGE and PERCENT_INPUT_CHANGED update the title. Only
         * PERCENT_INPUT_CHANGED also updates the buttons.
         */
        override fun bindPayloads(editorType: Oe2EditorType, payloads: List<Any>) {
            if (payloads.contains("SPINNER_SELECTION_CHANGED")) {
                updateAmountPicker()
            }

            if (payloads.contains("ESTIMATED_AMOUNT_CHANGE") ||
                payloads.contains("PERCENT_INPUT_CHANGED")) {
                updateTitle(m_editorModifiedListener)
            }

            if (payloads.contains("PERCENT_INPUT_CHANGED")) {
                updateButtons()
            }
        }

        private fun updateAmountPicker() {
            // use wheel only for orders with simple quantity
            if (!OrderParamItemQty.hasManyDecimals(m_editorModifiedListener.orderRules())) {
                // When the rules report many decimals, no picker is created and amountPicker keeps
                // its previous value.
                amountPicker = AmountSpinnerPicker(itemView.findViewById(ViewIds.picker_container)).apply {
                    setControlCallbacks(object : SliderEditorDialog.ControlCallbacks {
                        override fun onConfirm() {
                            // Replaces the whole field with the formatted amount, then posts
                            // SPINNER_SELECTION_CHANGED so this row's picker is rebuilt.
                            inputConnection?.also { connection ->
                                val selectedValue = OrderPriceUtil.formatAmount(value.toDouble())
                                val et = connection.getExtractedText(ExtractedTextRequest(), 0)
                                connection.deleteSurroundingText(et.text.length, et.text.length)
                                connection.commitText(selectedValue, 1)
                                m_editorAdapter.notifyItemChanged(
                                    adapterPosition,
                                    "SPINNER_SELECTION_CHANGED"
                                )
                            }
                        }

                        override fun onDismiss() {
                        }
                    })
                    // The picker's state comes from the callback, with its value set to the
                    // callback's current slider value.
                    val state = m_editorModifiedListener.sliderState()
                    state.setValue(m_editorModifiedListener.sliderValue())
                    setState(state.setPrecision(6))
                    show()
                }
            }
        }

        /**
         * The base is the record's market value in cash mode and the position quantity otherwise.
         * If that text does not parse, the field is left untouched, because clearing happens only
         * after a successful parse.
         */
        private fun percentClickListener(factor: Double): View.OnClickListener = View.OnClickListener {
            val amountStr = StringUtils.notNull(
                if (m_editorModifiedListener.isCashQuantity())
                    m_editorModifiedListener.record().marketValue
                else
                    m_editorModifiedListener.positionQuantity()
            )

            val destAmount = NumberUtils.parseDouble(amountStr)
            inputConnection?.also { connection ->
                if (destAmount != null) {
                    val et = connection.getExtractedText(ExtractedTextRequest(), 0)
                    connection.deleteSurroundingText(et.text.length, et.text.length)
                    // Takes the given share of the absolute position. For example, a position of
                    // -130 with factor 0.25 gives 32.5.
                    var amount = factor * Math.abs(destAmount)
                    val tickSize = m_editorModifiedListener.orderRules().requiredMultiple
                    val scale = m_editorModifiedListener.orderRules().priceScale

                    // The remainder decides the rounding direction. With a required multiple of 10
                    // and an amount of 32.5, the remainder 2.5 is below 5, so the amount is
                    // rounded down. A remainder of 5 or more rounds up.
                    if (tickSize != null) {
                        val remainder = amount % tickSize
                        val decimal2Round = remainder >= tickSize / 2
                        amount = OrderPriceUtil.roundToTickSize(amount, tickSize.toDouble(), decimal2Round).let {
                            // When rounding to the tick size changes the amount, the result is
                            // rounded again in the same direction with PriceDalvaRel.
                            if (it == amount) it else if (decimal2Round) PriceDalvaRel.roundUp(
                                it,
                                tickSize,
                                false,
                                true
                            ) else PriceDalvaRel.roundDown(it, tickSize, false, true)
                        }

                        // If rounding produced zero, one multiple is entered instead, so a percent
                        // button never writes 0.
                        if (amount == 0.0) {
                            amount = tickSize.toDouble()
                        }
                    } else if (!Logger2.isUndefined(scale)) {
                        amount =
                            BigDecimal.valueOf(amount).setScale(scale!!, RoundingMode.HALF_DOWN).toDouble()
                    }

                    // Without fractional quantities, toInt truncates the amount, so 32.5 is
                    // written as "32".
                    connection.commitText((if (m_editorModifiedListener.allowsFractionalQuantity()) amount else amount.toInt()).toString(), 1)
                }
            }
        }

        /**
         * Percent buttons appear only for orders that reduce a position: selling a positive
         * position or buying a negative one.
         */
        private fun showPercentButtons(): Boolean {
            val quantity = m_editorModifiedListener.positionQuantity()
            val side = m_editorModifiedListener.side()
            // Percent buttons are shown only when the order side is opposite to the position,
            return ((side.isSell && PositionUtils.isPositiveNumber(quantity)) ||
                    (side.isBuy && PositionUtils.isNegative(quantity))) &&
                    // and never for crypto.
                    !SecType.isCrypto(m_editorModifiedListener.secType())
        }


        @SuppressLint("SetTextI18n")
        private fun updateButtons() {
            val showButtons = showPercentButtons()
            if (showButtons) {
                // In cash mode the position value is shown, with the currency appended when the
                // record has one. Otherwise the quantity is shown followed by the symbol.
                if (m_editorModifiedListener.isCashQuantity()) {
                    val CASH = m_editorModifiedListener.record().currency()
                    amountText.text =
                        if (CASH == null) {
                            m_editorModifiedListener.positionValue()
                        } else {
                            "${m_editorModifiedListener.positionValue()} $CASH"
                        }

                    hintText.setText(StringIds.position_value_hint)
                } else {
                    amountText.text = "${m_editorModifiedListener.positionQuantity()} ${m_editorModifiedListener.symbol()}"
                    hintText.setText(StringIds.position_quantity_hint)
                }
            }

            // The buttons and the position row share one visibility, so they always appear or hide
            // together.
            val visibility = if (showButtons) View.VISIBLE else View.GONE

            percent25.visibility = visibility
            percent50.visibility = visibility
            percent75.visibility = visibility
            percent100.visibility = visibility
            amountText.visibility = visibility
            hintText.visibility = visibility
        }

        @SuppressLint("SetTextI18n")
        private fun updateTitle(editorModifiedListener: OrderEditorCallback) {
            val amount = editorModifiedListener.estimatedAmount()
            // The estimated-amount title is shown only when there is an amount and the percent
            // buttons are hidden, so the two never appear at the same time.
            val showTitle = !amount.isNullOrEmpty() && !showPercentButtons()
            val visibility = if (showTitle) View.VISIBLE else View.GONE
            titleText.visibility = visibility
            divider.visibility = visibility

            val isCrypto = SecType.isCrypto(editorModifiedListener.secType())
            // For crypto, the same string id serves as both title and content description. Other
            // securities use separate title and description strings.
            val titleStringId = when (true) {
                editorModifiedListener.isCashQuantity() -> when (true) {
                    isCrypto -> StringIds.crypto_cash_amount
                    else -> StringIds.cash_amount_title
                }

                else -> when (true) {
                    isCrypto -> StringIds.crypto_quantity
                    else -> StringIds.quantity_title
                }
            }

            val contentDescriptionStringId = when (true) {
                editorModifiedListener.isCashQuantity() -> when (true) {
                    isCrypto -> StringIds.crypto_cash_amount
                    else -> StringIds.cash_amount_description
                }

                else -> when (true) {
                    isCrypto -> StringIds.crypto_quantity
                    else -> StringIds.quantity_description
                }
            }

            // Both strings are formatted with the estimated amount.
            ResourceStrings.getString(titleStringId, amount).also { texts -> titleText.text = texts }
            ResourceStrings.getString(contentDescriptionStringId, amount).also { contentDescription ->
                titleText.contentDescription = contentDescription
            }
        }
    }

    /**
     * Editor that lists the allowed order types as a selectable list and writes the chosen one
     * back to the callback.
     */
    class OrderTypeViewHolder(parent: ViewGroup, dismissAction: () -> Unit, editorModifiedListener: OrderEditorCallback) : EditorViewHolder(
        parent.inflate(LayoutIds.oe2_order_type_editor),
        dismissAction, editorModifiedListener
    ) {

        private val orderTypeAdapter: OrderTypeAdapter = OrderTypeAdapter(
            editorModifiedListener.side(),
            editorModifiedListener.symbol()
        ).apply {
            // The list is filled once, when the holder is created, from the callback's order type
            // options.
            items.addAll(Oe2OrderType.fromOrderTypeTokens(editorModifiedListener.orderTypeOptions()))
        }

        /**
         * Maps the first selected position back to an order type token for the callback.
         */
        private val selectionListener = SelectionAdapter.SelectionListener { _, position, _ ->
            val orderType = orderTypeAdapter.items[position[0]] as Oe2OrderType
            m_editorModifiedListener.setOrderType(Oe2OrderType.toOrderTypeToken(orderType))
        }

        init {
            itemView.findViewById<RecyclerView>(ViewIds.order_type_list).apply {
                adapter = orderTypeAdapter
                addItemDecoration(EditorItemDecoration())
            }
        }

        override fun bindEditor(editorType: Oe2EditorType) {
            // The listener is detached while the current type is preselected, so showing the
            // existing choice does not call setOrderType. It is attached again afterwards.
            orderTypeAdapter.setSelectionListener(null)
            // When the callback's order type has no matching Oe2OrderType, nothing is preselected.
            Oe2OrderType.fromOrderRule(m_editorModifiedListener.orderType())?.let { orderType ->
                orderTypeAdapter.selectPositions(orderTypeAdapter.items.indexOf(orderType))
            }
            orderTypeAdapter.setSelectionListener(selectionListener)
        }
    }

    /**
     * Editor that lists the allowed time-in-force options and writes the chosen one back to the
     * callback.
     */
    class TifViewHolder(parent: ViewGroup, dismissAction: () -> Unit, editorModifiedListener: OrderEditorCallback) :
        EditorViewHolder(
            parent.inflate(LayoutIds.oe2_list_editor),
            dismissAction, editorModifiedListener
        ) {

        private val tifAdapter: OrderRulesTifAdapter =
            OrderRulesTifAdapter(editorModifiedListener.orderRules()).apply {
                items.addAll(Oe2TifType.fromOrderRules(editorModifiedListener.tifOptions()))
            }

        /**
         * Turns the first selected position back into the callback's TIF rule.
         */
        private val selectionListener = SelectionAdapter.SelectionListener { _, position, _ ->
            val tifType = tifAdapter.items[position[0]] as Oe2TifType
            m_editorModifiedListener.setTif(Oe2TifType.toOrderRule(tifType))
        }
        private val recyclerView = itemView.findViewById<RecyclerView>(ViewIds.options_list)

        private val itemHeight =
            ResourceStrings.getDimensionPixelSize(DimenRes.list_editor_height)

        init {
            itemView.findViewById<TextView>(ViewIds.editor_title).setText(StringIds.time_in_force)

            recyclerView.apply {
                adapter = tifAdapter
                addItemDecoration(EditorItemDecoration())
            }
        }

        override fun bindEditor(editorType: Oe2EditorType) {
            // Preselection runs with the listener detached, so binding does not call setTif. The
            // current option is matched by its tif field, not by object equality.
            tifAdapter.setSelectionListener(null)
            Oe2TifType.fromOrderRule(m_editorModifiedListener.tif())?.let { tifType ->
                tifAdapter.selectPositions(
                    tifAdapter.items.indexOfFirst { (it as Oe2TifType).tif == tifType.tif }
                )
            }
            tifAdapter.setSelectionListener(selectionListener)

            // The list height is reset to the fixed editor height on every bind.
            recyclerView.layoutParams.height = itemHeight
        }
    }

    /**
     * Editor that lists the market hours options the same way the TIF editor does, and writes the
     * chosen one back to the callback.
     */
    class MarketHoursViewHolder(
        parent: ViewGroup,
        dismissAction: () -> Unit,
        editorModifiedListener: OrderEditorCallback
    ) : EditorViewHolder(
        parent.inflate(LayoutIds.oe2_list_editor),
        dismissAction, editorModifiedListener
    ) {

        private val marketHoursAdapter: MarketHoursAdapter = MarketHoursAdapter().apply {
            items.addAll(MarketHoursType.fromMarketHoursList(editorModifiedListener.marketHoursOptions()))
        }

        /**
         * Turns the first selected position back into a market hours value for the callback.
         */
        private val selectionListener = SelectionAdapter.SelectionListener { _, position, _ ->
            val marketHoursType = marketHoursAdapter.items[position[0]] as MarketHoursType
            m_editorModifiedListener.setMarketHours(MarketHoursType.toMarketHours(marketHoursType))
        }
        private val recyclerView = itemView.findViewById<RecyclerView>(ViewIds.options_list)

        private val itemHeight =
            ResourceStrings.getDimensionPixelSize(DimenRes.list_editor_height)

        init {
            itemView.findViewById<TextView>(ViewIds.editor_title).setText(StringIds.market_hours)

            recyclerView.apply {
                adapter = marketHoursAdapter
                addItemDecoration(EditorItemDecoration())
            }
        }

        override fun bindEditor(editorType: Oe2EditorType) {
            // Preselection runs with the listener detached, so binding does not call
            // setMarketHours. The current option is matched by marketHoursId.
            marketHoursAdapter.setSelectionListener(null)
            MarketHoursType.fromMarketHours(m_editorModifiedListener.marketHours())?.let { marketHoursType ->
                marketHoursAdapter.selectPositions(
                    marketHoursAdapter.items.indexOfFirst {
                        (it as MarketHoursType).marketHoursId == marketHoursType.marketHoursId
                    }
                )
            }
            marketHoursAdapter.setSelectionListener(selectionListener)

            // The list height is reset to the fixed editor height on every bind.
            recyclerView.layoutParams.height = itemHeight
        }
    }
}
