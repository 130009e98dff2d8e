/*
 * Describes the instrument an order is for and builds the title of the order screen. The title
 * mixes the side name, a display name and the symbol, which may be styled with record text, into a
 * string template picked by security type, side and fixed flag. Crypto instruments skip the
 * template. The class is Parcelable: six strings are written in a fixed order, and CREATOR reads
 * them back in the same order. createFromOrder fills the display name and fixed flag from order
 * data.
 */
package orderinfo

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import atws.shared.activity.orders.OrderDataParcelable
import atws.shared.util.BaseUIUtil
import atws.shared.util.FeatureUtils
import control.Record
import control.Side
import app.resources2.ResourceStrings
import app.contracts.SecType
import orders.OrderRulesResponse
import resources.StringIds

class OrderInstrument(
    @JvmField val secType: SecType,
    val symbol: String?,
    val exchange: String?,
    val side: Side,
    @JvmField val displayName: String?,
    val isFixed: Boolean?
) : Parcelable {

    fun buildTitle(orderRules: OrderRulesResponse?, record: Record?, context: Context?): CharSequence {
        // The symbol becomes "SYM@" plus record text only when a context and a record are present
        // and the record is order-eligible. Otherwise it is the bare symbol.
        val withRecordText = if (context != null && record != null && FeatureUtils.isOrderEligible(record)) {
            TextUtils.concat("$symbol@", BaseUIUtil.buildRecordText(context, record))
        } else {
            symbol
        }
        // Crypto titles return here without using any template. A fixed crypto gets plain text
        // ending in the exchange, and any other crypto gets the symbol text appended.
        if (SecType.isCrypto(secType)) {
            return if (isFixed == true) {
                "${side.displayName()} $displayName $exchange"
            } else {
                TextUtils.concat("${side.displayName()} $displayName", withRecordText)
            }
        }
        val secNameToUse: String?
        val templateStringId: Int
        if (SecType.isFund(secType)) {
            if (side.isBuy) {
                // When buying a fund, the order rules' sizeDisplay, if present, is used as a
                // format string with the display name.
                secNameToUse = orderRules?.sizeDisplay?.let { String.format(it, displayName) } ?: displayName.toString()
                templateStringId = StringIds.ORDER_TITLE_ALT
            } else {
                secNameToUse = displayName
                templateStringId = StringIds.ORDER_TITLE
            }
        } else if (isFixed == true) {
            secNameToUse = "$displayName $exchange"
            templateStringId = StringIds.ORDER_TITLE_ALT
        } else {
            secNameToUse = displayName
            // Options and bag instruments use the alternate template, and all other non-fund,
            // non-fixed types use the standard one.
            templateStringId = if (SecType.isOptions(secType) || SecType.isBag(secType)) StringIds.ORDER_TITLE_ALT else StringIds.ORDER_TITLE
        }
        // The template holds a "symbolexchange" placeholder that is replaced by the (possibly styled) symbol text
        val template = ResourceStrings.getString(templateStringId, side.displayName(), secNameToUse, "symbolexchange")!!
        // This relies on the placeholder appearing once in the template, so that the split gives
        // the text before it and after it, with the symbol text placed between them.
        val split = template.split("symbolexchange")
        return TextUtils.concat(split[0], withRecordText, split[1])
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order must match the read order in createFromParcel. A null isFixed is written
        // as "null" and reads back as false.
        dest.writeString(secType.code)
        dest.writeString(symbol)
        dest.writeString(exchange)
        dest.writeString(side.code.toString())
        dest.writeString(displayName)
        dest.writeString(isFixed.toString())
    }

    @Suppress("WeakerAccess")
    companion object OrderInstrumentFactory {

        @JvmField
        val CREATOR =
            object : Parcelable.Creator<OrderInstrument> {
                override fun createFromParcel(source: Parcel): OrderInstrument =
                    OrderInstrument(
                        SecType.fromCode(source.readString()),
                        source.readString(),
                        source.readString(),
                        Side.fromName(source.readString()),
                        source.readString(),
                        source.readString()?.toBoolean() ?: false
                    )

                override fun newArray(size: Int): Array<OrderInstrument?> = arrayOfNulls(size)
            }

        @JvmStatic
        fun createFromOrder(secType: SecType, symbol: String?, exchange: String?, side: Side, orderData: OrderDataParcelable): OrderInstrument {
            return OrderInstrument(secType, symbol, exchange, side, orderData.displayName(), orderData.isFixed())
        }
    }
}
