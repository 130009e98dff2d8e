/*
 * Renders the order-conditions editing screen as a RecyclerView list of typed rows and passes the
 * user's edits to an OrderConditionsListener. Each IConditionItem reports a type id.
 * getItemViewType and onCreateViewHolder turn that id into one of the inner view holders, and
 * onBindItemPayloads casts the item back to its matching class and binds it. Condition cells
 * implement ConditionCellBinder: a MARKET_DATA payload refreshes only quote-driven text, while any
 * other bind redraws inputs, selectors and click listeners. Shared helpers at the end set up
 * delete buttons, selectors, input cells, logos and record labels, and send their clicks to the
 * listener keyed by the item's conditionItemRefId.
 */
package atws.activity.orders.orderconditions

import android.content.Context
import android.graphics.Typeface
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextClock
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.contracts.ConidExchange
import app.contracts.SecType
import app.resources2.ResourceStrings
import atws.app.R
import atws.shared.logos.CompanyLogoLoader
import atws.shared.util.BaseUIUtil
import control.ConnectionController
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import utils.OrderConditionsInputCell
import utils.OrderConditionsSelector
import utils.SpannableTextUtils

/**
 * Content reaches the holders through ListAdapter's diffing against
 * ConditionItemDiffCallback.instance, which can hand change payloads such as MARKET_DATA to
 * onBindViewHolder. Apart from the list that ListAdapter holds, the adapter keeps only the
 * listener, the inflater and the date/time formatters.
 */
internal class OrderConditionsAdapter(
    context: Context,
    private val listener: OrderConditionsListener
) : ListAdapter<IConditionItem, OrderConditionsAdapter.BaseConditionViewHolder>(
    ConditionItemDiffCallback.instance
) {
    /**
     * Built once from the constructor context and used by every BaseConditionViewHolder. Rows
     * inflate with attachToRoot false because RecyclerView adds the item view itself.
     */
    private val inflater = LayoutInflater.from(context)

    /**
     * RecyclerView binds through the payload overload below, which is overridden here and does not
     * delegate back. So this overload only reaches the empty onBindItem when it is called
     * directly.
     */
    override fun onBindViewHolder(holder: BaseConditionViewHolder, position: Int) {
        onBindItem(holder, position)
    }

    override fun onBindViewHolder(
        holder: BaseConditionViewHolder, position: Int, payloads: MutableList<Any>
    ) {
        onBindItemPayloads(holder, position, payloads)
    }

    open fun onBindItem(holder: BaseConditionViewHolder, position: Int) {

    }

    /**
     * Casts currentList[position] to the class that matches the holder. The cast holds because
     * onCreateViewHolder picked the holder from the same item's itemType id. Holders with no
     * branch here, the modification disclaimer and GFIS ad rows, show only their inflated layout.
     */
    open fun onBindItemPayloads(
        holder: BaseConditionViewHolder, position: Int, payloads: MutableList<Any>
    ) {
        val item = currentList[position]

        when (holder) {
            is HeaderViewHolder -> holder.bind(item as ConditionHeaderItem)
            is AllowExtHoursViewHolder -> holder.bind(item as AllowExtHoursItem)
            is InfoBannerViewHolder -> holder.bind(item as InfoBannerItem)
            is AvailableConditionViewHolder -> holder.bind(item as AvailableConditionItem)
            is GroupVerticalEdgeViewHolder -> holder.bind(item as GroupVerticalEdgeItem)
            is AndOrViewHolder -> holder.bind(item as AndOrItem)
            is PlaceholderViewHolder -> holder.bind(item as PlaceholderItem)
            is ConditionCellBinder -> {
                // Only the last payload decides the mode. [MARKET_DATA] or [other, MARKET_DATA]
                // refresh quote text only. An empty list, which is a full rebind, or any other
                // last payload rebinds the whole editable state.
                val isMdRefresh = payloads.lastOrNull() == ConditionCellChangePayloadType.MARKET_DATA
                if (isMdRefresh) {
                    holder.bindMarketData(item as ConditionCellItem)
                } else {
                    holder.bindEditable(item as ConditionCellItem)
                }
            }
        }
    }

    /**
     * Turns the id returned by getItemViewType back into a holder class. An id not listed falls
     * through to a HeaderViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseConditionViewHolder {
        return when (viewType) {
            IConditionItem.ConditionItemType.HEADER.id -> HeaderViewHolder(parent)
            IConditionItem.ConditionItemType.GFIS_AD.id -> GfisAdViewHolder(parent)
            IConditionItem.ConditionItemType.MODIFICATION_DISCLAIMER.id -> ModificationDisclaimerViewHolder(parent)
            IConditionItem.ConditionItemType.ALLOW_EXT_HOURS.id -> AllowExtHoursViewHolder(parent)
            IConditionItem.ConditionItemType.INFO_BANNER.id -> InfoBannerViewHolder(parent)
            IConditionItem.ConditionItemType.AVAILABLE_CONDITION_ITEM.id -> AvailableConditionViewHolder(parent)
            IConditionItem.ConditionItemType.GROUP_VERTICAL_EDGE.id -> GroupVerticalEdgeViewHolder(parent)
            IConditionItem.ConditionItemType.AND_OR.id -> AndOrViewHolder(parent)
            IConditionItem.ConditionItemType.CONDITION_CELL_PRICE.id -> PriceCellViewHolder(parent)
            IConditionItem.ConditionItemType.CONDITION_CELL_TOOL_WITH_LABEL.id -> ToolWithLabelViewHolder(
                parent
            )
            IConditionItem.ConditionItemType.CONDITION_CELL_INSTRUMENT_TRADED.id -> InstrumentTradedViewHolder(
                parent
            )
            IConditionItem.ConditionItemType.CONDITION_CELL_USER_METRICS.id -> UserMetricsViewHolder(
                parent
            )
            IConditionItem.ConditionItemType.CONDITION_CELL_DATE_TIME.id -> DateTimeCellViewHolder(
                parent
            )
            IConditionItem.ConditionItemType.PLACEHOLDER.id -> PlaceholderViewHolder(parent)
            else -> HeaderViewHolder(parent)
        }
    }

    /**
     * The view type is the item's ConditionItemType id, so rows of the same type share one pool of
     * recycled holders.
     */
    override fun getItemViewType(position: Int): Int {
        return currentList[position].itemType.id
    }

    //region ViewHolder Classes
    abstract inner class BaseConditionViewHolder(parent: ViewGroup, layoutRes: Int) :
        RecyclerView.ViewHolder(inflater.inflate(layoutRes, parent, false)) {
        /**
         * The root click only reports onUserInteraction. Subclasses that call
         * itemView.setOnClickListener, such as AllowExtHoursViewHolder, replace this handler.
         */
        init {
            itemView.setOnClickListener(::onRootClicked)
        }

        private fun onRootClicked(view: View) {
            listener.onUserInteraction()
        }
    }

    /**
     * Built once per adapter from the default locale. It joins the "MMM dd" date pattern, the
     * locale's short time pattern and a "zz" zone suffix. For example, a short time pattern of
     * "h:mm a" gives "MMM dd h:mm a zz".
     */
    private val dateTimePattern = run {
        val datePattern = SimpleDateFormat("MMM dd", Locale.getDefault()).toPattern()
        // The cast expects the locale's short time DateFormat to be a SimpleDateFormat, so that
        // its pattern string can be read.
        val timePattern = (DateFormat.getTimeInstance(DateFormat.SHORT) as SimpleDateFormat).toPattern()
        "$datePattern $timePattern zz"
    }

    /**
     * Localized SHORT java.time formatters for the condition's date() and time() values. A null
     * value formats to null, which leaves the field blank.
     */
    private val dateFormatter =
        DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)
    private val timeFormatter =
        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)

    /**
     * Date/time condition row. A live TextClock shows the condition's time zone, and tapping the
     * date or time field reports onEditDate or onEditTime with the item's ref id.
     */
    inner class DateTimeCellViewHolder(parent: ViewGroup) :
        BaseConditionViewHolder(parent, R.layout.order_conditions_cell_item_date_time),
        ConditionCellBinder {
        private val label: TextView = itemView.findViewById(R.id.tvLabel)
        private val clock: TextClock = itemView.findViewById(R.id.textClock)
        private val deleteButton: ImageView = itemView.findViewById(R.id.ivDelete)
        private val selector: OrderConditionsSelector = itemView.findViewById(R.id.orderConditionsSelector)
        private val dateText = itemView.findViewById<TextView>(R.id.tvExchangeDate)
        private val timeText = itemView.findViewById<TextView>(R.id.tvExchangeTime)

        // The row layout is shared with other cell types. This init hides the secondary label,
        // logo and company-name views and sets the clock icon once per holder; these views are not
        // touched again on rebind.
        init {
            label.setTypeface(Typeface.create(label.typeface, Typeface.BOLD))
            itemView.findViewById<View>(R.id.tvLabelSecondary).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.ic_clock_cropped)
            itemView.findViewById<View>(R.id.ivLogo).visibility = View.GONE
            itemView.findViewById<View>(R.id.tvExtPosHolder).visibility = View.GONE
            // Both the 12-hour and 24-hour formats get the same pattern, so the clock looks the
            // same whatever the device's 24-hour setting.
            clock.format24Hour = dateTimePattern
            clock.format12Hour = dateTimePattern
        }

        private fun onDateClicked(item: ConditionCellItem, view: View) {
            listener.onUserInteraction()
            listener.onEditDate(item.conditionItemRefId)
        }

        private fun onTimeClicked(item: ConditionCellItem, view: View) {
            listener.onUserInteraction()
            listener.onEditTime(item.conditionItemRefId)
        }

        // A market-data refresh changes nothing here, because the TextClock updates itself.
        override fun bindMarketData(item: ConditionCellItem) {

        }

        override fun bindEditable(item: ConditionCellItem) {
            label.text = item.conditionType.conditionCellItemHeader()
            // The clock time zone comes from the condition parameters, not from the device, so it
            // follows the zone the condition is evaluated in.
            clock.timeZone = item.uiOrderConditionParam.timeZone()
            setupDeleteButton(deleteButton, item)
            setupSelector(selector, item)

            val dateString = item.uiOrderConditionParam.date()?.format(dateFormatter)
            val timeString = item.uiOrderConditionParam.time()?.format(timeFormatter)

            dateText.text = dateString
            // A field gets the error background only when the item is in error and that particular
            // value is missing. For example, isError with a date set but time null marks only the
            // time field red.
            dateText.background = AppCompatResources.getDrawable(
                itemView.context,
                if (item.isError && item.uiOrderConditionParam.date() == null) R.drawable.order_conditions_input_cell_background_error
                else R.drawable.order_conditions_input_cell_ripple_background
            )
            // The click lambdas capture this bind's item, so they are set again on every bind to
            // follow the holder as it is recycled.
            dateText.setOnClickListener { onDateClicked(item, it) }

            timeText.text = timeString
            timeText.background = AppCompatResources.getDrawable(
                itemView.context,
                if (item.isError && item.uiOrderConditionParam.time() == null) R.drawable.order_conditions_input_cell_background_error
                else R.drawable.order_conditions_input_cell_ripple_background
            )
            timeText.setOnClickListener { onTimeClicked(item, it) }
        }
    }

    /**
     * User-metrics condition row: a bold header, a market-data line, a selector, a value input
     * cell and an optional hint under the input.
     */
    inner class UserMetricsViewHolder(parent: ViewGroup) :
        BaseConditionViewHolder(parent, R.layout.order_conditions_cell_item_user_metrics),
        ConditionCellBinder {
        private val label: TextView = itemView.findViewById(R.id.tvLabel)
        private val secondaryLabel: TextView = itemView.findViewById(R.id.tvLabelSecondary)
        private val deleteButton: ImageView = itemView.findViewById(R.id.ivDelete)
        private val selector: OrderConditionsSelector = itemView.findViewById(R.id.orderConditionsSelector)
        private val inputCell: OrderConditionsInputCell = itemView.findViewById(R.id.orderConditionsInputCell)
        private val hintText = itemView.findViewById<TextView>(R.id.tvUserMetricsInputCellHint)

        /**
         * Hides the clock, logo and company-name views of the shared layout and sets the chart
         * icon. These are fixed for the life of the holder.
         */
        init {
            label.setTypeface(Typeface.create(label.typeface, Typeface.BOLD))
            itemView.findViewById<View>(R.id.textClock).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.ic_chart_bars_cropped)
            itemView.findViewById<View>(R.id.ivLogo).visibility = View.GONE
            itemView.findViewById<View>(R.id.tvExtPosHolder).visibility = View.GONE
        }

        /**
         * Updates only the market-data line and the unit text. The input value, selector state and
         * listeners stay as the last full bind left them.
         */
        override fun bindMarketData(item: ConditionCellItem) {
            secondaryLabel.text = item.conditionType.getMarketDataSpannable(item, itemView.context)
            inputCell.setUnitText(resolveUnitString(item))
        }

        override fun bindEditable(item: ConditionCellItem) {
            label.text = item.conditionType.conditionCellItemHeader()
            secondaryLabel.text = item.conditionType.getMarketDataSpannable(item, itemView.context)
            setupDeleteButton(deleteButton, item)
            setupSelector(selector, item)
            setupInputCell(inputCell, item)
            // The hint shows only when the condition type supplies hint text; null hides the view.
            hintText.visibility =
                if (item.conditionType.userMetricsHintText() != null) View.VISIBLE else View.GONE
            hintText.text = item.conditionType.userMetricsHintText()
        }
    }

    /**
     * Instrument-traded condition row: the instrument label and logo, plus the exchange and
     * security-type values, each shown as "any" when unset.
     */
    inner class InstrumentTradedViewHolder(parent: ViewGroup) :
        BaseConditionViewHolder(
            parent, R.layout.order_conditions_cell_item_instrument_traded
        ), ConditionCellBinder {
        private val label: TextView = itemView.findViewById(R.id.tvLabel)
        private val secondaryLabel: TextView = itemView.findViewById(R.id.tvLabelSecondary)
        private val deleteButton: ImageView = itemView.findViewById(R.id.ivDelete)
        private val exchangeValue = itemView.findViewById<TextView>(R.id.tvExchangeValue)
        private val instrumentTypeValue = itemView.findViewById<TextView>(R.id.tvInstrumentTypeValue)
        private val logo = itemView.findViewById<ImageView>(R.id.ivLogo)

        /**
         * No icon or clock is used here; the company logo takes the icon's place.
         */
        init {
            itemView.findViewById<View>(R.id.textClock).visibility = View.GONE
            itemView.findViewById<View>(R.id.ivIcon).visibility = View.GONE
            itemView.findViewById<View>(R.id.ivIconRoundedBackground).visibility = View.GONE
            label.setTypeface(null, Typeface.BOLD)
            itemView.findViewById<View>(R.id.tvExtPosHolder).visibility = View.GONE
        }

        /**
         * Refreshes only when a conid is set. The logo load skips the placeholder, so if the
         * loader returns no bitmap, the image already shown stays.
         */
        override fun bindMarketData(item: ConditionCellItem) {
            val conid = item.uiOrderConditionParam.conidExchange()
            if (conid != null) {
                bindInstrumentLabel(item)

                loadCompanyLogo(logo, item, true)
            }
        }

        override fun bindEditable(item: ConditionCellItem) {
            val stockExchangeCode = item.uiOrderConditionParam.exchange()

            label.text = item.conditionType.conditionCellItemHeader()
            bindInstrumentLabel(item)
            loadCompanyLogo(logo, item, false)
            setupDeleteButton(deleteButton, item)
            // A null exchange or the literal "ANY" shows the localized ANY_V2 text; any other code
            // is shown as stored.
            exchangeValue.text =
                if (stockExchangeCode == "ANY" || stockExchangeCode == null) ResourceStrings.getString(
                    R.string.ANY_V2
                ) else stockExchangeCode
            val securityType = item.uiOrderConditionParam.secType()
            // The security type follows the same "ANY"/null rule. Any other code is resolved to a
            // display name through SecType.fromCode.
            instrumentTypeValue.text =
                if (securityType == "ANY" || securityType == null) ResourceStrings.getString(
                    R.string.ANY_V2
                ) else SecType.fromCode(securityType).resolveName()
        }

        /**
         * Builds "<tradingClass> <symbol>", where symbol is " - <description>" of the record
         * created for the conid. It is empty when there is no conid or the description is null.
         */
        private fun bindInstrumentLabel(item: ConditionCellItem) {
            val conid = item.uiOrderConditionParam.conidExchange()
            val tradingClass = item.uiOrderConditionParam.tradingClass().orEmpty()
            val symbol =
                if (conid != null) ConnectionController.getInstance().createRecordForConid(conid).description()
                    ?.let { " - $it" } ?: "" else ""

            // With tradingClass "ABC" and description "Example Corp", the text is "ABC  - Example
            // Corp", with two spaces. With no description it is "ABC ", ending in a space.
            val spannable = SpannableString("$tradingClass $symbol")
            // Both spans cover only the trading-class prefix. An empty tradingClass gives
            // zero-length spans that style nothing.
            spannable.setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                tradingClass.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Scales the prefix by the ratio of the large to the medium text dimension. If those
            // were 20 and 16, the trading class would draw at 1.25 times the label's size.
            spannable.setSpan(
                RelativeSizeSpan(
                    ResourceStrings.getDimension(R.dimen.order_conditions_large_text_size) / ResourceStrings.getDimension(
                        R.dimen.order_conditions_medium_text_size
                    )
                ),
                0,
                tradingClass.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            secondaryLabel.text = spannable
        }
    }

    /**
     * Condition row with a record label, market-data line, optional GTE/LTE selector, a labelled
     * input cell, logo and company name.
     */
    inner class ToolWithLabelViewHolder(parent: ViewGroup) :
        BaseConditionViewHolder(
            parent, R.layout.order_conditions_cell_item_tool_with_label
        ), ConditionCellBinder {
        private val label: TextView = itemView.findViewById(R.id.tvLabel)
        private val secondaryLabel: TextView = itemView.findViewById(R.id.tvLabelSecondary)
        private val deleteButton: ImageView = itemView.findViewById(R.id.ivDelete)
        private val inputLabel: TextView = itemView.findViewById(R.id.tvInputCellLabel)
        private val selector: OrderConditionsSelector = itemView.findViewById(R.id.orderConditionsSelector)
        private val inputCell: OrderConditionsInputCell = itemView.findViewById(R.id.orderConditionsInputCell)
        private val logo = itemView.findViewById<ImageView>(R.id.ivLogo)
        private val extPosHolder = itemView.findViewById<TextView>(R.id.tvExtPosHolder)

        init {
            itemView.findViewById<View>(R.id.textClock).visibility = View.GONE
            itemView.findViewById<View>(R.id.ivIcon).visibility = View.GONE
            itemView.findViewById<View>(R.id.ivIconRoundedBackground).visibility = View.GONE
        }

        /**
         * A market-data refresh redraws the record label, quote line, logo and company name, but
         * leaves the input, selector and delete button alone.
         */
        override fun bindMarketData(item: ConditionCellItem) {
            setRecordText(label, item, itemView.context)
            secondaryLabel.text = item.conditionType.getMarketDataSpannable(item, itemView.context)
            loadCompanyLogo(logo, item, true)
            setCompanyName(extPosHolder, item)
        }

        override fun bindEditable(item: ConditionCellItem) {
            setRecordText(label, item, itemView.context)
            secondaryLabel.text = item.conditionType.getMarketDataSpannable(item, itemView.context)
            loadCompanyLogo(logo, item, false)
            setupDeleteButton(deleteButton, item)
            setupSelector(selector, item)
            setupInputCell(inputCell, item)
            // Set after setupSelector, because setupSelector configures the selector but never its
            // visibility. Condition types without a GTE/LTE selector hide it here.
            selector.visibility =
                if (item.conditionType.hasGteLteSelector()) View.VISIBLE else View.GONE
            inputLabel.text = item.conditionType.conditionCellItemInputLabel()
            setCompanyName(extPosHolder, item)
        }


    }

    /**
     * Price condition row. It adds a trigger-method picker to the record label, quote line,
     * selector and input cell.
     */
    inner class PriceCellViewHolder(parent: ViewGroup) :
        BaseConditionViewHolder(parent, R.layout.order_conditions_cell_item_price),
        ConditionCellBinder {
        private val priceMethodText: TextView = itemView.findViewById(R.id.tvPriceMethodSelector)
        private val priceMethodIcon: ImageView = itemView.findViewById(R.id.ivPriceMethodSelector)
        private val label: TextView = itemView.findViewById(R.id.tvLabel)
        private val labelSecondary: TextView = itemView.findViewById(R.id.tvLabelSecondary)
        private val deleteButton: ImageView = itemView.findViewById(R.id.ivDelete)
        private val selector: OrderConditionsSelector = itemView.findViewById(R.id.orderConditionsSelector)
        private val inputCell: OrderConditionsInputCell = itemView.findViewById(R.id.orderConditionsInputCell)
        private val logo = itemView.findViewById<ImageView>(R.id.ivLogo)
        private val extPosHolder = itemView.findViewById<TextView>(R.id.tvExtPosHolder)

        init {
            itemView.findViewById<View>(R.id.textClock).visibility = View.GONE
            itemView.findViewById<View>(R.id.ivIconRoundedBackground).visibility = View.GONE
            itemView.findViewById<View>(R.id.ivIcon).visibility = View.GONE
        }

        /**
         * Reports only onPriceMethodClicked, with no onUserInteraction call first.
         */
        private fun onPriceMethodClicked(item: ConditionCellItem, view: View) {
            listener.onPriceMethodClicked(item.conditionItemRefId)
        }

        /**
         * Besides the quote text, a refresh also updates the input cell's unit text, since the
         * unit can come from market data or the record's currency (see resolveUnitString).
         */
        override fun bindMarketData(item: ConditionCellItem) {
            setRecordText(label, item, itemView.context)
            labelSecondary.text = item.conditionType.getMarketDataSpannable(item, itemView.context)
            inputCell.setUnitText(resolveUnitString(item))
            loadCompanyLogo(logo, item, true)
            setCompanyName(extPosHolder, item)
        }

        override fun bindEditable(item: ConditionCellItem) {
            setRecordText(label, item, itemView.context)
            labelSecondary.text = item.conditionType.getMarketDataSpannable(item, itemView.context)
            loadCompanyLogo(logo, item, false)
            setupDeleteButton(deleteButton, item)
            setupSelector(selector, item)
            setupInputCell(inputCell, item)

            // An empty label when no trigger method is set. Otherwise the stored value goes
            // through PriceTriggerMethod.fromValue to get its display name.
            priceMethodText.text = if (item.uiOrderConditionParam.triggerMethod() != null)
                PriceTriggerMethod.fromValue(item.uiOrderConditionParam.triggerMethod()).getDisplayName() else ""
            priceMethodText.setOnClickListener { onPriceMethodClicked(item, it) }
            // In modify mode the picker is dimmed to 0.5 and made unclickable. isClickable must be
            // set after setOnClickListener, because setting a click listener makes a view
            // clickable again.
            priceMethodText.alpha = if (item.isModifyMode) 0.5f else 1f
            priceMethodText.isClickable = !item.isModifyMode
            priceMethodIcon.alpha = if (item.isModifyMode) 0.5f else 1f

            setCompanyName(extPosHolder, item)
        }
    }

    /**
     * Placeholder row whose delete button reports onItemEnabledChanged with the item's ref id.
     */
    inner class PlaceholderViewHolder(parent: ViewGroup) :
        BaseConditionViewHolder(parent, R.layout.order_conditions_cell_item_placeholder) {
        private val deleteButton: ImageView

        init {
            deleteButton = itemView.findViewById(R.id.ivDelete)
        }

        /**
         * Sends the same onItemEnabledChanged(refId, true) call as a condition cell's delete
         * button, without an onUserInteraction call.
         */
        private fun onDeleteClicked(item: PlaceholderItem, view: View) {
            listener.onItemEnabledChanged(item.conditionItemRefId, true)
        }

        fun bind(item: PlaceholderItem) {
            deleteButton.setOnClickListener { onDeleteClicked(item, it) }
        }
    }

    /**
     * AND/OR connector between conditions. Only the label for the current value is visible, and
     * tapping it reports the group choice.
     */
    inner class AndOrViewHolder(parent: ViewGroup) :
        BaseConditionViewHolder(parent, R.layout.order_conditions_and_or_item) {
        private val bottomLine = itemView.findViewById<View>(R.id.bottomLine)
        private val andText: TextView = itemView.findViewById(R.id.tvAnd)
        private val orText: TextView = itemView.findViewById(R.id.tvOr)
        private val background: View = itemView.findViewById(R.id.background2)

        /**
         * Chooses onSetAndGroup or onSetOrGroup from the item's current isAnd. onUserInteraction
         * is sent after the group call here, not before it as in the other handlers.
         */
        private fun onAndOrClicked(item: AndOrItem, view: View) {
            if (item.isAnd) {
                listener.onSetAndGroup(item.conditionItemRefId)
            } else {
                listener.onSetOrGroup(item.conditionItemRefId)
            }
            listener.onUserInteraction()
        }

        /**
         * Styling, dimming and enabling apply only to the visible label. The hidden one is left as
         * it was, since it takes no space.
         */
        fun bind(item: AndOrItem) {
            showSelected(item.isAnd)

            val buttonView = if (item.isAnd) andText else orText
            styleButton(buttonView, item)

            // The bottom line marks a clicked connector. The secondary background shows only for
            // AND rows.
            bottomLine.visibility = if (item.isClicked) View.VISIBLE else View.GONE
            background.visibility = if (item.isAnd) View.VISIBLE else View.GONE

            // Modify mode dims the label to half opacity and disables it, so the connector cannot
            // be changed.
            val enabled = !item.isModifyMode
            buttonView.alpha = if (enabled) 1f else .5f
            buttonView.isEnabled = enabled
        }

        /**
         * The chosen label gets wrap-content size. The other becomes INVISIBLE with zero height,
         * so it takes up no height. The new LinearLayout.LayoutParams require the labels' parent
         * to be a LinearLayout.
         */
        private fun setSelectedVisibility(view: TextView, visible: Boolean) {
            if (visible) {
                view.visibility = View.VISIBLE
                view.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            } else {
                view.visibility = View.INVISIBLE
                view.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0
                )
            }
        }

        private fun showSelected(selected: Boolean) {
            if (selected) {
                setSelectedVisibility(andText, true)
                setSelectedVisibility(orText, false)
            } else {
                setSelectedVisibility(orText, true)
                setSelectedVisibility(andText, false)
            }
        }

        /**
         * A clicked connector gets a filled background tinted with colorAccent, inverse text color
         * and no clickability. Otherwise it gets a ripple background, no tint and primary text
         * color. isClickable comes after setOnClickListener, which would otherwise make it
         * clickable again.
         */
        private fun styleButton(buttonView: TextView, item: AndOrItem) {
            buttonView.background = AppCompatResources.getDrawable(
                itemView.context,
                if (item.isClicked) R.drawable.order_conditions_and_or_background else R.drawable.order_conditions_and_or_ripple_background
            )
            buttonView.backgroundTintList =
                if (item.isClicked) BaseUIUtil.resolveColorStateList(itemView.context, R.attr.colorAccent) else null
            buttonView.setOnClickListener { onAndOrClicked(item, it) }
            buttonView.isClickable = !item.isClicked
            buttonView.setTextColor(
                BaseUIUtil.resolveColor(
                    itemView.context,
                    if (item.isClicked) R.attr.fg_inverse else R.attr.fg_primary
                )
            )
        }
    }

    /**
     * Row offering a condition type that can be added. Tapping it calls onAddCondition with no
     * cell params.
     */
    inner class AvailableConditionViewHolder(parent: ViewGroup) :
        BaseConditionViewHolder(parent, R.layout.order_conditions_available_condition_item) {
        private val icon: ImageView = itemView.findViewById(R.id.ivAction)
        private val label = itemView.findViewById<TextView>(R.id.tvLabel)
        private val container = itemView.findViewById<View>(R.id.availableItemContainer)
        private val background: View = itemView.findViewById(R.id.background2)

        private fun onItemClicked(item: AvailableConditionItem, view: View) {
            listener.onUserInteraction()
            listener.onAddCondition(item, null)
        }

        /**
         * Title and icon both come from the item's orderConditionType.
         */
        fun bind(item: AvailableConditionItem) {
            label.setText(item.orderConditionType.availableConditionRowTitle())
            icon.setImageResource(item.orderConditionType.iconResId)

            container.setOnClickListener {
                onItemClicked(item, it)
            }
            container.background = AppCompatResources.getDrawable(
                itemView.context, getBgDrawableRes(item)
            )

            // Inside a group (groupId not null), the group background shows and a width of 0 lets
            // ConstraintLayout size the container by its constraints. Outside a group, the
            // container fills the parent. The width is changed on the existing layout params
            // object.
            background.visibility = if (item.groupId != null) View.VISIBLE else View.GONE

            (container.layoutParams as ConstraintLayout.LayoutParams).width =
                if (item.groupId == null) ViewGroup.LayoutParams.MATCH_PARENT else 0
        }

        /**
         * Picks rounded corners from the row's place in its block. A lone row (first and last) is
         * fully rounded, the first row is rounded at the top, the last at the bottom, and any
         * other row uses the middle shape.
         */
        private fun getBgDrawableRes(item: AvailableConditionItem): Int {
            return if (item.isFirst && item.isLast) R.drawable.available_order_conditions_item_background
            else if (item.isFirst) R.drawable.available_order_conditions_top_item_background
            else if (item.isLast) R.drawable.available_order_conditions_bottom_item_background else R.drawable.available_order_conditions_middle_item_background
        }
    }

    /**
     * Row with the allow-extended-hours switch. The whole row acts as the switch's touch target
     * when it is enabled.
     */
    inner class AllowExtHoursViewHolder(parent: ViewGroup) :
        BaseConditionViewHolder(parent, R.layout.order_conditions_allow_ext_hours_item) {
        private val extHoursSwitch: SwitchCompat
        private val extHoursText: TextView

        init {
            extHoursSwitch = itemView.findViewById(R.id.swExtHours)
            extHoursText = itemView.findViewById(R.id.tvExtHours)
        }

        /**
         * Flips the switch in the view, then calls onDataChanged, which carries no value. The next
         * bind sets the switch from item.isChecked again.
         */
        private fun onSwitchClicked(view: View) {
            listener.onUserInteraction()
            extHoursSwitch.isChecked = !extHoursSwitch.isChecked
            listener.onDataChanged()
        }

        private fun onDisabledClicked(view: View) {
            listener.onUserInteraction()
        }

        /**
         * An enabled row gets the theme's selectableItemBackground and a toggling click handler. A
         * disabled row gets no background and a click that only reports interaction. Both replace
         * the root listener from BaseConditionViewHolder.
         */
        fun bind(item: AllowExtHoursItem) {
            itemView.background = if (item.isEnabled) AppCompatResources.getDrawable(
                itemView.context, BaseUIUtil.resolveAttributeResId(
                    itemView.context,
                    R.attr.selectableItemBackground
                )
            ) else null
            itemView.setOnClickListener(
                if (item.isEnabled) {
                    View.OnClickListener { onSwitchClicked(it) }
                } else {
                    View.OnClickListener { onDisabledClicked(it) }
                }
            )
            extHoursSwitch.isEnabled = item.isEnabled
            extHoursText.isEnabled = item.isEnabled
            extHoursSwitch.isChecked = item.isChecked
        }
    }

    /**
     * Header row with the explanatory text and the submit-if / cancel-if selector for the whole
     * condition set.
     */
    inner class HeaderViewHolder(parent: ViewGroup) :
        BaseConditionViewHolder(parent, R.layout.order_conditions_header_item) {
        private val selector: OrderConditionsSelector
        private val description1: TextView = itemView.findViewById(R.id.tvDesc1)
        private val description2: TextView = itemView.findViewById(R.id.tvDesc2)

        init {
            selector = itemView.findViewById(R.id.submitIfCancelIfSelector)
        }

        private fun onSelectorChanged(params: OrderConditionsSelector.SelectorParams) {
            listener.onUserInteraction()
            listener.onHeaderSelectorChanged(params)
        }

        private fun onHeaderClicked(view: View) {
            listener.onUserInteraction()
        }

        /**
         * The first description switches to the post-submit modification disclaimer in modify
         * mode. The second is parsed as HTML in legacy mode, so its string resource can carry
         * markup.
         */
        fun bind(item: ConditionHeaderItem) {
            description1.text =
                ResourceStrings.getString(if (item.isModifyMode) R.string.CONDITIONAL_ORDERS_MODIFICATION_DISCLAIMER_POST_ORDER_SUBMIT else R.string.ORDER_CONDITIONS_HEADER_DESC_1)
            description2.text = Html.fromHtml(
                ResourceStrings.getString(if (item.isCancelIf) R.string.ORDER_CONDITIONS_HEADER_DESC_2_CANCEL else R.string.ORDER_CONDITIONS_HEADER_DESC_2_SUBMIT),
                Html.FROM_HTML_MODE_LEGACY
            )

            // Uses the same two-flag SelectorParams as setupSelector. The first flag is
            // !isCancelIf. The second is true only when the order is editable and not in modify
            // mode.
            selector.setParams(
                OrderConditionsSelector.SelectorParams(
                    !item.isCancelIf,
                    !item.isModifyMode && item.isEditable
                )
            )
            selector.setOnParamsChangedListener { onSelectorChanged(it) }
            selector.setOnClickListener { onHeaderClicked(it) }
        }
    }

    inner class InfoBannerViewHolder(parent: ViewGroup) :
        BaseConditionViewHolder(parent, R.layout.order_conditions_info_banner_view_holder) {
        private val infoText: TextView = itemView.findViewById(R.id.tvInfo)

        fun bind(item: InfoBannerItem) {
            infoText.setText(item.text)
        }
    }

    inner class ModificationDisclaimerViewHolder(parent: ViewGroup) :
        BaseConditionViewHolder(parent, R.layout.order_conditions_modification_disclaimer_item)

    inner class GfisAdViewHolder(parent: ViewGroup) :
        BaseConditionViewHolder(parent, R.layout.gfis_row_order_conditions)

    /**
     * The same edge layout serves as both the top and the bottom cap of a group. Bottom edges are
     * rotated 180 degrees.
     */
    inner class GroupVerticalEdgeViewHolder(parent: ViewGroup) :
        BaseConditionViewHolder(parent, R.layout.order_conditions_group_vertical_edge) {
        fun bind(item: GroupVerticalEdgeItem) {
            itemView.rotation = if (item.isTop) 0f else 180f
        }
    }

    /**
     * The two bind modes of condition cells. bindMarketData refreshes quote-driven views only, and
     * bindEditable rebinds everything, including listeners.
     */
    interface ConditionCellBinder {
        fun bindMarketData(item: ConditionCellItem)
        fun bindEditable(item: ConditionCellItem)
    }
    //endregion

    private fun setupDeleteButton(view: ImageView, item: ConditionCellItem) {
        // Hidden in modify mode. A tap goes through onCellClicked to onItemEnabledChanged(refId,
        // true).
        view.visibility = if (!item.isModifyMode) View.VISIBLE else View.GONE
        view.setOnClickListener { onCellClicked(item, it) }
    }

    /**
     * The company-name label comes from the extPosHolder of the record created for the condition's
     * conid/exchange string.
     */
    private fun setCompanyName(view: TextView, item: ConditionCellItem) {
        BaseUIUtil.setStatusLabel(
            view,
            ConnectionController.getInstance().createRecordForConid(item.uiOrderConditionParam.conidExchange()).extPosHolder()
        )
    }

    /**
     * Shows the company logo for the condition's conid. skipPlaceholder is true on market-data
     * refreshes, so the current image is not reset to the empty logo there.
     */
    private fun loadCompanyLogo(
        view: ImageView,
        item: ConditionCellItem,
        skipPlaceholder: Boolean,
    ) {
        val conidExchangeStr = item.uiOrderConditionParam.conidExchange()
        // With no conid/exchange string, the empty-company logo is shown and no load is started.
        if (conidExchangeStr == null) {
            view.setImageResource(R.drawable.logo_empty_company)
            return
        }
        val conidEx = ConidExchange(conidExchangeStr)

        if (skipPlaceholder) {
            // The request is tagged with item.id.hashCode(), so each row's load is tied to its
            // item. A null bitmap changes nothing on this path.
            CompanyLogoLoader.getInstance()
                .loadLogo(conidEx.conid(), LogoImageSize.defaultSize(), item.id.hashCode()) { bitmap ->
                    bitmap?.let { view.setImageBitmap(it) }
                }
        } else {
            // If the loader calls back with a bitmap before loadLogo returns, imageLoaded is
            // already true and the placeholder is skipped. Otherwise the empty logo shows until a
            // later callback replaces it.
            var imageLoaded = false
            CompanyLogoLoader.getInstance()
                .loadLogo(conidEx.conid(), LogoImageSize.defaultSize(), item.id.hashCode()) { bitmap ->
                    if (bitmap != null) {
                        imageLoaded = true
                        view.setImageBitmap(bitmap)
                    }
                }
            if (!imageLoaded) {
                view.setImageResource(R.drawable.logo_empty_company)
            }
        }
    }

    /**
     * Sets the bold record key followed by the record's formatted value, built from the record for
     * the condition's conid/exchange string.
     */
    private fun setRecordText(
        view: TextView, item: ConditionCellItem, c: Context
    ) {
        val record = ConnectionController.getInstance().createRecordForConid(item.uiOrderConditionParam.conidExchange())
        view.text =
            SpannableTextUtils.buildBoldLabel(SpannableTextUtils.buildRecordKey(record), BaseUIUtil.formatRecordValue(c, record))
    }

    /**
     * Sets the listener first, then pushes the full InputParams built from the item. Every bind
     * sets both again, so a recycled cell never keeps another item's value or callback.
     */
    private fun setupInputCell(cell: OrderConditionsInputCell, item: ConditionCellItem) {
        cell.setOnParamsChangedListener { onInputParamsChanged(item, it) }

        val inputValue = item.inputCellValueString.orEmpty()
        val conditionMethod = item.marketDataParam.conditionMethodInfo()?.method()

        // The error state needs the item to be in error and isInputCellFilled to be explicitly
        // false. A null value is empty text, and the unit text comes from resolveUnitString.
        cell.setParams(
            OrderConditionsInputCell.InputParams(
                value = inputValue,
                unitText = resolveUnitString(item),
                isError = item.isError && item.conditionType.isInputCellFilled(item.uiOrderConditionParam) == false,
                inputType = item.conditionType.inputCellInputType(item.uiOrderConditionParam),
                triggerMethod = conditionMethod,
                inputFilters = item.conditionType.getInputCellInputFilters(item.uiOrderConditionParam),
                placeHolderText = item.conditionType.inputCellPlaceHolderText(item.uiOrderConditionParam)
            )
        )
    }

    /**
     * Ties the selector to this item: the first flag is true when the stored operator is "<=", and
     * the selector is enabled only outside modify mode.
     */
    private fun setupSelector(selector: OrderConditionsSelector, item: ConditionCellItem) {
        // Clears the old listener before setParams. If setParams reports a change, it then cannot
        // reach the callback captured for the holder's previous item.
        selector.setOnParamsChangedListener(null)

        selector.setParams(
            OrderConditionsSelector.SelectorParams(
                item.uiOrderConditionParam.operator() == "<=",
                !item.isModifyMode
            )
        )
        selector.setOnParamsChangedListener { onSelectorParamsChanged(item, it) }
        selector.setOnClickListener { onSelectorClicked(it) }
    }

    /**
     * Runs for a condition cell's delete button and reports onItemEnabledChanged with
     * isNewCondition true.
     */
    private fun onCellClicked(item: ConditionCellItem, view: View) {
        listener.onUserInteraction()
        listener.onItemEnabledChanged(item.conditionItemRefId, true)
    }

    /**
     * Input edits go straight to onInputChanged, with no onUserInteraction call.
     */
    private fun onInputParamsChanged(
        item: ConditionCellItem, params: OrderConditionsInputCell.InputParams
    ) {
        listener.onInputChanged(item.conditionItemRefId, params)
    }

    private fun onSelectorParamsChanged(
        item: ConditionCellItem, params: OrderConditionsSelector.SelectorParams
    ) {
        listener.onUserInteraction()
        listener.onSelectorChanged(item.conditionItemRefId, params)
    }

    private fun onSelectorClicked(view: View) {
        listener.onUserInteraction()
    }

    /**
     * Picks the unit text by the condition type's source: its own fixed string, the market-data
     * unit, or the currency of the record for the conid/exchange string. A null value becomes
     * empty text in each case.
     */
    private fun resolveUnitString(item: ConditionCellItem) = when (item.conditionType.conditionUnitStringSource) {
        ConditionUnitStringSource.NORMAL -> item.conditionType.inputCellUnitString().orEmpty()
        ConditionUnitStringSource.MARKET_DATA -> item.marketDataParam.unitString().orEmpty()
        ConditionUnitStringSource.RECORD_CURRENCY -> ConnectionController.getInstance()
            .createRecordForConid(item.uiOrderConditionParam.conidExchange()).currency().orEmpty()
    }

    /**
     * Receives every edit from the list. Per-condition callbacks are keyed by conditionItemRefId.
     * onUserInteraction comes before most specific callbacks; it comes after
     * onSetAndGroup/onSetOrGroup and is not sent with onInputChanged, onPriceMethodClicked or the
     * placeholder's onItemEnabledChanged.
     */
    interface OrderConditionsListener {
        fun onEditDate(conditionItemRefId: String)
        fun onEditTime(conditionItemRefId: String)
        fun onInputChanged(conditionItemRefId: String, inputParams: OrderConditionsInputCell.InputParams)
        fun onSelectorChanged(conditionItemRefId: String, params: OrderConditionsSelector.SelectorParams)
        fun onHeaderSelectorChanged(params: OrderConditionsSelector.SelectorParams)
        fun onItemEnabledChanged(conditionItemRefId: String, isNewCondition: Boolean)
        fun onAddCondition(item: AvailableConditionItem, params: ConditionCellParams?)
        fun onDataChanged()
        fun onSetOrGroup(conditionItemRefId: String)
        fun onSetAndGroup(conditionItemRefId: String)
        fun onPriceMethodClicked(conditionItemRefId: String)
        fun onUserInteraction()
    }
}
