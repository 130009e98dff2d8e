/*
 * Shows the security type filter as a RecyclerView list of two sections, each a header followed by
 * its item rows, flattened from FilterLogic.sections. getItemViewType, isAvailableAt and getItemAt
 * each walk the sections and add up rowCount to map an adapter position to a header or an item. An
 * empty section contributes no rows at all. Clicking a row or the show-all link changes
 * FilterLogic, which rebuilds its sections, and then the whole list is refreshed.
 */
package atws.activity.selectcontract

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isGone
import androidx.recyclerview.widget.RecyclerView

import atws.app.R
import atws.shared.util.BaseUIUtil
import utils.inflate

class SecTypeFilterAdapter(val logic: FilterLogic) : RecyclerView.Adapter<SecTypeFilterAdapter.FilterViewHolder>() {

    inner class FilterRowViewHolder(parent: ViewGroup) : FilterViewHolder(parent, R.layout.filter_row) {

        /**
         * The icon reflects the item's section: available types get a plus tinted with the accent
         * colour, added types a minus tinted red.
         */
        fun bindRow(filterSecType: FilterLogic.FilterSecTypeItem) = with(itemView) {
            setOnClickListener { onRowClicked(this@SecTypeFilterAdapter, filterSecType, it) }
            findViewById<TextView>(R.id.title).text = filterSecType.title
            findViewById<ImageView>(R.id.ic_state).run {
                if (filterSecType.isAvailable) {
                    setImageResource(R.drawable.circle_outlined_plus)
                    imageTintList = BaseUIUtil.resolveColorStateList(context, R.attr.colorAccent)
                } else {
                    setImageResource(R.drawable.circle_outlined_minus)
                    imageTintList = BaseUIUtil.resolveColorStateList(context, R.attr.fg_red_100)
                }
            }
        }

    }

    inner class HeaderViewHolder(parent: ViewGroup) : FilterViewHolder(parent, R.layout.filter_header) {

        fun bindHeader(sectionIsAvailable: Boolean) = with(itemView) {
            findViewById<TextView>(R.id.title).setText(if (sectionIsAvailable) R.string.AVAILABLE else R.string.ADDED)
            findViewById<TextView>(R.id.show_all).run {
                // "show all" is offered only while some sec types are still hidden
                val sectionIsEmpty = when {
                    !sectionIsAvailable && logic.hasAvailableSecTypes -> false
                    sectionIsAvailable && !logic.hasAddedSecTypes -> false
                    else -> true
                }
                // Visible on the Added header whenever available types exist, and on the Available
                // header only when nothing is added; hidden otherwise.
                isGone = sectionIsEmpty
                setOnClickListener { onShowAllClicked(this@SecTypeFilterAdapter, it) }
            }
        }

    }

    abstract inner class FilterViewHolder(parent: ViewGroup, layoutRes: Int) : RecyclerView.ViewHolder(parent.inflate(layoutRes))

    /**
     * Toggling moves the type to the other section and shifts the positions after it, so the whole
     * data set is reported as changed rather than one item.
     */
    private fun onRowClicked(adapter: SecTypeFilterAdapter, filterSecType: FilterLogic.FilterSecTypeItem, @Suppress("UNUSED_PARAMETER") view: View) {
        adapter.logic.toggleSecType(filterSecType.secType)
        adapter.notifyDataSetChanged()
    }

    private fun onShowAllClicked(adapter: SecTypeFilterAdapter, @Suppress("UNUSED_PARAMETER") view: View) {
        adapter.logic.showAllSecTypes()
        adapter.notifyDataSetChanged()
    }

    /**
     * Must only be called for row positions. With 2 added and 3 available types, the rows are 0
     * header, 1-2 added, 3 header and 4-6 available. Position 5 fails the first check (5 < 3),
     * sets length to 3, passes 5 < 7 and returns items[5 - 4], the second available type.
     */
    fun getItemAt(position: Int): FilterLogic.FilterSecTypeItem {
        var length = 0
        for (section in logic.sections) {
            val rowCount = section.rowCount
            if (position < rowCount + length) {
                // skip the section's header row
                return section.items[position - ++length]
            }
            length += rowCount
        }
        throw IllegalArgumentException("Item for $position does not exist.")
    }

    /**
     * Returns a section's flag only when the position equals the start of a non-empty section,
     * that is, a header. Empty sections are skipped because their rowCount adds nothing to length.
     */
    fun isAvailableAt(position: Int): Boolean {
        var length = 0
        for (section in logic.sections) {
            val rowCount = section.rowCount
            if (length == position && rowCount != 0) {
                return section.isAvailable()
            }
            length += (rowCount)
        }
        throw IllegalArgumentException("Item for $position does not exist.")
    }

    fun bindItem(holder: FilterViewHolder, position: Int) = when (holder) {
        is HeaderViewHolder -> holder.bindHeader(isAvailableAt(position))
        is FilterRowViewHolder -> holder.bindRow(getItemAt(position))
        else -> {
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder = when (viewType) {
        ITEM_TYPE_HEADER -> HeaderViewHolder(parent)
        ITEM_TYPE_ROW -> FilterRowViewHolder(parent)
        else -> throw IllegalArgumentException("$viewType does not exist.")
    }

    /**
     * Sum of both sections' rowCount, so each non-empty section adds one header row on top of its
     * items.
     */
    override fun getItemCount() = logic.sections.map { it.rowCount }.sum()

    /**
     * A position equal to a running section start is a header. If the added section is empty, both
     * section starts are 0, and position 0 is the Available header.
     */
    override fun getItemViewType(position: Int): Int {
        var length = 0
        for (section in logic.sections) {
            if (length == position) {
                return ITEM_TYPE_HEADER
            }
            length += (section.rowCount)
        }
        return ITEM_TYPE_ROW
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) = bindItem(holder, position)

    companion object {
        const val ITEM_TYPE_HEADER = 0
        const val ITEM_TYPE_ROW = 1
    }

}
