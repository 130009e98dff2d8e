/*
 * Binds time-in-force items into a RecyclerView and fills in the description for two of them. The
 * date used for one is formatted once per adapter, and the order rules response supplies the PAX
 * price-increment text for the other.
 */
package atws.shared.activity.orders.oe2

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import atws.shared.activity.login.LanguageManager
import java.text.SimpleDateFormat
import java.util.Date
import app.resources2.ResourceStrings
import orders.OrderRulesResponse

class OrderRulesTifAdapter(private val m_orderRules: OrderRulesResponse) : SelectableItemAdapter() {

    /**
     * Formatted once at construction as abbreviated month and day in the app locale, for example
     * Mar 5, so an adapter kept across midnight still shows its creation date.
     */
    private val m_formattedDate = SimpleDateFormat("MMM d", LanguageManager.getAppLocale()).format(Date())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TifViewHolder(parent, this)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val tifViewHolder = holder as TifViewHolder
        super.bindItem(tifViewHolder, position)
        // Every item in this adapter must be an Oe2TifType, or this cast throws.
        val tifType = getItem(position) as Oe2TifType
        tifViewHolder.bindTifText(tifType, m_formattedDate, m_orderRules)
    }

    class TifViewHolder(
        parent: ViewGroup,
        adapter: OrderRulesTifAdapter,
    ) : SelectableItemAdapter.ViewHolder(parent, adapter) {
        fun bindTifText(tifType: Oe2TifType, formattedDate: String, orderRules: OrderRulesResponse) {
            super.bindSelectableItem(tifType)
            // Matching is by identity against the shared instances, so items built for other rule
            // values keep whatever description they already had.
            when (tifType) {
                Oe2TifType.day -> descriptionView.text = ResourceStrings.getFormattedString(tifType.descriptionResource, formattedDate)
                // If the response has no price-increment rules or no pax value, an empty string is
                // formatted in.
                Oe2TifType.ioc -> descriptionView.text =
                    ResourceStrings.getFormattedString(tifType.descriptionResource, orderRules.priceIncrementRules?.pax ?: "")
                else -> {
                    // nop
                }
            }
            // Runs after the description is set, so it sees the final text.
            updateContentDescription()
        }
    }
}
