/*
 * Defines the price-panel contract shared by the expanded and simplified panels, with default
 * formatting helpers and a factory. The factory inflates the chosen layout into a container and
 * wraps it in the matching implementation. The default methods turn Record strings into display
 * text: a coloured, bidi-wrapped last price, bid and ask prices with currency, and size suffixes.
 */
package app.pricepanel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import atws.app.R
import atws.shared.activity.orders.OrderPriceUtil
import atws.shared.util.BaseUIUtil
import control.Record
import app.resources2.ResourceStrings
import text.StringUtils

interface PricePanel {
    companion object {
        fun createPanel(
            simplified: Boolean,
            context: Context?,
            pricePanelContainer: ViewGroup
        ): PricePanel {
            return if (simplified) {
                // The new view is added first and then looked up by id, so the container must not
                // already hold a pricePanel view; findViewById returns the first match it finds.
                pricePanelContainer.addView(
                    LayoutInflater.from(context).inflate(
                        R.layout.impact_price_panel_simplified,
                        pricePanelContainer,
                        false
                    )
                )
                val pricePanelView = pricePanelContainer.findViewById<View>(R.id.pricePanel)
                SimplifiedPricePanel(pricePanelView)
            } else {
                pricePanelContainer.addView(
                    LayoutInflater.from(context)
                        .inflate(R.layout.impact_price_panel, pricePanelContainer, false)
                )
                val pricePanelView = pricePanelContainer.findViewById<View>(R.id.pricePanel)
                ExpandedPricePanel(pricePanelView)
            }
        }
    }

    fun setLabel(label: String?)
    fun updateSnapshot(snapshotRecord: Record)
    fun setClickListener(listener: View.OnClickListener)
    fun updateFromRecord(record: Record?)

    /**
     * A non-empty last price gets the currency prefix when a currency is present, is coloured by
     * getPriceColor from priceChange, and is wrapped for bidi. An empty last price yields the N/A
     * string.
     */
    fun formatDescription(record: Record): CharSequence {
        val lastPrice = record.lastPrice()
        return if (StringUtils.isNotEmpty(lastPrice)) {
            val currency = record.currency()
            val priceString =
                if (StringUtils.isNotEmpty(currency)) OrderPriceUtil.formatPriceWithCurrency(
                    currency,
                    true,
                    lastPrice,
                    ""
                ) else lastPrice
            BaseUIUtil.wrapBidi(
                BaseUIUtil.colorize(
                    BaseUIUtil.getPriceColor(record, record.priceChange(), false),
                    priceString.toString()
                )
            )
        } else {
            ResourceStrings.getString(R.string.N_A)
        }
    }

    fun formatPrice(price: String?, currency: String?): CharSequence {
        return if (StringUtils.isNotEmpty(price)) {
            val priceString =
                if (StringUtils.isNotEmpty(currency)) OrderPriceUtil.formatPriceWithCurrency(
                    currency,
                    true,
                    price,
                    ""
                ) else price
            BaseUIUtil.wrapBidi(priceString)
        } else {
            ResourceStrings.getString(R.string.N_A)
        }
    }

    /**
     * Example: "100" becomes " x 100" left-to-right or "100 x " right-to-left, while null or empty
     * gives an empty string, not N/A.
     */
    fun formatQuantity(size: String?): String {
        return if (StringUtils.isNotEmpty(size)) {
            if (BaseUIUtil.isRtl()) {
                "$size x "
            } else {
                " x $size"
            }
        } else ""
    }
}
