/*
 * Binds order-type rows whose descriptions are rebuilt from the order side and the contract text,
 * with the contract shown in bold. Binding first runs the base selection, title and icon binding
 * through SelectableItemAdapter.bindItem, then replaces the plain description with a side-specific
 * one. getItem results are cast to Oe2OrderType, so the items list must hold only those.
 */
package atws.shared.activity.orders.oe2

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import control.Side
import app.resources2.ResourceStrings
import resources.StringIds

class OrderTypeAdapter(private val m_side: Side, private val m_contractDescription: String) : SelectableItemAdapter() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderTypeViewHolder {
        return OrderTypeViewHolder(parent, this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindOrderTypeViewHolder(holder as OrderTypeViewHolder, position)
    }

    fun bindOrderTypeViewHolder(holder: OrderTypeViewHolder, position: Int) {
        super.bindItem(holder, position)
        holder.bindOrderType(getItem(position) as Oe2OrderType, m_side, m_contractDescription)
    }

    class OrderTypeViewHolder(parent: ViewGroup, adapter: OrderTypeAdapter) : SelectableItemAdapter.ViewHolder(parent, adapter) {

        fun bindOrderType(orderType: Oe2OrderType, side: Side, contractDescription: String) {
            super.bindSelectableItem(orderType)

            // The side picks both the buy/sell word here and, for market orders, the action text
            // below.
            val sideText = ResourceStrings.getString(if (side.isBuy) StringIds.side_buy else StringIds.side_sell)
            descriptionView.text = when (orderType) {
                Oe2OrderType.MARKET -> {
                    val actionText = ResourceStrings.getString(if (side.isBuy) StringIds.market_action_buy else StringIds.market_action_sell)
                    // Formatting once with the literal "{0}" in place of the contract shows where
                    // the contract text will start. All other arguments match the real call, so
                    // that offset carries over.
                    val paramPlaceholderPrefix = "{0}"
                    val descriptionTemplate = ResourceStrings.formatString(
                            orderType.descriptionResource, sideText, paramPlaceholderPrefix, actionText)
                    val paramPlaceholderToken = descriptionTemplate.indexOf(paramPlaceholderPrefix)
                    val descriptionString = ResourceStrings.formatString(
                            orderType.descriptionResource, sideText, contractDescription, actionText)
                    // Only the first character is uppercased, which keeps the length, and so the
                    // span offset, unchanged.
                    val result = if (descriptionString.isNotEmpty()) descriptionString.first().uppercaseChar() + descriptionString.substring(1) else descriptionString
                    // Example: if the placeholder sits at index 4 and the contract is "XYZ 100",
                    // the bold span covers characters 4 to 11, end exclusive.
                    SpannableString(result)
                            .apply { setSpan(StyleSpan(Typeface.BOLD), paramPlaceholderToken, paramPlaceholderToken + contractDescription.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
                }
                Oe2OrderType.LIMIT -> {
                    // Uses the same offset technique as market orders, without the action
                    // argument.
                    val paramPlaceholderPrefix = "{0}"
                    val descriptionTemplate =
                            ResourceStrings.formatString(orderType.descriptionResource, sideText, paramPlaceholderPrefix)
                    val paramPlaceholderToken = descriptionTemplate.indexOf(paramPlaceholderPrefix)
                    val descriptionString =
                            ResourceStrings.formatString(orderType.descriptionResource, sideText, contractDescription)
                    val result = if (descriptionString.isNotEmpty()) descriptionString.first().uppercaseChar() + descriptionString.substring(1) else descriptionString
                    SpannableString(result)
                            .apply { setSpan(StyleSpan(Typeface.BOLD), paramPlaceholderToken, paramPlaceholderToken + contractDescription.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
                }
                Oe2OrderType.STOP -> {
                    // Stop descriptions carry no contract, so a plain String with no bold span is
                    // set.
                    val descriptionString = ResourceStrings.formatString(orderType.descriptionResource, sideText)
                    if (descriptionString.isNotEmpty()) descriptionString.first().uppercaseChar() + descriptionString.substring(1) else descriptionString
                }
            }

            // Rebuilds the accessibility label after the description was replaced, so the label
            // reads the side-specific text.
            super.updateContentDescription()
        }
    }
}
