/*
 * Shows one order row from the contract details screen as a bottom sheet with modify, cancel and
 * exit strategy actions. The caller supplies the row and contract data through initOrder, which
 * may run before or after the view exists, and then refreshes them through updateOrder and
 * updateOrders. Cancelling runs in two stages: the cancel button first confirms, through the OCA
 * warning dialog or activity dialog 12, and cancelOrder then hands the request to
 * ManualCancelTimeHandler. The cancelStarted and cancelOrderProcessor callbacks show progress and
 * the outcome and then close the sheet. orderId, cancelIsAllowed and cancelOrder force-unwrap
 * m_orderRow, so initOrder must have run first.
 */
package atws.activity.contractdetails

import account.AllocationDataHolder
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import app.orders.BaseOrderRow
import atws.activity.base.BaseActivity
import atws.activity.contractdetails2.ContractDetailsActivity2
import atws.activity.futuredelivery.DeliveryIntentActivity
import atws.activity.orders.CompactOrderRowColumn
import atws.activity.orders.ExitStrategyActivity
import atws.activity.orders.OrderRowUtils
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.RoRwSwitchContext
import atws.shared.activity.base.RoRwSwitchLogic2
import atws.shared.activity.orders.BaseOrderEditFragment
import atws.shared.activity.orders.ManualCancelTimeDialog
import atws.shared.activity.orders.ManualCancelTimeHandler
import atws.shared.activity.orders.OrderPriceUtil
import atws.shared.orders.OrderStatus
import atws.shared.ui.AlertDialogFragment
import atws.shared.ui.ProgressDialogFragment
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import atws.shared.util.RequestCodes
import dialogs.ConfirmDialogParams
import app.resources2.ResourceStrings
import text.StringUtils
import utils.DefaultsHolder
import utils.dialog.TwsDialogFragment
import orders.OrderRecord3
import orders.OrderListener
import orders.OrderSubscriptionMessage

class ContractDetailsOrderBottomSheet : TwsBottomSheetDialogFragment(), ManualCancelTimeHandler.ManualCancelHost {

    /**
     * Null until onCreateViewGuarded runs, so every bind through it is a safe call that does
     * nothing before the view exists.
     */
    private var m_compactOrderRowViewHolder: CompactOrderRowColumn.CompactOrderRowViewHolder? = null

    private var m_orderRow: BaseOrderRow? = null

    private var m_cdData: ContractDetailsData? = null

    /**
     * Stays null when initOrder has not run yet; in that case the exit strategy row keeps the
     * visibility set in the layout.
     */
    private var m_showExitTool: Boolean? = null
    private var m_exitStrategy: LinearLayout? = null
    /**
     * Read only when cancelling, to check whether the order has an active OCO peer; a null list is
     * passed on as is.
     */
    private var m_orderDataRecordList: List<OrderRecord3>? = null
    /**
     * Set through confirmCancelOrderDialogActive; updateOrder reads it to remove dialog 12 when
     * the order is cancelled or filled while the confirmation is open.
     */
    private var m_confirmCancelOrderDialogActive = false


    fun updateOrders(orderDataRecordList: List<OrderRecord3>?) {
        m_orderDataRecordList = orderDataRecordList
    }

    private var m_progressDialog: ProgressDialogFragment? = null

    private val PROGRESS_TAG = "PROGRESS"
    private val ALERT_TAG = "ALERT"

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // After the fragment is recreated, this finds the progress dialog again so the cancel
        // callbacks can still dismiss it.
        m_progressDialog = childFragmentManager.findFragmentByTag(PROGRESS_TAG) as ProgressDialogFragment?

        val manualCancelTimeDialog = activity()?.supportFragmentManager?.findFragmentByTag("manualCancelTimeTag") as ManualCancelTimeDialog?
        manualCancelTimeDialog?.let {
            ManualCancelTimeHandler(this).attachListeners(it)
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.cd_order_bottom_sheet, null)
        val compactOrderRowView = view.findViewById<View>(R.id.order_row)
        m_compactOrderRowViewHolder = CompactOrderRowColumn.CompactOrderRowViewHolder(compactOrderRowView, CompactOrderRowColumn.CompactOrderRowViewHolder.CompactOrderRowViewHolderParams(false, true, CompactOrderRowColumn.CompactOrderRowViewHolder.CompactOrderRowViewHolderParams.GroupingLineVisibilityLevel.HIDE_ALL, false, false))

        val modifyOrder = view.findViewById<LinearLayout>(R.id.modify_order)
        val cancelOrder = view.findViewById<LinearLayout>(R.id.cancel_order)
        m_exitStrategy = view.findViewById(R.id.exit_strategy)

        // Binds only when initOrder ran before the view was created; for delivery records both
        // action labels are changed to refer to the intent.
        m_orderRow?.let { orderRow ->
            m_compactOrderRowViewHolder?.bind(orderRow)

            val record = orderRow.record()

            if (record != null && record.isDelivery) {
                modifyOrder.findViewById<TextView>(R.id.modify_text).setText(R.string.MODIFY_INTENT)
                cancelOrder.findViewById<TextView>(R.id.cancel_text).setText(R.string.CANCEL_INTENT)
            }
        }

        modifyOrder.setOnClickListener {
            m_orderRow?.let { orderRow ->
                val record = orderRow.record()

                // The early returns below skip the dismiss at the end of the listener, so the
                // sheet stays open when the record or the activity is missing.
                if (record == null) {
                    logger().err("modifyOrder.setOnClickListener click listener: can't process event. Record is null")
                    return@setOnClickListener
                }

                val currentActivity = activity
                if (currentActivity == null) {
                    logger().err("modifyOrder.setOnClickListener click listener: can't process event. Activity is null")
                    return@setOnClickListener
                }

                // An order without conidExch cannot be shown, so only a toast appears.
                if (StringUtils.isEmpty(record.conidExch())) {
                    logger().err("modifyOrder.setOnClickListener Click on order without conidExch: $record")
                    Toast.makeText(currentActivity, R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER, Toast.LENGTH_SHORT).show()
                } else if (record.isDelivery) {
                    // ContractDetailsActivity2 handles delivery intents itself; any other
                    // ActivityHost launches DeliveryIntentActivity; other activity types do
                    // nothing.
                    if (currentActivity is ContractDetailsActivity2) {
                        currentActivity.onDeliveryIntent()
                    } else if (currentActivity is ActivityHost) {
                        ContractDetailsActUtils.launchActivity(currentActivity, m_cdData?.record, m_cdData?.dataCache, DeliveryIntentActivity::class.java, null)
                    }
                } else {
                    // The edit screen opens only for statuses that OrderPriceUtil reports as
                    // cancellable, and it starts through the read-only/read-write switch logic.
                    if (OrderPriceUtil.canCancelOrder(record.getStatus())) {
                        RoRwSwitchLogic2.startActivityDeferred(BaseOrderEditFragment.getStartIntent(currentActivity, record, java.lang.Boolean.TRUE, null), currentActivity as RoRwSwitchContext)
                    }
                }
            }
            dismiss()
        }

        // Unlike modify, this listener does not dismiss the sheet; the cancel callbacks or
        // updateOrder close it later.
        cancelOrder.setOnClickListener {
            activity?.let { currentActivity ->
                m_orderRow?.let { orderRow ->
                    RoRwSwitchLogic2.startAllowedFromContext(currentActivity, null) {
                        // When another order in an OCO group is still active, a warning is shown
                        // first; the tag lookup stops a second warning from stacking on one that
                        // is already showing.
                        if (OrderRowUtils.hasActiveOcoPeer(m_orderDataRecordList, orderRow.record())) {
                            if (childFragmentManager.findFragmentByTag(OCA_CANCEL_WARNING_DIALOG_TAG) == null)
                                TwsDialogFragment.createConfirmDialog(ConfirmDialogParams.OCA_CANCEL_WARNING.create()).show(childFragmentManager, OCA_CANCEL_WARNING_DIALOG_TAG)
                        } else {
                            // dialog 12 confirms the cancel of this order
                            (it as Activity).showDialog(12, bundleOf("atws.act.order.orderId" to orderRow.record()?.key))
                        }
                    }
                }
            }
        }
        // The visibility is applied here only if initOrder already set the flag; otherwise
        // initOrder applies it later.
        m_exitStrategy?.let { exitStrategyLayout ->
            if (m_showExitTool != null) {
                BaseUIUtil.setVisibleOrGone(exitStrategyLayout, m_showExitTool!!)
            }

            exitStrategyLayout.setOnClickListener {
                activity?.let { currentActivity ->
                    m_orderRow?.let { orderRow ->
                        RoRwSwitchLogic2.startAllowedFromContext(currentActivity, null) {
                            val intent = ExitStrategyActivity.createIntent(it, orderRow.side())
                            intent.putExtra("atws.act.order.orderId", orderId())
                            intent.putExtra("atws.contractdetails.data", m_cdData?.dataCache)
                            (it as Activity).startActivityForResult(intent, RequestCodes.EXIT_STRATEGY)
                        }

                        // Runs straight after the start request, whether or not the switch logic
                        // lets the exit strategy screen open.
                        dismiss()
                    }
                }
            }
        }

        // The warning's tag doubles as the fragment result key; only result code 1 goes on to
        // cancel, and any other code leaves the order alone.
        childFragmentManager.setFragmentResultListener(OCA_CANCEL_WARNING_DIALOG_TAG, this) { _, bundle ->
            val result = bundle.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE")
            if (result == 1) {
                cancelOrder()
            }
        }
        return view
    }

    override fun dialogDismissListener(): DialogInterface.OnDismissListener? = null

    /**
     * Both the field and the view are updated, so a call before or after view creation gives the
     * same result.
     */
    fun initOrder(orderRow: BaseOrderRow, cdData: ContractDetailsData, showExitTool: Boolean) {
        m_orderRow = orderRow
        m_compactOrderRowViewHolder?.bind(orderRow)
        m_cdData = cdData
        m_showExitTool = showExitTool
        m_exitStrategy?.let { BaseUIUtil.setVisibleOrGone(it, showExitTool) }
    }

    fun updateOrder(row: BaseOrderRow) {
        val def = DefaultsHolder.defaults
        // && binds tighter than ||, so the row is refreshed when isEnabled and isAllowed are both
        // true, or when the status is neither cancelled nor filled. For example, a filled row with
        // isEnabled false goes to the else branch.
        if (def.isEnabled && def.isAllowed || row.status() != OrderStatus.CANCELLED.id && row.status() != OrderStatus.FILLED.id) {
            m_orderRow = row
            m_compactOrderRowViewHolder?.bind(row)
        } else {
            // A dismiss after the state has been saved would throw IllegalStateException, so in
            // that case the sheet is left open.
            if (!isStateSaved) {
                dismiss()
                if (m_confirmCancelOrderDialogActive) {
                    activity?.removeDialog(12)
                    confirmCancelOrderDialogActive(false)
                }
            }
        }
    }

    override fun loggerName(): String {
        return "ContractDetailsOrderBottomSheet"
    }

    override fun orderId(): Long {
        // Throws if initOrder has not set a row.
        return m_orderRow!!.orderId()
    }

    override fun cancelIsAllowed(): Boolean {
        return OrderStatus.isCancellable(m_orderRow!!.status())
    }

    fun confirmCancelOrderDialogActive(flag: Boolean) {
        m_confirmCancelOrderDialogActive = flag
    }

    fun cancelOrder() {
        // The account is looked up from the row's account id before the handler sends the cancel.
        ManualCancelTimeHandler(this).cancelOrder(AllocationDataHolder.findAccount(m_orderRow!!.account()))
        confirmCancelOrderDialogActive(false)
    }

    override fun cancelStarted() {
        // The progress dialog is shown only while the sheet is attached; otherwise the event is
        // only logged.
        if (activity != null) {
            m_progressDialog = ProgressDialogFragment()
            m_progressDialog!!.init(false, null)
            m_progressDialog!!.show(childFragmentManager, PROGRESS_TAG)
        } else {
            logger().err(".cancelStarted can't show progress dialog due fragment is not attached")
        }
    }

    override fun cancelOrderProcessor(): OrderListener {
        return object : OrderListener {
            override fun onOrderUpdate(orderSubscriptionMessage: OrderSubscriptionMessage?) {
                // dismiss is called only when the dialog is added, so a dialog that was never
                // shown is skipped.
                if (m_progressDialog?.isAdded == true) m_progressDialog?.dismiss()

                // The message is shown through the activity's fragment manager so it stays visible
                // after this sheet is dismissed just below.
                if (activity != null && StringUtils.isNotEmpty(orderSubscriptionMessage?.secondaryKey)) {
                    val fragment = AlertDialogFragment()
                    fragment.arguments = AlertDialogFragment.createFragmentBundle(0, null, orderSubscriptionMessage!!.secondaryKey, ResourceStrings.getString(R.string.OK), null)
                    fragment.show((activity as AppCompatActivity).supportFragmentManager, ALERT_TAG)
                }
                dismiss()
            }

            override fun onRejected(errorMsg: String?) {
                // Unlike onOrderUpdate, this does not check isAdded before dismissing progress.
                m_progressDialog?.dismiss()
                if (activity != null && StringUtils.isNotEmpty(errorMsg)) {
                    val fragment = AlertDialogFragment()
                    fragment.arguments = AlertDialogFragment.createFragmentBundle(0, null, errorMsg, ResourceStrings.getString(R.string.OK), null)
                    fragment.show((activity as AppCompatActivity).supportFragmentManager, ALERT_TAG)
                }
                dismiss()
            }

        }
    }

    override fun activity(): BaseActivity<out BaseSubscription>? {
        // Returns null for any activity that is not a BaseActivity, and the handler receives that
        // null.
        return activity as? BaseActivity<out BaseSubscription>
    }

    override fun negativeCalBack(): Runnable? = null

    companion object {
        const val TAG = "ORDER_SHEET"
        const val OCA_CANCEL_WARNING_DIALOG_TAG = "OCA_CANCEL_WARNING_DIALOG_TAG"
    }
}
