/*
 * Hosts the contract-details bottom sheet. It broadcasts each height change to local receivers,
 * forwards live-order clicks to the orders section fragment, and attaches the allowed bottom-sheet
 * section fragments. All of this runs through the supplied FragmentManager, and fragments are
 * found by their section tag.
 */
package atws.activity.contractdetails4

import android.content.Intent
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.activity.contractdetails4.section.orders.ContractDetails4OrdersSectionFragment
import atws.app.R

import app.jaltavio.table.OrderRow

class BottomSheet4ViewHolder(bottomSheet: ViewGroup) : BottomSheetViewHolder(bottomSheet) {

    override fun createHeightListener(): BottomSheetViewHolder.HeightListener {
        return object : BottomSheetViewHolder.HeightListener {
            override fun onHeightChanged(height: Int) {
                // The height travels in a local broadcast under BOTTOM_SHEET_HEIGHT_CHANGED_ACTION
                // with the value in BOTTOM_SHEET_HEIGHT_KEY, so receivers must register with the
                // same LocalBroadcastManager and use these constants.
                val intent = Intent(BOTTOM_SHEET_HEIGHT_CHANGED_ACTION).apply {
                    putExtra(BOTTOM_SHEET_HEIGHT_KEY, height)
                }
                LocalBroadcastManager.getInstance(bottomSheetView().context).sendBroadcast(intent)
            }

        }
    }

    override val name: String
        get() = "BottomSheet4ViewHolder"

    companion object

    override fun notifyLiveOrderClick(fragmentManager: FragmentManager, orderRow: OrderRow) {
        // If no fragment is attached under the orders tag, the click is dropped; a fragment of
        // another type under that tag would fail the cast.
        fragmentManager.findFragmentByTag(ContractDetails4SectionDescriptor.ORDERS.fragmentTag())?.let { f ->
            (f as ContractDetails4OrdersSectionFragment).onLiveOrderClick(orderRow)
        }
    }

    fun addBottomSheetFragments(fragmentManager: FragmentManager, fragLogic: ContractDetails4SectionFragLogic) {
        val transaction = fragmentManager.beginTransaction()
        val contract = fragLogic.record
        val contractDetailsData = fragLogic.contractDetailsData
        // Sections are filtered with sectionAllowed(contract, null), and tags already present are
        // skipped, so repeated calls never add duplicate fragments.
        ContractDetails4SectionDescriptor.getBottomSheetSections()
            .filter { desc -> desc.sectionAllowed(contract, null) }
            .forEach { desc ->
                val fragTag = desc.fragmentTag()
                // only sections not yet attached get a new fragment
                if (fragmentManager.findFragmentByTag(fragTag) == null) {
                    val f = desc.createFragment()
                    val recordArgs = ContractDetails4SectionDescriptor.prepareFragmentBundle(
                        desc,
                        contract,
                        contractDetailsData,
                        ContractDetails4SectionDescriptor.SectionPosition.BOTTOM_SHEET,
                        fragLogic.counter,
                        fragLogic.carouselIdx
                    )
                    f.arguments = recordArgs
                    transaction.add(R.id.bottom_sheet_content_container, f, fragTag)
                }
            }

        // Commit happens only when something was added, so a call with every section already
        // attached does nothing.
        if (!transaction.isEmpty) {
            transaction.commit()
        }
    }

}

const val BOTTOM_SHEET_HEIGHT_CHANGED_ACTION = "bottomSheetHeightChanged"
const val BOTTOM_SHEET_HEIGHT_KEY = "heightValue"
