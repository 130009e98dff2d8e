/*
 * Base RecyclerView adapter for single-choice lists of SelectableItem rows, each showing a title,
 * a description, an icon and a radio button. Subclasses fill the public items list, and position
 * lookups use list equality. The view holder keeps the radio button in step with the selection
 * state, turns radio taps into row clicks, and rebuilds the accessibility label when the selection
 * state is set.
 */
package atws.shared.activity.orders.oe2

import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import atws.shared.ui.SelectionAdapter
import app.resources2.ResourceStrings
import resources.LayoutIds
import resources.StringIds
import resources.ViewIds
import utils.JsonUtils

abstract class SelectableItemAdapter : SelectionAdapter() {

    val items = mutableListOf<SelectableItem>()

    /**
     * Returns -1 for an item not in the list; an argument that is not a SelectableItem fails the
     * cast.
     */
    override fun getPosition(item: Any?): Int = indexOfItem(item as SelectableItem)

    override fun getItemCount(): Int = items.size

    override fun getItem(position: Int): SelectableItem = items[position]

    open fun indexOfItem(item: SelectableItem): Int = items.indexOf(item)

    open fun bindItem(holder: ViewHolder, position: Int) {
        super.bindSelectionState(holder, position)

        holder.bindSelectableItem(getItem(position))
    }

    open class ViewHolder : SelectionAdapter.SelectionViewHolder {
        private val titleView: TextView
        val descriptionView: TextView
        private val radioButton: RadioButton
        private val iconView: ImageView
        /**
         * Kept as one instance so it can be detached and reattached around programmatic check
         * changes.
         */
        private val checkedChangeListener = CompoundButton.OnCheckedChangeListener { compoundButton, b -> onCheckedChanged(compoundButton, b) }

        constructor(parent: ViewGroup, adapter: SelectableItemAdapter) : super(JsonUtils.inflate(parent, LayoutIds.order_type_intent_layout, false), adapter) {
            titleView = itemView.findViewById(ViewIds.title)
            descriptionView = itemView.findViewById(ViewIds.description)
            radioButton = itemView.findViewById(ViewIds.radio_button)
            iconView = itemView.findViewById(ViewIds.icon)
        }

        private fun onCheckedChanged(compoundButton: CompoundButton, b: Boolean) {
            // A radio tap on an inactive row is forwarded as a row click, so selection follows the
            // row's normal click path.
            if (!itemView.isActivated) {
                itemView.performClick()
            }
        }

        override fun setSelectedState(isSelected: Boolean) {
            super.setSelectedState(isSelected)

            // Detached first so that setting isChecked here does not call onCheckedChanged and
            // trigger a row click.
            radioButton.setOnCheckedChangeListener(null)
            radioButton.isChecked = isSelected
            radioButton.setOnCheckedChangeListener(checkedChangeListener)
            updateContentDescription()
        }

        fun bindSelectableItem(selectableItem: SelectableItem) {
            titleView.text = selectableItem.title
            // Sets the plain resource text; OrderTypeAdapter overwrites it for order types.
            descriptionView.setText(selectableItem.descriptionResource)
            val context = iconView.context
            iconView.setImageResource(selectableItem.getIconResource(context))
            radioButton.setOnCheckedChangeListener(checkedChangeListener)
        }

        fun updateContentDescription() {
            val title = titleView.text
            val description = descriptionView.text
            // The label joins the title, the description and a selected/not-selected word with
            // spaces, and that word follows the radio button's activated state.
            val selectionString = ResourceStrings.getString(if (radioButton.isActivated) StringIds.selected else StringIds.not_selected)
            val contentDescription = "$title $description $selectionString"
            itemView.contentDescription = contentDescription
        }
    }

}
