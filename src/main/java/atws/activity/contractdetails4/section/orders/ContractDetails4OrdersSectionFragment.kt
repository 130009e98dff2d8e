/*
 * Lists a contract's orders as a section of the contract details page and feeds order counts to a
 * header view model shared with the parent fragment. onAttach builds the section logic and record
 * from the arguments. onCreateView gets the parent-scoped view model. Between resume and pause, a
 * refresh listener on the orders table recomputes header counts and section visibility, and
 * refreshes any open order bottom sheet. Clicking an order opens a recurring investment request,
 * the edit screen, or a bottom sheet tagged "ORDER_SHEET". The clicked row is stored in the
 * subscription so the sheet can be re-initialized on resume and updated on refresh.
 */
package atws.activity.contractdetails4.section.orders

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import app.contractdetails.orders.ContractDetails4OrderSubscription
import app.jaltavio.table.OrderRow
import app.jaltavio.table.RecurringInvestmentRow
import app.jaltavio.table.OrdersTableBase
import app.orders.BaseOrderRow
import app.orders.FilterableModel
import app.resources2.ResourceStrings
import atws.activity.contractdetails.BottomSheetToHeaderViewModel
import atws.activity.contractdetails.ContractDetailsOrderBottomSheet
import atws.activity.contractdetails.ContractDetailsOrdersTable
import atws.activity.contractdetails.SubscriptionHost
import atws.activity.contractdetails4.ChildFragmentFinder
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.activity.orders.CompactOrderRowColumn
import atws.activity.orders.OrderActionsViewModel
import atws.activity.orders.posttrade.ExitStrategyAvailabilityHelper
import atws.app.R
import atws.impact.contractdetails3.sections.BaseContractDetailsOrdersFragment
import atws.impact.contractdetails3.sections.ContractDetailsOrdersSubscription
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.orders.OrderPriceUtil
import atws.shared.recurringinvestment.RecurringInvestmentManager
import atws.shared.util.BaseUIUtil
import atws.shared.util.OrderHelper
import options.CompactOrdersAdapter
import orders.OrderTypeToken
import text.StringUtils
import control.ConnectionController

class ContractDetails4OrdersSectionFragment : BaseContractDetailsOrdersFragment(), ChildFragmentFinder {

    /**
     * Assigned in onCreateViewGuarded; any use before that, including handleVisibility, throws.
     */
    private lateinit var m_headerViewModel: BottomSheetToHeaderViewModel

    private var m_sectionTitle: View? = null
    private var m_sectionDivider: View? = null
    private var m_listContainer: View? = null

    private var fragLogic: ContractDetails4SectionFragLogic? = null

    /**
     * Recurring investments for this conid are added to both the total and the cancellable counts,
     * but not to the filled count. Example: 3 orders, 1 filled, 2 cancellable and 2 investments
     * give HeaderState(5, 1, 4).
     */
    private val m_extraListener = Runnable {
        val ordersModel = getOrCreateSubscription()!!.ordersTableModel
        // Only rows that carry a record are passed on to the bottom sheet refresh.
        val currentOrders = ordersModel.items.filterIsInstance<BaseOrderRow>().filter { order -> order.record != null }

        // Relies on m_record having been set in onAttach.
        val investmentsCount = RecurringInvestmentManager.getInstance().getInvestmentsByConId(m_record!!.contractSpec.conid).size
        val orders = OrderHelper.countAllOrders(ordersModel) + investmentsCount
        val filledOrders = OrderHelper.countFilledOrders(ordersModel)
        val cancellableOrders = OrderHelper.countCancellableOrders(ordersModel) + investmentsCount

        val state = BottomSheetToHeaderViewModel.HeaderState(orders, filledOrders, cancellableOrders)
        m_headerViewModel.headerState.value = state
        handleVisibility()
        updateOrderBottomSheetIfNeeded(currentOrders)
    }

    override fun getLayoutResId() = R.layout.contract_details_4_orders_section

    override fun loggerName() = "ContractDetails4OrdersSectionFragment"

    override fun onAttach(context : Context) {
        // requireArguments throws if the fragment was created without arguments; the record comes
        // from the same contract data that the subscription later uses.
        fragLogic = ContractDetails4SectionFragLogic(requireArguments(), this)
        m_record = fragLogic!!.contractDetailsData.record
        super.onAttach(context)
    }

    fun fragmentLogic(): ContractDetails4SectionFragLogic {
        // Throws for any call made before onAttach.
        return fragLogic ?: throw IllegalStateException("Fragment logic was not initialized")
    }

    override fun subscriptionManager(): SubscriptionHost? {
        return fragmentLogic().subscriptionManager
    }

    override fun createSubscriptionKeyImpl(className: String, parentKey: BaseSubscription.SubscriptionKey?, index: Int): BaseSubscription.SubscriptionKey =
            super.createSubscriptionKeyImpl("${className}_${fragmentLogic().conidExchange}", parentKey, index)

    override fun createSubscription(key : BaseSubscription.SubscriptionKey, vararg extraData : Any?) : ContractDetailsOrdersSubscription =
            ContractDetails4OrderSubscription(key, fragmentLogic(), fragmentLogic().contractDetailsData)

    override fun removeDivider(): Boolean {
        return true
    }

    override fun onCreateViewGuarded(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateViewGuarded(inflater, container, savedInstanceState)
        val fragment = requireParentFragment()
        // Scoped to the parent fragment, so this section and the header read and write the same
        // view model instance.
        m_headerViewModel = ViewModelProvider(fragment).get(BottomSheetToHeaderViewModel::class.java)
        return view
    }

    override fun onViewCreatedGuarded(view : View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        m_sectionTitle = view.findViewById(R.id.section_title)
        m_sectionDivider = view.findViewById(R.id.section_divider)
        m_listContainer = view.findViewById(R.id.list_container)
        // Re-evaluates visibility whenever the header's title mode changes; the observer stops
        // with the view's lifecycle.
        m_headerViewModel.titleMode.observe(viewLifecycleOwner) { handleVisibility() }
    }

    override fun onDestroyViewGuarded() {
        m_sectionTitle = null
        m_sectionDivider = null
        m_listContainer = null
        super.onDestroyViewGuarded()
    }

    override fun onResumeGuarded() {
        // The listener is added here and removed in onPauseGuarded, so header counts and sheet
        // refreshes happen only while resumed.
        getOrCreateSubscription()!!.ordersTableModel.addRefreshListener(m_extraListener)
        val sheet = childFragmentManager.findFragmentByTag("ORDER_SHEET") as ContractDetailsOrderBottomSheet?
        val row = (subscription as ContractDetails4OrderSubscription?)?.getRow()
        // A sheet still registered under the tag is re-initialized from the row the subscription
        // holds, when both exist.
        if (sheet != null && row != null) {
            initSheetFromOrder(row, sheet)
        }
        super.onResumeGuarded()
    }

    override fun onPauseGuarded() {
        getOrCreateSubscription()!!.ordersTableModel.removeRefreshListener(m_extraListener)
        super.onPauseGuarded()
    }

    override fun onCreateDialog(id : Int, args : Bundle?, activity : Activity) : Dialog? {
        when (id) {
            // confirmation for cancelling the order shown in the bottom sheet
            12 -> {
                // Marks the sheet's confirmation dialog as active; Yes cancels the order and No
                // clears the flag, and both remove dialog 12. Without a sheet, id 12 falls through
                // to the base class.
                val sheet = childFragmentManager.findFragmentByTag("ORDER_SHEET") as ContractDetailsOrderBottomSheet?
                if (sheet != null) {
                    sheet.confirmCancelOrderDialogActive(true)
                    return BaseUIUtil.createYesNoDialog(activity,
                            ResourceStrings.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER),
                            R.string.YES,
                            R.string.NO,
                            { activity.removeDialog(12); sheet.cancelOrder() },
                            { activity.removeDialog(12); sheet.confirmCancelOrderDialogActive(false) })
                }
            }
        }
        return super<BaseContractDetailsOrdersFragment>.onCreateDialog(id, args, activity)
    }

    override fun createOrdersAdapter(ordersModel : OrdersTableBase): CompactOrdersAdapter {
        val columns = CompactOrderRowColumn(CompactOrderRowColumn.CompactOrderRowViewHolder.CompactOrderRowViewHolderParams())
        return ContractDetailsOrdersTable(getActivity(), ordersModel, this, columns, R.layout.contract_details_4_order_row)
    }

    fun handleVisibility() {
        // In single-order mode the title is always hidden. The list and divider are hidden only
        // when the header counts exactly one order and allocation is enabled, and the first table
        // item is then published as the selected order. Example: a count of 1 with allocation on
        // hides the list; a count of 2 keeps it shown.
        if (m_headerViewModel.shouldShowSingleOrder()) {
            BaseUIUtil.setVisibleOrGone(m_sectionTitle, false)
            val headerState = m_headerViewModel.headerState.value
            val isSingleOrder = headerState?.count() == 1 && ConnectionController.getInstance().allocationDataHolder.isAllocationEnabled
            BaseUIUtil.setVisibleOrGone(m_listContainer, !isSingleOrder)
            BaseUIUtil.setVisibleOrGone(m_sectionDivider, !isSingleOrder)

            if (isSingleOrder && getOrCreateSubscription()!!.ordersTableModel.items.isNotEmpty()) {
                // Assumes the first table item is a BaseOrderRow; another row type would fail this
                // cast.
                m_headerViewModel.selectedOrder.value = getOrCreateSubscription()!!.ordersTableModel.items[0] as BaseOrderRow
            }
        } else {
            BaseUIUtil.setVisibleOrGone(m_sectionTitle, true)
            BaseUIUtil.setVisibleOrGone(m_listContainer, true)
            BaseUIUtil.setVisibleOrGone(m_sectionDivider, true)
        }
    }

    /**
     * Opens the clicked order: recurring investment request, order edit screen or bottom sheet.
     */
    override fun onLiveOrderClick(row : OrderRow) {
        val activity = activityIfSafe
        if (activity == null) {
            logger().err("onLiveOrderClick Error occurred. Activity is null")
            return
        }
        // Recurring investments bypass the order record checks and are opened through a request
        // instead of the sheet.
        if (row is RecurringInvestmentRow) {
            RecurringInvestmentManager.sendRecurringInvestmentRequest(activity, row.investment.recurringInvestmentId, row.investment.accountId)
            return
        }

        val r = row.record
        if (r != null) {
            // Without conidExch the order cannot be shown, so the user gets a short toast and
            // nothing opens.
            if (StringUtils.isEmpty(r.conidExch())) {
                logger().err(".onLiveOrderClick Click on order without conidExch: $r")
                Toast.makeText(activity, ResourceStrings.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER), Toast.LENGTH_SHORT).show()
                return
            }
            val status = r.status
            // Only orders whose status allows cancelling react to a click. Modifiable ones open
            // the edit screen, the rest open the bottom sheet, and any other status does nothing.
            if (OrderPriceUtil.canCancelOrder(status)) {
                if (r.isModifiable) {
                    openOrderEditActivity(r, null)
                } else {
                    // show() commits a fragment transaction, which FragmentManager rejects once
                    // state is saved, so the sheet is skipped and the case is logged.
                    val sheetIsSaved = getChildFragmentManager().isStateSaved

                    if (!sheetIsSaved) {
                        val sheet = ContractDetailsOrderBottomSheet()
                        initSheetFromOrder(row, sheet)
                        // The row is stored after showing so that onResumeGuarded and the refresh
                        // listener can find which order the sheet displays.
                        sheet.show(getChildFragmentManager(), "ORDER_SHEET")
                        (subscription as ContractDetails4OrderSubscription?)?.setRow(row)
                    } else {
                        logger().err(".onLiveOrderClick bottom sheet dialog was not shown due childFragmentManager has been saved")
                    }
                }
            }
        } else {
            logger().err(".onLiveOrderClick can't open order. Record is null")
        }
    }

    /**
     * Needs a row, contract details data and the row's record, logging and returning early if any
     * is missing. Exit strategy availability is built from the conidExch, the limit price's
     * presence, the order type looked up by code, the contract record, the size and the action.
     * The sheet then gets the order, every order in the table's model and a flag that is true only
     * when availability is AVAILABLE.
     */
    private fun initSheetFromOrder(order: OrderRow?, sheet: ContractDetailsOrderBottomSheet) {
        if (order == null) {
            logger().err(".initSheetFromOrder can't init Order bottom sheet due row is null")
            return
        }
        val cdd = fragLogic?.contractDetailsData
        if (cdd != null) {
            val r = order.record
            if (r != null) {
                val quantity = r.sizeNumber
                val limitPrice = r.limitPrice

                val hasLimitPrice = (limitPrice != null)
                val orderTypeToken = OrderTypeToken.findByCode(r.orderTypeCode)

                val availability = ExitStrategyAvailabilityHelper.buildExitStrategyAvailability(order.conidExch, hasLimitPrice, orderTypeToken, m_record, quantity, r.action)

                sheet.updateOrder(order)

                val table = getOrCreateSubscription()!!.ordersTableModel
                // Assumes the table's presenter is a FilterableModel; the sheet receives the model
                // map's values as a list, or null if the map is null.
                val modelMap = (table.presenter as FilterableModel).model.values
                val orders = modelMap?.values?.toList()
                sheet.updateOrders(orders)
                sheet.initOrder(order, cdd, availability.availability == OrderActionsViewModel.OrderActionAvailability.AVAILABLE)
            } else {
                logger().err(".initSheetFromOrder can't initialize bottom sheet. Record is null")
            }
        } else {
            logger().err(".initSheetFromOrder can't init Order bottom sheet due CD data is null")
        }
    }

    /**
     * Updates the open sheet only when some refreshed row has the same orderId as the stored row.
     * That row replaces the sheet's order, and the non-null records of all refreshed rows replace
     * its order list. With no match, the sheet keeps its old data.
     */
    private fun updateOrderBottomSheetIfNeeded(it : List<BaseOrderRow>) {
        // Skipped when the activity is not available.
        if (activityIfSafe != null) {
            val fragment = childFragmentManager.findFragmentByTag("ORDER_SHEET")
            val order = (subscription as ContractDetails4OrderSubscription?)?.getRow()
            if (fragment != null && order != null) {
                for (newRecord in it) {
                    if (StringUtils.isEqual(newRecord.orderId(), order.orderId())){
                        val sheet = fragment as ContractDetailsOrderBottomSheet
                        sheet.updateOrder(newRecord)
                        val newList = it.map { it.record }.filterNotNull().map { it }
                        sheet.updateOrders(newList)
                    }
                }
            }
        }
    }
}
