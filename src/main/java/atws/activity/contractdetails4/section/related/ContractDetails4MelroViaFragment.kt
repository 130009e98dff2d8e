/*
 * Shows a table of related positions for one contract inside a contract-details section, and hides
 * it when there are none. The subscription outlives the view. It keeps the table model and the
 * last conid, and it routes row clicks and adapter activation through whichever fragment is
 * attached. Each record update filters the model by the record's conid. It then sizes the list to
 * its rows and publishes the position count to a view model shared with the parent fragment. That
 * view model in turn drives whether the section title and divider are visible.
 */
package atws.activity.contractdetails4.section.related

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import atws.app.R
import app.contracts.ContractDetailsOpener
import app.contractdetails4.ContractDetails4SectionSubscription
import app.resources2.ResourceStrings
import atws.activity.base.SectionFragment
import atws.activity.contractdetails.BottomSheetToHeaderViewModel
import atws.activity.contractdetails.ContractDetailsData
import atws.activity.contractdetails2.RelatedPositionRow
import atws.activity.contractdetails2.MelroViaHeaderRow
import atws.activity.contractdetails2.MelroViaTableModel
import atws.activity.contractdetails4.ContractDetails4BaseFragment
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.shared.activity.base.ActivityHost
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.table.TableLayoutRegistry
import atws.shared.ui.table.FixedColumnTableLayoutManager
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView
import atws.shared.ui.table.UiHost
import atws.shared.util.BaseUIUtil
import control.MktDataChangesSet
import control.Record
import melrovia.MelroViaTable
import text.StringUtils

class ContractDetails4MelroViaFragment :
    ContractDetails4BaseFragment<ContractDetails4MelroViaFragment.ContractDetails4MelroViaSubscription>() {
    /**
     * Public because the subscription's findAdapter reads it from the attached fragment.
     */
    var adapter: MelroViaTable? = null
    private var rootView: View? = null
    private var list: OneWayScrollPaceableRecyclerView? = null
    /**
     * Starts at -1 so the first height pass always runs, even for zero rows; reset when the view
     * is destroyed.
     */
    private var lastPositionsNum = -1
    private var headerViewModel: BottomSheetToHeaderViewModel? = null
    private var sectionTitle: View? = null
    private var sectionDivider: View? = null

    override fun createSubscriptionImpl(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        contractDetailsData: ContractDetailsData,
        vararg extraData: Any
    ) =
        ContractDetails4MelroViaSubscription(
            key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor
        )

    override fun loggerName() = "ContractDetails4RelatedPositionsFragment"
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Gives the list a new layout manager instance after each configuration change.
        list?.layoutManager = fixedColumnTableLayoutManager()
    }

    private fun fixedColumnTableLayoutManager() = FixedColumnTableLayoutManager(context, 0, 0)
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.contract_details_4_related_positions, container, false).also { this.rootView = it }
        // Scoped to the parent fragment, so this section and the header share one instance and its
        // live data.
        headerViewModel = ViewModelProvider(requireParentFragment()).get(BottomSheetToHeaderViewModel::class.java)
        
        // The subscription keeps the table model. The new adapter takes it in, and the adapter's
        // melroViaModel is written back, so the model survives view recreation.
        val activeSubscription = getOrCreateSubscription() as ContractDetails4MelroViaSubscription
        adapter = MelroViaTable(
            UiHost.FragmentUiHost(this),
            null,
            activeSubscription.tableModel,
            R.layout.cd_4_related_positions_row,
            ResourceStrings.dimension(R.dimen.general_gap),
            TableLayoutRegistry.getMelroViaCd4Layout()
        ).apply { activeSubscription.tableModel = melroViaModel }

        list = rootView.findViewById<OneWayScrollPaceableRecyclerView>(R.id.related_positions_list).apply {
            layoutManager = fixedColumnTableLayoutManager()
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            // No item animator, so row changes are not animated.
            itemAnimator = null
            adapter = this@ContractDetails4MelroViaFragment.adapter
            addItemDecoration(
                DividerItemDecoration(this@ContractDetails4MelroViaFragment.context, DividerItemDecoration.VERTICAL)
            )
            // The click passes only the row index; the subscription looks the row up again through
            // the attached fragment's adapter.
            setOnRowClickListener { rowIndx, _ -> activeSubscription.openRowRecord(rowIndx) }
        }
        
        // Stays hidden until updateFromRecordUi sees a non-empty conid and a table model.
        rootView.visibility = View.GONE

        sectionTitle = rootView.findViewById<View>(R.id.section_title)
        sectionDivider = rootView.findViewById<View>(R.id.section_divider)
        // Both observers run the same check because visibility depends on both the compact mode
        // and the header state.
        headerViewModel?.titleMode()?.observe(viewLifecycleOwner) { handleVisibility() }
        headerViewModel?.headerState()?.observe(viewLifecycleOwner) { handleVisibility() }
        
        return rootView
    }

    private fun handleVisibility() {
        val headerViewModel = headerViewModel ?: return
        val isArchived = headerViewModel.isCompactMode()
        val state = headerViewModel.headerState().value
        // The title shows whenever compact mode is false; otherwise it shows only if the header
        // state is non-null with a count above zero. For example, compact mode with a count of 0
        // hides the title and divider.
        val isVisible = isArchived == false || (state != null && state.count() > 0)
        BaseUIUtil.setVisibleOrGone(sectionTitle, isVisible)
        BaseUIUtil.setVisibleOrGone(sectionDivider, isVisible)
    }

    override fun updateFromRecordUi(record: Record, changes: MktDataChangesSet?) {
        val tableModel = adapter?.melroViaModel
        val conid = record.conid()
        val rv = rootView
        val bs2Hv = headerViewModel
        // Nothing is updated until both the view and the header view model exist.
        if (rv == null || bs2Hv == null) {
            return
        }
        if (StringUtils.isNotEmpty(conid) && tableModel != null) {
            rv.visibility = View.VISIBLE
            getSubscription()?.apply {
                // Counts as a new instrument only when the subscription is already subscribed and
                // the conid differs from the stored one; onActivated clears the stored conid.
                val isNewInstrument = isSubscribed() && !StringUtils.equals(conid, this.conid)
                this.conid = conid
                tableModel.setFilter(conid, isNewInstrument)
            }
            updateTableHeight()
            // The header reads this count; the else branch publishes 0 so the header sees no
            // positions.
            bs2Hv.melroViaCount().value = tableModel.positionsCount()
        } else {
            rv.visibility = View.GONE
            bs2Hv.melroViaCount().value = 0
        }
    }

    // The list doesn't scroll by itself, so it gets the summed height of all its rows.
    private fun updateTableHeight() {
        val list = this.list ?: return
        val adapter = this.adapter ?: return
        val itemCount = adapter.itemCount
        // Re-measures only when the row count changes. For example, three rows of 48px each give
        // the list a height of 144px.
        if (itemCount != lastPositionsNum) {
            lastPositionsNum = itemCount
            val lp = list.layoutParams
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // Width is capped at the list's own width, and the unspecified height lets each row
            // report its natural height.
            val widthSpec = View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.AT_MOST)
            var height = 0
            for (i in 0 until itemCount) {
                // Creates a holder for each item's view type and measures it without binding it to
                // data.
                val viewHolder = adapter.onCreateViewHolder(list, adapter.getItemViewType(i))
                viewHolder.itemView.measure(widthSpec, View.MeasureSpec.UNSPECIFIED)
                height += viewHolder.itemView.measuredHeight
            }
            lp.height = height
            list.layoutParams = lp
            list.requestLayout()
        }
    }

    override fun onDestroyViewGuarded() {
        // Passes false here, while onActivated passes true, before the adapter reference is
        // dropped.
        adapter?.melroViaModel?.scheduleUpdate(false)
        lastPositionsNum = -1
        // Detaches the adapter from the list before the fragment lets go of it.
        list?.adapter = null
        adapter = null
        super.onDestroyViewGuarded()
    }

    /**
     * Lives across view recreation; tableModel and conid carry the state between successive
     * fragment views.
     */
    class ContractDetails4MelroViaSubscription(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        cdData: ContractDetailsData,
        sectionDescriptor: ContractDetails4SectionDescriptor
    ) : ContractDetails4SectionSubscription(
        key, fragLogic, cdData, sectionDescriptor
    ) {
        var tableModel: MelroViaTableModel? = null
        var conid: String? = null

        override fun loggerName() = "ContractDetails4RelatedPositionsSubscription"

        /**
         * On deactivation, reapplies the record's conid as the filter with true and refreshes, but
         * only when that conid is non-empty.
         */
        override fun onDeactivated() {
            val filter = sectionData.record.conid()
            if (StringUtils.isNotEmpty(filter)) {
                tableModel?.apply {
                    setFilter(filter, true)
                    refresh()
                }
            }
        }

        override fun onActivated() {
            // Clearing conid means the next record update sees a differing conid when the filter
            // is set.
            conid = null
            tableModel?.scheduleUpdate(true)
        }

        fun findAdapter(sectionFragment: SectionFragment?): MelroViaTable? {
            // Casts to this fragment type; an attached fragment of another type would throw
            // ClassCastException.
            return (sectionFragment?.fragment as ContractDetails4MelroViaFragment?)?.adapter
        }

        /**
         * Opens nothing unless the clicked row is a RelatedPositionRow with a record and the
         * attached fragment's activity is available.
         */
        fun openRowRecord(row: Int) {
            (findAdapter(attachedFragment())?.rowAt(row) as RelatedPositionRow?)?.record()?.apply {
                (attachedFragment()?.activityIfSafe as FragmentActivity?)?.apply {
                    // Opens details for the row's own contract key and security type, not for the
                    // section's contract.
                    ContractDetailsOpener().openContractDetails(ContextActionsRequest(), this, contractKey, securityTypeCode)
                }
            }
        }

        override fun onFragmentAttached(sectionFragment: SectionFragment) {
            // Links the model to the newly attached fragment's adapter and activates both before
            // the base class handles the attach.
            val adapter = findAdapter(sectionFragment)
            tableModel?.apply {
                attachAdapter(adapter)
                setActive(true)
            }
            adapter?.activate()
            super.onFragmentAttached(sectionFragment)
        }

        override fun onFragmentDetached(sectionFragment: SectionFragment) {
            // Deactivates the departing fragment's adapter before the base class handles the
            // detach.
            findAdapter(sectionFragment)?.deactivate()
            super.onFragmentDetached(sectionFragment)
        }
    }
}
