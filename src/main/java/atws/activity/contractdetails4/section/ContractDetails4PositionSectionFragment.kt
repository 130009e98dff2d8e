/*
 * Lists the contract's position and partition rows as one contract-details section, built on the
 * base position fragment. A section logic object is created in onAttach. It supplies the
 * contract-details data, the record, the section descriptor and the subscription manager, and
 * onCreateGuardedImpl copies the data, cache and record into the base fields. The subscription
 * registers itself with the manager and owns a RecordFlagBinder built from the descriptor's
 * market-data and partition flags. It ties that binder to the fragment on attach and detach, and
 * subscribes or unsubscribes it on start and stop.
 */
package atws.activity.contractdetails4.section

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.ActivityHost
import atws.activity.contractdetails.BottomSheetToHeaderViewModel
import atws.activity.contractdetails.ContractDetailsBasePositionFragment
import atws.activity.contractdetails.ContractDetailsData
import atws.activity.contractdetails4.ContractDetails4Fragment
import atws.activity.contractdetails4.RecordFlagBinder
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import control.MktDataChangesSet
import control.ConnectionController
import control.Record
import app.marketdata.IntFlags
import portfolio.PartitionFlags

class ContractDetails4PositionSectionFragment : ContractDetailsBasePositionFragment<ContractDetails4PositionSectionFragment.PositionSectionSubscription, BottomSheetToHeaderViewModel>(), ContractDetails4Fragment {

    /**
     * Created in onAttach; fragmentLogic() throws while it is still null.
     */
    var fragLogic: ContractDetails4SectionFragLogic? = null

    override fun buttonsDecoration(): RecyclerView.ItemDecoration? = null

    override fun createSubscriptionImpl(key: BaseSubscription.SubscriptionKey, contractDetailsData: ContractDetailsData): PositionSectionSubscription =
            PositionSectionSubscription(key, fragmentLogic(), contractDetailsData, fragmentLogic().getSectionDescriptor())

    /**
     * Both wrapper factories ignore the inflater argument and use the fragment's own
     * getLayoutInflater().
     */
    override fun createPartitionWrapper(parentView: View, inflater: LayoutInflater, allocationId: String): PositionWrapper =
            PartitionWrapper(parentView, getLayoutInflater(), allocationId)

    override fun createPositionWrapper(parentView: View, inflater: LayoutInflater): PositionWrapper = PositionWrapper(parentView, getLayoutInflater())

    /**
     * Keys are made per contract by appending the conid-exchange to the class name.
     */
    override fun createSubscriptionKeyImpl(className: String, subscriptionKey: BaseSubscription.SubscriptionKey, i: Int): BaseSubscription.SubscriptionKey =
            super.createSubscriptionKeyImpl(className + "_" + fragmentLogic().getConidExchange(), subscriptionKey, i)

    fun fragmentLogic(): ContractDetails4SectionFragLogic = fragLogic ?: throw IllegalStateException("Fragment logic was not initialized")

    override fun headerViewModelClass() = BottomSheetToHeaderViewModel::class.java

    override fun loggerName() = "ContractDetails4PositionSectionFragment"

    override fun onAttach(context: Context) {
        // Assigned before super so fragmentLogic() already works during the base attach.
        fragLogic = ContractDetails4SectionFragLogic(arguments, this)
        super.onAttach(context)
    }

    override fun onCreateGuardedImpl(bundle: Bundle?) {
        // The logic caches the ContractDetailsData, so repeated calls return the same instance.
        contractDetailsData = fragmentLogic().getContractDetailsData()
        contractSelectedParcelable = contractDetailsData?.dataCache
        record = fragmentLogic().getRecord()
    }

    override fun partitionHeaderLayoutId(): Int {
        return R.layout.contract_details_4_partition_header
    }

    override fun partitionHolderLayoutId(): Int {
        return R.layout.contract_details_4_partition_holder
    }

    override fun positionHolderLayoutId(): Int {
        return R.layout.contract_details_4_position_holder
    }

    override fun subscriptionManager() = fragmentLogic().getSubscriptionManager()

    override fun updateFromRecordUi(record: Record, changeSet: MktDataChangesSet?) {
        super<ContractDetailsBasePositionFragment>.updateFromRecordUi(record, changeSet)
    }

    class PositionSectionSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, cdData: ContractDetailsData,
                                      val sectionDescriptor: ContractDetails4SectionDescriptor)
        : ContractDetailsBasePositionFragment.PositionSubscription(key, cdData) {

        /**
         * Built in init once registration has been attempted, from the record and both flag sets.
         */
        val sectionController: RecordFlagBinder

        init {
            fragLogic.getSubscriptionManager()?.registerSubscription(this, fragLogic.carouselIdx)
                    ?: logger().err(".constructor can't register subscription. CD subscription manager was not found")
            // getUpdateFields and getFields read sectionDescriptor, which as a primary-constructor
            // property is already assigned when init runs.
            sectionController = RecordFlagBinder(cdData.record(), getUpdateFields(), getFields())
        }

        override fun getFields(): PartitionFlags {
            // With partitions disabled, an empty PartitionFlags is returned. With them enabled, a
            // null from the descriptor makes the !! throw NullPointerException.
            return if (ConnectionController.getInstance().subscriptionManager.partitionsEnabled()) {
                sectionDescriptor.sectionPartitionFlags(contractDetailsData)!!
            } else {
                PartitionFlags()
            }
        }

        override fun getUpdateFields(): IntFlags = sectionDescriptor.sectionMktDataFlags(contractDetailsData)

        override fun loggerName() = "ContractDetails4PositionSectionSubscription"

        override fun onFragmentAttached(frag: ActivityHost) {
            // Assigns the fragment directly instead of calling the base. Either cast throws
            // ClassCastException if the host is not that type.
            fragment = frag as ContractDetailsBasePositionFragment<*, *>
            sectionController.attachFragment(frag as ContractDetails4Fragment)
        }

        override fun onFragmentDetached(frag: ActivityHost) {
            // The binder is detached before the base detach runs.
            sectionController.detachFragment()
            super.onFragmentDetached(frag)
        }

        override fun onStart() {
            // onStart and onStop only drive the binder's subscription and do not call the base.
            sectionController.subscribe()
        }

        override fun onStop() {
            sectionController.unsubscribe()
        }
    }
}
