/*
 * Fills a tile's value view through the shared web-app column logic, then post-processes the
 * result. If the text is empty after removing Unicode formatting characters, the view shows "-" in
 * the default colour with no background. When the holder has an image view, it shows the icon or
 * the text, whichever applies.
 */
package columns

import android.view.View
import atws.app.R
import atws.shared.columnchooser.WebAppBasedViewHolder
import atws.shared.columnchooser.WebAppColumn
import atws.shared.util.BaseUIUtil
import model2.ColumnModelBase

class MarketDataValueViewHolder constructor(
    column: WebAppColumn<*>,
    parent: View
) : WebAppBasedViewHolder(column, parent, R.id.market_data_value, 0, false) {
    /**
     * Read once from the parent's theme so the "-" placeholder uses the primary foreground colour.
     */
    private val defaultTextColor: Int = BaseUIUtil.getColorFromView(parent, R.attr.fg_primary)

    override fun update(position: Int, row: ColumnModelBase?) {
        super.update(position, row)

        // Post-processing
        val text = BaseUIUtil.removeUnicodeFormattingCharacters(textView().text.toString())
        if (text.isEmpty()) {
            textView().apply {
                this.text = "-"
                this.setTextColor(defaultTextColor)
                this.background = null
            }
        }
        // Show either the icon or the text, never both
        imageView?.apply {
            val isVisible = drawable != null
            this.visibility = when (isVisible) {
                true -> View.VISIBLE
                false -> View.GONE
            }
            textView().visibility = when (!isVisible) {
                true -> View.VISIBLE
                false -> View.GONE
            }
        }
    }
}
