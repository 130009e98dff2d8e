/*
 * Renders the bottom-sheet header: P&L, unrealized P&L, average price, market value and order
 * counts. inflateView binds the optional views and hides them. updateOrdersCount and
 * updatePnlValues then show them according to TitleMode and fill in their text. Clicking the P&L
 * panel flips showAveragePrice, stores it, and re-renders from headerViewModel's current values.
 * Until inflateView runs the view fields are null, and the update methods leave them untouched.
 */
package atws.activity.contractdetails4

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment

import atws.activity.contractdetails.BottomSheetToHeaderViewModel.HeaderState
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.PnlValues
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.TitleMode
import atws.activity.orders.CompactOrderRowColumn.CompactOrderRowViewHolder
import atws.activity.orders.CompactOrderRowColumn.CompactOrderRowViewHolder.CompactOrderRowViewHolderParams
import atws.app.R
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.table.AdjustableTextView
import atws.shared.ui.table.ColumnDecorations
import atws.shared.util.BaseUIUtil

import app.resources2.ResourceStrings

import text.StringUtils

import utils.SpannableTextUtils

class BottomSheetPnlHeader(parentFragment: Fragment, listener: BottomSheetSectionHolder.SectionListener) :
    BottomSheetSectionHolder(parentFragment, listener) {
    var pnlPanel: View? = null
    var pnlText: TextView? = null
    var upnlText: TextView? = null
    var avgPriceView: AdjustableTextView? = null
    var ordersView: TextView? = null
    var orderIndicator: ImageView? = null
    var marketValueView: TextView? = null
    /**
     * Read once at construction and false when no storage instance exists; when true, the P&L
     * fields show the percent values raw instead of currency-formatted amounts.
     */
    var showAveragePrice = UserPersistentStorage.getInstance()?.isShowAveragePrice() ?: false

    override val title: String
        get() = ResourceStrings.getString(R.string.ORDERS)

    override fun updateOrdersCount(mode: TitleMode?, headerState: HeaderState?) {
        headerState?.let { hs ->
            val isPositionMode = mode == TitleMode.RELATED_POSITIONS || mode == TitleMode.ORDERS
            ordersView?.apply {
                visibility = if (isPositionMode && hs.orderCount > 0) View.VISIBLE else View.GONE
                bindOrderCounts(hs, this)
            }

            orderIndicator?.apply {
                if (isPositionMode || hs.filledCount + hs.openCount <= 0) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    // A checked icon appears when there are no open orders, otherwise a pending
                    // icon; e.g. filled 2, open 0 gives checked, and open 1 gives pending.
                    setImageResource(getOrderStatusIcon(hs.openCount < 1))
                    imageTintList = ColorStateList.valueOf(
                        BaseUIUtil.resolveColor(
                            context,
                            R.attr.primary_text
                        )
                    )
                }

            }
        }
    }


    override fun updatePnlValues(mode: TitleMode?, pnlValues: PnlValues?) {
        // Nothing is updated until pnlText exists, which is its context source.
        val ctx = pnlText?.context ?: return
        val isPositionMode = mode == TitleMode.POSITION || mode == TitleMode.PARTITIONED_POSITION

        // Visibility is applied before the null check, so a null pnlValues still shows or hides
        // the panels but keeps their previous text.
        pnlPanel?.visibility = if (isPositionMode) View.VISIBLE else View.GONE
        avgPriceView?.visibility = if (isPositionMode) View.VISIBLE else View.GONE
        marketValueView?.visibility = if (isPositionMode) View.VISIBLE else View.GONE

        if (pnlValues == null) return

        pnlText?.text = buildValueText(pnlValues, ctx, true)
        upnlText?.text = buildValueText(pnlValues, ctx, false)
        avgPriceView?.apply {
            // Decimal places come from the average price and its price rule, so the text lines up
            // with the row's precision.
            pips(ColumnDecorations.decimalPlaces(pnlValues.avgPrice, pnlValues.priceRule))
            text = ResourceStrings.getString(R.string.AVG_PRICE) + ": " + StringUtils.toDisplayString(pnlValues.avgPrice)
        }
        val mktValue = SpannableTextUtils.formatMarketValue(pnlValues.currency, pnlValues.marketValue)
        // An empty formatted market value gives empty text instead of "()".
        marketValueView?.text = if (StringUtils.isEmpty(mktValue)) "" else "($mktValue)"
    }


    override val orderRowLayoutId: Int
        get() = R.layout.contract_details_4_order_row

    override val headerLayoutId: Int
        get() = R.layout.contract_details_4_bottom_sheet_header

    /**
     * Picks percent or amount and realized or unrealized, then colors it. Realized gets a
     * background color, and unrealized gets a foreground color plus an order background. A null
     * chosen value returns empty text.
     */
    private fun buildValueText(pnlValues: PnlValues, ctx: Context, isRealized: Boolean): CharSequence {
        val v = if (showAveragePrice) {
            if (isRealized) pnlValues.pnlPercent else pnlValues.unrealizedPnlPercent
        } else if (isRealized) {
            pnlValues.pnl
        } else pnlValues.unrealizedPnl
        val ccy = pnlValues.currency
        var result: CharSequence = ""
        v?.run {
            // The percent value is shown as is; the amount is formatted with the currency.
            val sr = if (showAveragePrice) this else SpannableTextUtils.formatPnlValue(ccy, v, true)
            val span = if (isRealized) {
                createBackgroundSpan(sr, v, pnlValues.colorMode, ctx)
            } else {
                createForegroundSpan(sr, v, pnlValues.colorMode, ctx)
            }
            // Italic or normal style covers the whole span, on top of the color spans.
            span.setSpan(
                StyleSpan(if (pnlValues.italic) Typeface.ITALIC else Typeface.NORMAL),
                0,
                span.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            result = span
        }
        return result
    }

    /**
     * Builds "[1] n FILLED [2] m OPEN" with only the parts whose count is positive, then replaces
     * each three-character marker with an icon; e.g. filled 3, open 0 gives a checked icon
     * followed by "3 FILLED". Both counts zero gives empty text.
     */
    private fun bindOrderCounts(hs: HeaderState, view: TextView) {
        val open = hs.openCount
        val filled = hs.filledCount
        var txt = ""
        if (filled > 0) {
            if (open > 0) {
                txt = "[1] $filled ${ResourceStrings.getString(R.string.FILLED_)} [2] $open ${ResourceStrings.getString(R.string.OPEN)}"
            } else {
                txt = "[1] $filled ${ResourceStrings.getString(R.string.FILLED_)}"
            }
        } else {
            if (open > 0) {
                txt = "[2] $open ${ResourceStrings.getString(R.string.OPEN)}"
            }
        }
        val firstMarker = txt.indexOf("[1]") // Filled
        val secondMarker = txt.indexOf("[2]") // Open

        // Markers are exactly three characters, so each ImageSpan covers just its marker.
        if (firstMarker > -1 || secondMarker > -1) {
            val span = SpannableString(txt)
            if (firstMarker > -1) {
                span.setSpan(
                    createIconSpan(
                        view.context,
                        view,
                        getOrderStatusIcon(true),
                        R.attr.primary_text
                    ),
                    firstMarker,
                    firstMarker + 3,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            if (secondMarker > -1) {
                span.setSpan(
                    createIconSpan(
                        view.context,
                        view,
                        getOrderStatusIcon(false),
                        R.attr.primary_text
                    ),
                    secondMarker,
                    secondMarker + 3,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            view.text = span
        } else {
            view.text = txt
        }
    }

    private fun createBackgroundSpan(text: CharSequence, v: String, color: Int, context: Context): SpannableString {
        val backgroundSpan: BackgroundColorSpan =
            BackgroundColorSpan(BottomSheetSectionHolder.resolveValueColor(color, v, context, true))
        val spannableString = SpannableString(text)
        spannableString.setSpan(backgroundSpan, 0, spannableString.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        return spannableString
    }

    private fun createForegroundSpan(text: CharSequence, v: String, color: Int, context: Context): SpannableString {
        val foregroundSpan: ForegroundColorSpan =
            ForegroundColorSpan(BottomSheetSectionHolder.resolveValueColor(color, v, context, true))
        val spannableString = SpannableString(text)
        spannableString.setSpan(foregroundSpan, 0, spannableString.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        // A second, background span comes from BaseUIUtil.getColorForOrder, given the color mode
        // and the transparent_black color.
        spannableString.setSpan(
            BackgroundColorSpan(
                BaseUIUtil.getColorForOrder(
                    color, ResourceStrings.getColor(
                        R.color.transparent_black
                    ), true, context
                )
            ), 0, spannableString.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        return spannableString
    }

    private fun getOrderStatusIcon(filled: Boolean): Int {
        return if (filled) R.drawable.ic_checked_cropped else R.drawable.ic_orders_pending_cropped
    }

    private fun createIconSpan(context: Context, target: TextView, @DrawableRes iconId: Int, @AttrRes colorId: Int) : ImageSpan {
        val drawable = AppCompatResources.getDrawable(context, iconId)
        // The !! throws if the drawable cannot be loaded; the tint is resolved from the theme
        // attribute.
        DrawableCompat.setTint(drawable!!, BaseUIUtil.resolveColor(context, colorId))
        // The icon is a square as wide as the text size in pixels, so it matches the glyph height
        // on the baseline.
        val sidePx = target.textSize.toInt()
        drawable.setBounds(0, 0, sidePx, sidePx)
        return ImageSpan(drawable, ImageSpan.ALIGN_BASELINE)
    }

    override fun createViewHolder(view: View): CompactOrderRowViewHolder {
        return CompactOrderRowViewHolder(view, CompactOrderRowViewHolderParams())
    }

    override fun inflateView(parent: ViewGroup): View {
        val v = super.inflateView(parent)
        pnlPanel = v.findViewById(R.id.pnl_panel)
        pnlText = v.findViewById(R.id.pnl)
        upnlText = v.findViewById(R.id.upnl)
        avgPriceView = v.findViewById(R.id.avg_price)
        ordersView = v.findViewById(R.id.orders)
        orderIndicator = v.findViewById(R.id.order_indicator)
        marketValueView = v.findViewById(R.id.mkt_value)
        // Every optional part starts hidden, and only the update methods reveal them.
        pnlPanel?.visibility = View.GONE
        avgPriceView?.visibility = View.GONE
        ordersView?.visibility = View.GONE
        orderIndicator?.visibility = View.GONE
        marketValueView?.visibility = View.GONE
        // The toggle runs only when a storage instance exists; it then re-renders with the view
        // model's latest mode and values, which may be null.
        pnlPanel?.setOnClickListener {
            // toggles the value display mode and stores it
            UserPersistentStorage.getInstance()?.let { storage ->
                showAveragePrice = !showAveragePrice
                storage.setShowAveragePrice(showAveragePrice)
                updatePnlValues(
                    headerViewModel.titleMode.value as TitleMode?,
                    headerViewModel.pnlValues.value as PnlValues?
                )
            }
        }
        return v
    }
}
