/*
 * A RecyclerView adapter that shows bond data fields as label and value rows, optionally ending
 * with a show-more button row. setBondFields stores the full field list and, when collapsible,
 * appends a fieldless wrapper for the button. updateFromRecord rebuilds the visible list from it,
 * dropping fields whose value for the record is empty. Item count, view types and binding all read
 * only the visible list, so new fields appear only after updateFromRecord runs. The button calls
 * back through the adapter to the owner's expand listener.
 */
package app.contractdetails4.bond

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.activity.contractdetails.BondDataField
import atws.app.R
import control.Record
import app.resources2.ResourceStrings
import text.StringUtils
import utils.inflate

/**
 * layoutMode is used as the layout resource inflated for each field row, and expandListener runs
 * when the show-more button is tapped.
 */
class BondFieldsAdapter(val collapsible: Boolean, val layoutMode: Int, val expandListener: () -> Unit) : RecyclerView.Adapter<BondFieldsAdapter.BondViewHolder>() {
    var currentRecord: Record? = null
    val allFields = arrayListOf<BondFieldWrapper>()
    /**
     * Rebuilt only by updateFromRecord; setBondFields changes allFields alone.
     */
    val visibleItems = arrayListOf<BondFieldWrapper>()
    /**
     * Passed to every holder on bind; only the show-more row uses it, to choose its label.
     */
    var expanded = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BondViewHolder {
        return when (viewType) {
            0 -> BondFieldViewHolder(parent, layoutMode)
            1 -> ShowMoreViewHolder(parent, this)
            else -> throw IllegalArgumentException("View type $viewType is not supported.")
        }
    }

    fun invokeExpandListener() {
        expandListener.invoke()
    }

    /**
     * currentRecord is still null before the first updateFromRecord, and field rows then show "-".
     */
    override fun onBindViewHolder(holder: BondViewHolder, position: Int) = holder.bindField(visibleItems[position], currentRecord, expanded)

    fun setBondFields(bondFields: List<BondDataField>, expanded: Boolean) {
        this.expanded = expanded
        allFields.run {
            clear()
            addAll(bondFields.map { BondFieldWrapper(it) })
            if (collapsible) {
                // Last item in the list is reserved for the "Show more" wrapper. The bond fields go above this. Layouts are different.
                add(BondFieldWrapper())
            }
            // Resolves to the adapter's method, since the list receiver of run has no such method;
            // the visible list is still the old one at this point.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return visibleItems.size
    }

    /**
     * For example, with collapsible set and fields A (value "1.5") and B (empty value), allFields
     * is [A, B, wrapper], the visible list is [A, wrapper] and the view types are [0, 1].
     */
    override fun getItemViewType(position: Int): Int {
        return visibleItems[position].let {
            if (it.field == null) {
                1
            } else {
                0
            }
        }
    }

    fun updateFromRecord(record: Record) {
        currentRecord = record
        visibleItems.clear()
        allFields.forEach {
            if (it.field == null) {
                visibleItems += it
                // Always visible.
            } else if (StringUtils.isNotEmpty(it.field.value(record))) {
                visibleItems += it
            }
        }

        notifyDataSetChanged()
    }

    abstract class BondViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        abstract fun bindField(item: BondFieldWrapper, record: Record?, expanded: Boolean)
    }

    class BondFieldViewHolder(parent: ViewGroup, layoutId: Int) : BondViewHolder(parent.inflate(layoutId)) {
        val labelView: TextView = itemView.findViewById(R.id.bond_field_label)
        val valueView: TextView = itemView.findViewById(R.id.bond_field_value)

        override fun bindField(bondFieldWrapper: BondFieldWrapper, record: Record?, expanded: Boolean) {
            // The field is non-null here because view type 0 is only given to wrappers that carry
            // a field.
            valueView.text = record?.let { bondFieldWrapper.field!!.displayString(it) } ?: "-"

            labelView.text = ResourceStrings.getString(bondFieldWrapper.field!!.labelResourceId())
        }
    }

    class ShowMoreViewHolder(parent: ViewGroup, adapter: BondFieldsAdapter) : BondViewHolder(parent.inflate(R.layout.contract_details_4_bond_show_more)) {
        val showMoreButton: Button = itemView.findViewById(R.id.show_more)

        init {
            showMoreButton.setOnClickListener { adapter.invokeExpandListener() }
        }

        override fun bindField(bondField: BondFieldWrapper, record: Record?, expanded: Boolean) {
            // The label is SHOW_MORE when expanded is true and SHOW_LESS otherwise.
            showMoreButton.setText(if (expanded) R.string.SHOW_MORE else R.string.SHOW_LESS)
        }
    }

    /**
     * A wrapper with no field stands for the show-more row and gets view type 1.
     */
    class BondFieldWrapper(val field: BondDataField? = null)
}
