/*
 * Shows each scanner filter as a RecyclerView row with a label, an info view and a chip group of
 * its options, and keeps track of which options are checked. setFilters wraps every Filter2 in a
 * FilterItem whose checked states start from the given option ids. Each OptionItem gets a
 * generated view id that is used both as its chip's id and as its key in the item's
 * SparseBooleanArray of checked states. A chip toggle goes through the holder's listener into
 * setOptionChecked, and the row's chips are then rebound. selectedOptionIds and selectedOptions
 * read the checked states back across all filters.
 */
package atws.impact.search.scanner

import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

internal class FilterAdapter : RecyclerView.Adapter<FilterAdapter.FilterViewHolder>() {

    private var filters: Array<FilterItem> = arrayOf()
    private lateinit var m_inflater: LayoutInflater

    /**
     * Ids come out in filter order, then option order, and the list is empty when nothing is
     * checked.
     */
    val selectedOptionIds: List<String>
        get() = filters.flatMap { it.selectedOptionIds }

    val selectedOptions: ArrayList<ScannerFiltersSubscription.Option>
        get() = ArrayList(filters.flatMap { it.selectedOptions })

    fun setFilters(filters: Array<ScannerFiltersSubscription.Filter2>, selectedOptionIds: List<String>?) {
        // Rebuilding the items generates fresh view ids, so earlier checked states are dropped;
        // only options whose ids appear in selectedOptionIds start checked.
        this.filters = Array(filters.size) { FilterItem(filters[it], selectedOptionIds) }
        notifyDataSetChanged()
    }

    fun setOptionChecked(filterPosition: Int, optionViewId: Int, isChecked: Boolean) {
        // bindingAdapterPosition is NO_POSITION when the holder is no longer bound to an item, and
        // such toggles are ignored.
        if (filterPosition != RecyclerView.NO_POSITION) {
            filters[filterPosition].setOptionChecked(optionViewId, isChecked)
        }
    }

    override fun getItemCount(): Int = filters.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        // The inflater is taken from the first parent's context and reused for every later holder.
        if (!this@FilterAdapter::m_inflater.isInitialized) {
            m_inflater = LayoutInflater.from(parent.context)
        }
        return FilterViewHolder(parent, m_inflater)
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        holder.bindFilter(filters[position])
    }

    internal class OptionItem(val option: ScannerFiltersSubscription.Option) {
        /**
         * Each OptionItem gets its own id, which keys optionCheckedStates and becomes the chip id,
         * so a toggled chip maps back to its option.
         */
        private val id = View.generateViewId()

        val optionId: String
            get() = option.id

        val name: String
            get() = option.name

        val fullName: String
            get() = option.fullName

        val viewId: Int
            get() = id
    }

    internal class FilterItem(private val filter: ScannerFiltersSubscription.Filter2, selectedOptionIds: List<String>?) {
        val options: Array<OptionItem>
        private val optionCheckedStates: SparseBooleanArray

        val selectedOptions: List<ScannerFiltersSubscription.Option>
            get() {
                val result = mutableListOf<ScannerFiltersSubscription.Option>()
                for (optionItem in options) {
                    // SparseBooleanArray.get returns false for a missing key, so an option with no
                    // stored state counts as unchecked.
                    val option = if (optionCheckedStates.get(optionItem.viewId)) optionItem.option else null
                    if (option != null) result.add(option)
                }
                return result
            }

        val selectedOptionIds: List<String>
            get() {
                val result = mutableListOf<String>()
                for (optionItem in options) {
                    val optionId = if (optionCheckedStates.get(optionItem.viewId)) optionItem.optionId else null
                    if (optionId != null) result.add(optionId)
                }
                return result
            }

        val name: String
            get() = filter.name

        val faqTag: String?
            get() = filter.faqTag

        val isSingleSelection: Boolean
            get() = !filter.isMultiple

        init {
            options = Array(filter.options.size) { OptionItem(filter.options[it]) }
            optionCheckedStates = SparseBooleanArray()
            // A null or empty list leaves every option unchecked; with ids ["a", "c"] and options
            // a, b, c, only a and c start checked.
            if (selectedOptionIds != null && selectedOptionIds.isNotEmpty()) {
                for (optionItem in options) {
                    if (selectedOptionIds.contains(optionItem.optionId)) {
                        optionCheckedStates.put(optionItem.viewId, true)
                    }
                }
            }
        }

        fun isOptionChecked(optionViewId: Int): Boolean = optionCheckedStates.get(optionViewId)

        fun setOptionChecked(optionViewId: Int, isChecked: Boolean) {
            // For single selection, clearing first leaves at most the toggled option checked: with
            // a checked, checking b clears a and stores b as true.
            if (isSingleSelection) optionCheckedStates.clear()
            optionCheckedStates.put(optionViewId, isChecked)
        }
    }

    inner class FilterViewHolder(
        parent: ViewGroup, private val inflater: LayoutInflater
    ) : RecyclerView.ViewHolder(inflater.inflate(R.layout.scanner_filters_rv_filter, parent, false)) {

        internal val label: TextView = itemView.findViewById(R.id.labelTextView)
        internal val infoView: View = itemView.findViewById(R.id.infoView)
        val optionGroup: ChipGroup = itemView.findViewById(R.id.optionChipGroup)

        /**
         * Remembered so the check listener can rebind the chips of the item this holder currently
         * shows.
         */
        private var currentFilter: FilterItem? = null

        // Writes chip toggles back to the adapter; muted while the chips are being bound
        private val checkListener = object : CompoundButton.OnCheckedChangeListener {
            var isSuppressed = false

            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (isSuppressed) return
                // The toggle is written to the adapter first; the chips are then rebound with the
                // listener muted, so setting isChecked cannot re-enter this method, and a
                // single-selection filter's cleared states reach the other chips.
                setOptionChecked(bindingAdapterPosition, buttonView.id, isChecked)
                currentFilter?.let {
                    isSuppressed = true
                    bindChips(it)
                    isSuppressed = false
                }
            }
        }

        fun bindFilter(filter: FilterItem) {
            currentFilter = filter
            label.text = filter.name
            infoView.visibility = if (filter.faqTag != null) View.VISIBLE else View.GONE

            // Setting isChecked while binding fires the listener, which would otherwise write
            // those values back as user toggles.
            checkListener.isSuppressed = true
            optionGroup.isSingleSelection = filter.isSingleSelection

            // Reuse the existing chips: drop the surplus ones or inflate the missing ones
            val optionCount = filter.options.size
            // With 5 chips and 3 options the diff is 2 and the chips from index 3 on are removed;
            // with 2 chips and 3 options one chip is inflated.
            val childCountDiff = optionGroup.childCount - optionCount
            if (childCountDiff > 0) {
                optionGroup.removeViews(optionCount, childCountDiff)
            } else if (childCountDiff < 0) {
                repeat(-childCountDiff) {
                    inflater.inflate(R.layout.scanner_filters_option, optionGroup, true)
                }
            }
            bindChips(filter)

            checkListener.isSuppressed = false
        }

        private fun bindChips(filter: FilterItem) {
            for ((index, option) in filter.options.withIndex()) {
                // Relies on the option layout's root view being a Chip.
                val chip = optionGroup.getChildAt(index) as Chip
                chip.setOnCheckedChangeListener(checkListener)
                // The chip id must be the option's viewId because the listener uses buttonView.id
                // to find the state to change.
                chip.id = option.viewId
                chip.text = option.name
                chip.isChecked = filter.isOptionChecked(option.viewId)
                chip.contentDescription = "${filter.name} ${chip.text}"
            }
        }
    }
}
