/*
 * Bottom sheet that lists every AuthProvider as a radio row, with the current provider
 * preselected. The selection lives in the RegionItem.selected flags, which the adapter changes on
 * row taps and reads back when Next is pressed. Next passes the selected provider to
 * regionSelectionListener and dismisses, while the close icon dismisses without a callback. If no
 * listener is set, Next only dismisses and the choice is dropped.
 */
package atws.shared.activity.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import atws.shared.auth.token.AuthProvider
import atws.shared.ui.TwsBottomSheetDialogFragment
import resources.LayoutIds
import resources.ViewIds
import text.StringUtils
import utils.inflate

class SelectRegionBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    /**
     * Assigned in onViewCreated; reading it earlier throws.
     */
    lateinit var selectRegionAdapter: RegionAdapter
    var regionSelectionListener: RegionSelectionListener? = null

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
            = inflater.inflate(LayoutIds.select_region_bottom_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView: RecyclerView = view.findViewById(ViewIds.region_list)
        val current = AuthProvider.current()
        // Only the provider that StringUtils.isSameAs matches to AuthProvider.current() is
        // flagged. If none matches, no row starts checked and Next reports null.
        val regionList = AuthProvider.allProviders().mapTo(ArrayList()) {
            RegionItem(it, StringUtils.isSameAs(it, current))
        }

        selectRegionAdapter = RegionAdapter(regionList)

        // Gives the adapter the index that already carries the flag, without a redraw, so that the
        // first tap clears it. Without this the old item would stay flagged, and
        // getSelectedRegion, which takes the first flagged item, could return it.
        regionList.find(RegionItem::selected)?.also {
            selectRegionAdapter.setSelectedPosition(regionList.indexOf(it))
        }

        recyclerView.adapter = selectRegionAdapter

        val nextButton: Button = view.findViewById(ViewIds.next_button)
        nextButton.setOnClickListener {
            regionSelectionListener?.onRegionSelected(selectRegionAdapter.getSelectedRegion())
            dismiss()
        }

        val cancelButton: ImageView = view.findViewById(ViewIds.close_button)
        cancelButton.setOnClickListener {
            dismiss()
        }
    }

    /**
     * toString gives "<provider>::->selected" for a selected item and "<provider>::" otherwise.
     */
    class RegionItem(val provider: AuthProvider, var selected: Boolean) {
        override fun toString(): String {
            val selectedFlag = if (selected) "->selected" else ""
            return "$provider::$selectedFlag"
        }
    }

    class RegionAdapter(private val regions: List<RegionItem>) : RecyclerView.Adapter<RegionAdapter.RegionViewHolder>() {
        /**
         * -1 means no item is selected yet.
         */
        private var selectedPosition: Int = -1

        /**
         * Moves the single selection: clears the previous item if its index is in range, flags the
         * new one and redraws every row. Example: with item 0 selected, tapping row 2 clears item
         * 0, flags item 2 and sets selectedPosition to 2.
         */
        fun selectPosition(position: Int) {
            val oldSelectedItem = if (selectedPosition >= 0 && selectedPosition < regions.size) {
                regions[selectedPosition]
            } else null
            oldSelectedItem?.selected = false
            regions[position].selected = true
            selectedPosition = position
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegionViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(LayoutIds.select_region_item, parent, false)
            return RegionViewHolder(itemView as ViewGroup)
        }

        override fun onBindViewHolder(holder: RegionViewHolder, position: Int) {
            val regionItem = regions[position]
            holder.titleView.text = regionItem.provider.displayName()
            holder.radioButton.isChecked = regionItem.selected
        }

        /**
         * Returns null when no item is flagged.
         */
        fun getSelectedRegion() = regions.find(RegionItem::selected)?.provider

        /**
         * Only records the index; the flags and the display are left unchanged.
         */
        fun setSelectedPosition(position: Int) {
            selectedPosition = position
        }

        override fun getItemCount(): Int = regions.size

        inner class RegionViewHolder(parentView: ViewGroup) : RecyclerView.ViewHolder(parentView.inflate(LayoutIds.select_region_item)) {
            val titleView: TextView = itemView.findViewById(ViewIds.region_title)
            val radioButton: RadioButton = itemView.findViewById(ViewIds.region_radio_button)

            // Tapping anywhere on the row selects the region
            val container = itemView.findViewById<ConstraintLayout>(ViewIds.region_container).apply {
                setOnClickListener {
                    selectPosition(bindingAdapterPosition)
                }
            }
        }
    }

    /**
     * Receives null when no region was selected.
     */
    interface RegionSelectionListener {
        fun onRegionSelected(region: AuthProvider?)
    }

    companion object {
        @JvmStatic
        fun newInstance(): SelectRegionBottomSheetDialogFragment = SelectRegionBottomSheetDialogFragment()
        const val TAG = "SELECT.REGION.BOTTOM.SHEET.DIALOG.FRAGMENT"
    }
}
