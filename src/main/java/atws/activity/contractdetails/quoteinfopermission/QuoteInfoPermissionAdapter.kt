/*
 * Shows quote-information permission rows in a RecyclerView, picking one of three row layouts from
 * each item's type id. getItemViewType turns an item's type into an id, onCreateViewHolder builds
 * the matching holder, and onBindViewHolder casts the holder and the item back to their concrete
 * classes, so a type id and its item class must always agree. Row clicks, info-icon clicks and the
 * trading button all report to the single QuoteInfoPermissionListener given at construction. List
 * changes arrive through submitList and are diffed with QuoteInfoItemDiffCallback.callback.
 */
package atws.activity.contractdetails.quoteinfopermission

import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.activity.contractdetails.quoteinfopermission.IQuoteInfoPermissionItem.ItemType
import atws.app.R
import atws.shared.columnchooser.IconResolver
import atws.shared.ui.component.LinkTextView
import app.resources2.ResourceStrings
import quoteinfo.QuoteInfoItemDiffCallback
import text.hasText
import utils.inflate

class QuoteInfoPermissionAdapter(private val listener: QuoteInfoPermissionListener) : ListAdapter<IQuoteInfoPermissionItem, QuoteInfoPermissionAdapter.QuoteInfoBaseViewHolder>(QuoteInfoItemDiffCallback.callback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuoteInfoBaseViewHolder {
        // A type id with no matching branch falls back to the quote-info row layout, so such a row
        // is still inflated but gets nothing bound to it.
        return when (viewType) {
            ItemType.QUOTE_INFO_PERMISSION.id -> QuoteInfoViewHolder(parent)
            ItemType.REQUEST_TRADING_PERMISSIONS_BUTTON.id -> EnableTradingViewHolder(parent)
            ItemType.CONTRACT_CLARIFICATION.id -> ContractClarificationViewHolder(parent)
            else -> QuoteInfoViewHolder(parent)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Reads from currentList, so the view type always follows the list most recently submitted
        // through submitList.
        return currentList[position].itemType.id
    }

    override fun onBindViewHolder(holder: QuoteInfoBaseViewHolder, position: Int) {
        val quoteInfoPermissionItem = currentList[position]
        // Other item types, including the trading button, bind nothing here. The button's click
        // handler is set once when the holder is created and needs no item data.
        when (quoteInfoPermissionItem.itemType) {
            ItemType.QUOTE_INFO_PERMISSION -> {
                (holder as QuoteInfoViewHolder).bind(quoteInfoPermissionItem as QuoteInfoPermissionItem)
            }

            ItemType.CONTRACT_CLARIFICATION -> {
                (holder as ContractClarificationViewHolder).bind(quoteInfoPermissionItem as ContractClarificationItem)
            }

            else -> Unit
        }
    }

    inner class ContractClarificationViewHolder(parent: ViewGroup) : QuoteInfoBaseViewHolder(parent, R.layout.contract_clarification_view_holder) {
        val contentText = itemView.findViewById<TextView>(R.id.tvContent)
        fun bind(item: ContractClarificationItem) {
            contentText.text = item.text
        }
    }

    /**
     * Inflates the given layout into the parent for each concrete holder. The parameter named
     * viewType is a layout resource, not the adapter's view type id.
     */
    abstract inner class QuoteInfoBaseViewHolder(parent: ViewGroup, @LayoutRes viewType: Int) : RecyclerView.ViewHolder(parent.inflate(viewType))

    inner class QuoteInfoViewHolder(parent: ViewGroup) : QuoteInfoBaseViewHolder(parent, R.layout.quote_information_item) {

        val image = itemView.findViewById<ImageView>(R.id.quote_info_image)
        val title = itemView.findViewById<TextView>(R.id.quote_info_title)
        val description = itemView.findViewById<LinkTextView>(R.id.quote_info_description)
        val informationIcon: ImageView = itemView.findViewById(R.id.information_icon)

        private fun handleItemClick(item: QuoteInfoPermissionItem, view: View) {
            listener.onPermissionRequested(item.id)
        }

        private fun handleInfoIconClick(item: QuoteInfoPermissionItem, view: View) {
            listener.onInfoClicked(item.faqTag)
        }

        /**
         * Listeners are set again on each bind so that a recycled holder reports the item it now
         * shows. setOnClickListener makes the view clickable, so isClickable is set after it to
         * let the item's own flag decide.
         */
        fun bind(item: QuoteInfoPermissionItem) {
            title.text = item.title
            description.text = item.description
            // When hasText is false the description is GONE, so it takes no space in the row.
            description.visibility = if (item.description.hasText()) View.VISIBLE else View.GONE
            bindInfoIcon(item)
            bindImage(item)
            itemView.setOnClickListener { view ->
                handleItemClick(item, view)
            }
            itemView.isClickable = item.isClickable
        }

        private fun bindInfoIcon(item: QuoteInfoPermissionItem) {
            // The icon shows only when the item has an faqTag. The listener is set in both cases
            // and passes the tag, which may be null.
            informationIcon.visibility = if (item.faqTag != null) View.VISIBLE else View.GONE
            informationIcon.setOnClickListener { view ->
                handleInfoIconClick(item, view)
            }
        }

        private fun bindImage(item: QuoteInfoPermissionItem) {
            // A local drawable resource takes priority over the server icon id when both are
            // present.
            val mainIcon = if (item.iconResId != null) {
                AppCompatResources.getDrawable(itemView.context, item.iconResId)
            } else {
                IconResolver.getIconDrawable(itemView.context, item.serverIconId)
            }

            val badgeIcon = IconResolver.getIconDrawable(itemView.context, item.badgeServerIconId)

            if (mainIcon != null) {
                // A new, mutated drawable is built from the constant state, so the layer sizing
                // and insets below change only this copy. The !! throws if the drawable has no
                // constant state.
                val mainIconConstantState = mainIcon.constantState!!
                val layeredMainIcon = if (badgeIcon != null) {
                    LayerDrawable(arrayOf(mainIconConstantState.newDrawable().mutate(), badgeIcon))
                } else {
                    LayerDrawable(arrayOf(mainIconConstantState.newDrawable().mutate()))
                }
                // Layer 0 is the main icon: a nav_xl square, inset by component_gap on every side,
                // centred.
                layeredMainIcon.setLayerSize(0, ResourceStrings.getDimension(R.dimen.nav_xl), ResourceStrings.getDimension(R.dimen.nav_xl))
                layeredMainIcon.setLayerInset(0, ResourceStrings.getDimension(R.dimen.component_gap), ResourceStrings.getDimension(R.dimen.component_gap),
                    ResourceStrings.getDimension(R.dimen.component_gap), ResourceStrings.getDimension(R.dimen.component_gap))
                layeredMainIcon.setLayerGravity(0, Gravity.CENTER)

                // Badge sits in the top end corner over the main icon
                if (badgeIcon != null) {
                    // Layer 1 exists only when a badge drawable was resolved. Sizing it without
                    // that layer would point past the end of the layer array.
                    layeredMainIcon.setLayerSize(1, ResourceStrings.getDimension(R.dimen.nav_m), ResourceStrings.getDimension(R.dimen.nav_m))
                    layeredMainIcon.setLayerGravity(1, Gravity.TOP or Gravity.END)

                }

                image.setImageDrawable(layeredMainIcon)
            }
            // INVISIBLE rather than GONE keeps the image's space, so rows with no resolvable icon
            // still line up with the others.
            image.visibility = if (mainIcon != null) View.VISIBLE else View.INVISIBLE
        }


    }

    inner class EnableTradingViewHolder(parent: ViewGroup) : QuoteInfoBaseViewHolder(parent, R.layout.enable_trading_button_view_holder) {
        /**
         * The click listener is set once at creation because the button calls
         * requestTradingPermissions with no item-specific data.
         */
        init {
            itemView.findViewById<Button>(R.id.btnEnableTrading).setOnClickListener {
                handleEnableTradingClick(it)
            }
        }

        private fun handleEnableTradingClick(it: View?) {
            listener.requestTradingPermissions()
        }
    }


    /**
     * The fragment passes its subscription as this listener, so each callback reaches that
     * subscription.
     */
    interface QuoteInfoPermissionListener {
        fun onPermissionRequested(id: String)
        fun onInfoClicked(tag: String?)
        fun requestTradingPermissions()
    }

}
