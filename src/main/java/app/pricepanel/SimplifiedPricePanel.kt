/*
 * Minimal PricePanel that shows a label and the coloured last price, sends clicks from the single
 * info icon to the caller's listener, and ignores snapshot updates.
 */
package app.pricepanel

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import atws.app.R
import control.Record
import app.resources2.ResourceStrings

class SimplifiedPricePanel(pricePanelView: View) : PricePanel {
    private val priceLabel: TextView = pricePanelView.findViewById(R.id.priceLabel)
    private val lastPrice: TextView = pricePanelView.findViewById(R.id.lastPriceField)
    private val infoIcon: ImageView = pricePanelView.findViewById(R.id.priceInfoIcon)

    override fun setLabel(label: String?) {
        if (label != null)
            // A null label keeps the previous text. For example, "Buy" becomes "Buy " followed by
            // the IMPACT_PRICE_X string.
            priceLabel.text = String.format("$label ${ResourceStrings.getString(R.string.IMPACT_PRICE_X)}")
    }

    override fun updateSnapshot(snapshotRecord: Record) {

    }

    override fun setClickListener(listener: View.OnClickListener) {
        infoIcon.setOnClickListener(listener)
    }

    override fun updateFromRecord(record: Record?) {
        if (record != null)
            lastPrice.text = formatDescription(record)
    }
}
