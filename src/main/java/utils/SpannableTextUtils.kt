package utils

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.tagging.FieldTags
import control.ConnectionController
import control.Record
import control.RecordListener

/**
 * Styled texts for orders, trades and amounts: side colours (buy blue, sell red), gain and loss
 * colours (green, red) and bold labels.
 */
object SpannableTextUtils {

    const val BUY_COLOR = 0xFF1E6FD9.toInt()
    const val SELL_COLOR = 0xFFD93025.toInt()
    const val GAIN_COLOR = 0xFF1E9E4A.toInt()
    const val LOSS_COLOR = 0xFFD93025.toInt()

    @JvmField
    val helper: SpannableTextUtils = this

    /**
     * The short symbol of a contract: a derivative (option, future, their options, warrant) is told
     * apart by its local symbol, when it has one; any other contract by its symbol.
     */
    @JvmStatic
    fun selectBySecType(secType: app.contracts.SecType?, symbol: String?, localSymbol: String?): String? =
        if (secType != null && secType.isDerivative() && !localSymbol.isNullOrEmpty()) localSymbol else symbol

    /** Whether a side (a Side, its code or colour char, "B"/"BUY"/"S"/"SELL") is a sell. */
    private fun isSell(side: Any?): Boolean {
        val code = side?.toString()?.trim()?.uppercase() ?: return false
        return code == "S" || code.startsWith("SELL") || code == "SSHORT" || code == "SLONG"
    }

    private fun isBuy(side: Any?): Boolean {
        val code = side?.toString()?.trim()?.uppercase() ?: return false
        return code == "B" || code.startsWith("BUY")
    }

    /** Blue for a buy, red for a sell, the default text colour otherwise. */
    @JvmStatic
    fun colorForSide(side: Any?, context: Context?): Int = when {
        isBuy(side) -> BUY_COLOR
        isSell(side) -> SELL_COLOR
        else -> Color.GRAY
    }

    @JvmStatic
    fun sideColor(side: Any?, context: Context?): Int = colorForSide(side, context)

    /** The text in its side's colour. */
    @JvmStatic
    fun highlightMatch(context: Context?, text: CharSequence?, side: Any?): CharSequence {
        val s = SpannableString(text ?: "")
        if (isBuy(side) || isSell(side)) {
            s.setSpan(ForegroundColorSpan(colorForSide(side, context)), 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return s
    }

    @JvmStatic
    fun highlight(context: Context?, text: CharSequence?, side: Any?): CharSequence = highlightMatch(context, text, side)

    /** The short label of the record's contract: its symbol, or "" without a record. */
    @JvmStatic
    fun buildRecordKey(record: control.Record?): CharSequence = record?.symbol() ?: ""

    /** "label: value" with the label in bold. */
    @JvmStatic
    fun buildBoldLabel(label: CharSequence?, value: CharSequence?): CharSequence {
        val sb = SpannableStringBuilder(label ?: "")
        sb.setSpan(StyleSpan(Typeface.BOLD), 0, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (!value.isNullOrEmpty()) {
            sb.append(": ").append(value)
        }
        return sb
    }

    /** The value followed by its currency: "12.50 USD"; without a currency the value alone. */
    @JvmStatic
    fun withCurrency(currency: String?, value: CharSequence?): CharSequence =
        if (currency.isNullOrEmpty()) value ?: "" else "${value ?: ""} $currency"

    @JvmStatic
    fun formatCurrency(currency: String?, amount: Any?): CharSequence {
        val text = when (amount) {
            null -> ""
            is Double -> if (amount.isNaN() || amount == Double.MAX_VALUE) "" else NumberUtils.format(amount, 2)
            is Number -> NumberUtils.format(amount.toDouble(), 2)
            else -> amount.toString()
        }
        return withCurrency(currency, text)
    }

    /** The amount with its currency; with colored, green when positive and red when negative. */
    @JvmStatic
    fun formatCurrencyAmount(currency: String?, amount: String?, colored: Boolean): CharSequence {
        val s = SpannableString(withCurrency(currency, amount))
        if (colored && !amount.isNullOrEmpty()) {
            val value = NumberUtils.parseNumber(amount)
            if (value != null && value != 0.0) {
                s.setSpan(ForegroundColorSpan(if (value > 0) GAIN_COLOR else LOSS_COLOR), 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return s
    }

    @JvmStatic
    fun formatAmount(currency: String?, amount: String?): CharSequence = formatCurrencyAmount(currency, amount, false)

    @JvmStatic
    fun formatAmountText(currency: String?, amount: String?, colored: Boolean): CharSequence =
        formatCurrencyAmount(currency, amount, colored)

    @JvmStatic
    fun formatPnlValue(currency: String?, value: String?, colored: Boolean): CharSequence =
        formatCurrencyAmount(currency, value, colored)

    @JvmStatic
    fun formatMarketValue(currency: String?, value: String?): CharSequence = formatCurrencyAmount(currency, value, false)

    /** The price text; highlighted, green when the number is positive and red when negative. */
    @JvmStatic
    fun formatPrice(number: String?, text: String?, highlighted: Boolean): CharSequence {
        val s = SpannableString(text ?: "")
        val value = NumberUtils.parseNumber(number)
        if (highlighted && value != null && value != 0.0) {
            s.setSpan(ForegroundColorSpan(if (value > 0) GAIN_COLOR else LOSS_COLOR), 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return s
    }

    /** "quantity expiry", the expiry in bold; without an expiry the quantity alone. */
    @JvmStatic
    fun formatQuantityWithExpiry(expiry: String?, quantity: String?): CharSequence {
        val sb = SpannableStringBuilder(quantity ?: "")
        if (!expiry.isNullOrEmpty()) {
            val start = sb.length + 1
            sb.append(' ').append(expiry)
            sb.setSpan(StyleSpan(Typeface.BOLD), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return sb
    }

    /** Order descriptions as shown: one per line, HTML markup rendered. */
    @JvmStatic
    fun buildOrderDescriptions(description: String?, context: Context?): CharSequence =
        HtmlText.toHtml(HtmlText.of(description))

    /** The last path segment of a URL, without query. */
    @JvmStatic
    fun extractUrlSegment(url: String): String = url.substringBefore('?').trimEnd('/').substringAfterLast('/')

    /** Appends an icon (scaled to the text size, tinted) in place of the placeholder text. */
    @JvmStatic
    fun appendIcon(text: CharSequence?, textSize: Int, scale: Float, placeholder: String, iconRes: Int, color: Int, context: Context): SpannableStringBuilder {
        val sb = SpannableStringBuilder(text ?: "")
        val drawable = ContextCompat.getDrawable(context, iconRes)?.mutate() ?: return sb
        val size = (textSize * scale).toInt()
        drawable.setBounds(0, 0, size, size)
        drawable.setTint(color)
        // The icon takes the place of the text's last placeholder; without one, the placeholder is appended.
        var start = sb.toString().lastIndexOf(placeholder)
        if (start < 0) {
            start = sb.length
            sb.append(placeholder)
        }
        sb.setSpan(ImageSpan(drawable), start, start + placeholder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sb
    }

    /** A clickable row: icon, title in bold and a description below it. */
    @JvmStatic
    fun createActionRow(context: Context, iconRes: Int, title: String?, description: String?, enabled: Boolean, onClick: () -> Unit): View {
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        row.setPadding(padding, padding, padding, padding)
        val icon = ImageView(context)
        icon.setImageResource(iconRes)
        row.addView(icon)
        val texts = LinearLayout(context)
        texts.orientation = LinearLayout.VERTICAL
        texts.setPadding(padding, 0, 0, 0)
        val titleView = TextView(context)
        titleView.text = title
        titleView.setTypeface(titleView.typeface, Typeface.BOLD)
        texts.addView(titleView)
        if (!description.isNullOrEmpty()) {
            val descriptionView = TextView(context)
            descriptionView.text = description
            texts.addView(descriptionView)
        }
        row.addView(texts)
        row.isEnabled = enabled
        row.alpha = if (enabled) 1f else 0.5f
        row.setOnClickListener { if (enabled) onClick() }
        return row
    }

    /**
     * Asks for the time zone id of the contract (its record's TIME_ZONE field) and calls back once
     * with it: at once when the record already holds it, else when its data brings it.
     */
    @JvmStatic
    fun requestTimeZoneString(conidEx: String, callback: (String) -> Unit) {
        val record = ConnectionController.getInstance().createRecordForConid(conidEx)
        val known = FieldTags.TIME_ZONE.getString(record.current)
        if (!known.isNullOrEmpty()) {
            callback(known)
            return
        }
        record.addListener(object : RecordListener {
            override fun onRecord(record: Record) {
                val zone = FieldTags.TIME_ZONE.getString(record.current)
                if (!zone.isNullOrEmpty()) {
                    record.removeListener(this)
                    callback(zone)
                }
            }
        })
    }

    /** Binds the compliance annotation of an account figure to its icon and cell, as the account menu binds its figures. */
    @JvmStatic
    fun bindAnnotation(iconView: ImageView, view: View, annotation: account.Account2?) {
        atws.shared.ui.ComplianceAnnotationHelper.bindAnnotation(annotation, view, iconView, "Portfolio", null)
    }

    /** "value (percent)" coloured by the value's sign; a blank value gives "-". */
    @JvmStatic
    fun buildPriceLabel(context: Context, value: String?, percent: String?): CharSequence {
        if (value.isNullOrBlank()) {
            return "-"
        }
        val s = SpannableString(if (percent.isNullOrBlank()) value else "$value ($percent)")
        s.setSpan(ForegroundColorSpan(atws.shared.util.BaseUIUtil.getSignColor(value, context)), 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return s
    }

    /** Opens the link of a menu item: its type's links are loaded (access rights applied), the one with its id goes to the browser. */
    @JvmStatic
    fun openLinks(descriptor: links.LinksDescriptor) {
        accessright.UarDataManager.instance.requestLinks(descriptor.linkType().linkType(), object : app.links.LinksCallback {
            override fun deliver(map: Map<String, List<app.links.LinkItem>>) {
                val item = map.values.flatten().firstOrNull { it.label == descriptor.linkId() } ?: return
                val activity = app.navigation.NavigationHub.getCurrentActivity() ?: return
                activity.runOnUiThread { links.LinkOpener.open(activity, item.resolvedUrl, item.text) }
            }

            override fun onError(message: String) {
                Logger2.warning("openLinks " + descriptor.linkId() + ": " + message)
            }
        })
    }
}
