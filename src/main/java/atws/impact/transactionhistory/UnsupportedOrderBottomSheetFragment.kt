/*
 * Shows a bottom sheet for an order that this screen cannot handle itself. It offers to cancel the
 * order if it is still active, or to open the other app. newInstance packs an OrderRecord3 into a
 * parcelable argument. onViewCreated reads that argument back, stores it on a
 * TransactionHistorySubscription and fills the text and buttons. orderId, allocationId and
 * cancelIsAllowed answer the cancel controller from that subscription, or from the argument once
 * the subscription is gone. The lifecycle overrides forward to FragmentLogic, which attaches and
 * detaches the subscription that is keyed by subscriptionKey.
 */
package atws.impact.transactionhistory

import account.AllocationDataHolder
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import atws.activity.base.ActivityHost
import atws.activity.base.ActivityUiHost
import atws.activity.base.BaseActivity
import atws.activity.base.FragmentLogic
import atws.app.R
import atws.impact.app.unsupported.ImpactBaseUnsupportedBottomSheetDialog
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.RoRwSwitchLogic2
import atws.shared.activity.orders.ManualCancelTimeHandler as CancelOrderController
import atws.shared.orders.OrderStatus
import atws.shared.ui.AlertDialogFragment
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.contractdetails.sheet.OrderRowHolder
import app.contracts.ConidExchange
import app.contracts.SymbolInfo
import orders.OrderListener
import orders.OrderRecord3
import orders.OrderSubscriptionMessage
import app.resources2.ResourceStrings
import app.impact.ui.TransactionHistorySubscription
import text.StringUtils

class UnsupportedOrderBottomSheetFragment :
    TwsBottomSheetDialogFragment(),
    ActivityHost, CancelOrderController.ManualCancelHost {

    /**
     * Receives every lifecycle callback below, so it owns attaching, pausing and detaching the
     * subscription for this fragment.
     */
    private val m_logic = FragmentLogic(this)
    /**
     * Tag used for the result alert, which is shown on the activity's fragment manager and not as
     * a child of this sheet, so it can stay up after the sheet is dismissed.
     */
    private val ALERT_TAG = "ALERT"
    private lateinit var m_content: View
    private lateinit var m_title: TextView
    private lateinit var m_subtitle: TextView
    private lateinit var m_message: TextView

    private lateinit var m_openIBKRMobilePrimary: Button
    private lateinit var m_openIBKRMobileSecondary: Button
    private lateinit var m_cancelOrder: Button

    //---------------------------------- ActivityHost implementation ------------------------
    override fun findViewById(@IdRes id: Int): View? {
        // Searches only the inflated sheet layout; calling this before onCreateViewGuarded has
        // assigned m_content throws because the field is lateinit.
        return m_content.findViewById(id)
    }

    override fun activity(): BaseActivity<*>? {
        return activity as? BaseActivity<*>
    }

    override fun getFragment(): Fragment? {
        return this
    }

    fun locateSubscription(): BaseSubscription? {
        return m_subscription
    }

    override fun getActivityIfSafe(): FragmentActivity? = m_logic.safeFragmentActivity

    private var m_subscription: TransactionHistorySubscription? = null
    override fun getSubscription(): TransactionHistorySubscription {
        // Created lazily and cached, so every caller of the subscription property shares one
        // instance until onDestroy clears it.
        return m_subscription ?: TransactionHistorySubscription(subscriptionKey()).also { m_subscription = it }
    }

    override fun attachAsDelegateToParent(parentSubscription: BaseSubscription) {
        val key = subscriptionKey()
        var existingSubscription: TransactionHistorySubscription? = null
        // the last delegate registered under this key wins
        for (child in parentSubscription.childSubscriptions()) {
            if (child.key() == key) {
                // A child with the same key is assumed to be a TransactionHistorySubscription; any
                // other type under this key makes the cast throw.
                existingSubscription = child as TransactionHistorySubscription
            }
        }
        if (existingSubscription != null) {
            // Reusing the parent's existing child keeps the data it already holds instead of
            // registering a second subscription under the same key.
            m_subscription = existingSubscription
        } else {
            parentSubscription.addChildSubscription(subscription)
        }
    }

    override fun onCreateViewGuarded(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
    ): View {
        // Reading the property forces the lazy subscription to exist before the view is built, so
        // the cancel callbacks read order data from it rather than from the arguments.
        subscription
        val inflate = inflater.inflate(R.layout.impact_unsupported_order_bottom_sheet, container, false)
        m_content = inflate
        return m_content
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing both means a later use builds a fresh key and subscription; until then orderId
        // and the other getters fall back to the fragment arguments.
        m_subscriptionKey = null
        m_subscription = null
    }

    private var m_subscriptionKey: BaseSubscription.SubscriptionKey? = null

    fun subscriptionKey(): BaseSubscription.SubscriptionKey {
        if (m_subscriptionKey == null) {
            // The let block ends in an assignment and so yields Unit, which is non-null; the
            // fallback lambda after ?: is therefore invoked only when no activity is attached.
            activity?.let {
                // The activity is cast to ActivityUiHost, so a host activity that does not
                // implement it makes this throw.
                val subscriptionKey = (it as ActivityUiHost).createSubscriptionKey()
                // With an activity the key pairs TAG with the activity's own key; without one it
                // is TAG alone.
                m_subscriptionKey = BaseSubscription.SubscriptionKey(TAG, subscriptionKey)
            } ?: {
                m_subscriptionKey = BaseSubscription.SubscriptionKey(TAG)
            }()
        }
        // Safe to assert because one of the two branches above always assigns the field.
        return m_subscriptionKey!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
        m_logic.detachSubscriptionFromFragment()

    }

    override fun onPrepareDialog(id: Int, dialog: Dialog?, args: Bundle?): Boolean = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        m_logic.attachSubscription()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        m_logic.onFragmentPause()
    }

    override fun onPause() {
        super.onPause()
        m_logic.onSaveState()
    }

    override fun onResume() {
        super.onResume()
        m_logic.onFragmentResume()
    }

    override fun onStop() {
        super.onStop()
        m_logic.onFragmentDestroy()
    }

    override fun dialogDismissListener(): DialogInterface.OnDismissListener? = null

    override fun negativeCalBack(): Runnable? = null

    override fun onResultCancel() {}
    override fun orderId(): Long? {
        val current = m_subscription
        if (current != null) {
            // Prefers the subscription's copy of the order data, which onViewCreated sets from the
            // same argument.
            return current.transactionHistory!!.orderId()
        }
        // The argument name must match the one written in newInstance and read in onViewCreated,
        // or these lookups return null.
        return arguments?.getParcelable<UnsupportedOrderData>("impact.unsupported.order.data")?.orderId()
    }

    private fun allocationId(): String? {
        val current = m_subscription
        if (current != null) {
            return current.transactionHistory!!.allocationId()
        }
        return arguments?.getParcelable<UnsupportedOrderData>("impact.unsupported.order.data")?.allocationId()
    }

    override fun cancelIsAllowed(): Boolean {
        val current = m_subscription
        if (current != null) {
            // Cancelling is allowed only while the order status counts as active; a missing
            // argument yields false.
            return OrderStatus.isActive(current.transactionHistory!!.orderStatus())
        }
        return arguments?.getParcelable<UnsupportedOrderData>("impact.unsupported.order.data")
                ?.let { OrderStatus.isActive(it.orderStatus()) }
                ?: false
    }

    override fun cancelOrderProcessor(): OrderListener = object : OrderListener {
        override fun onOrderUpdate(omsg: OrderSubscriptionMessage?) {
            // An alert appears only when the update carries non-empty text; in both branches the
            // sheet is then dismissed, whether the cancel succeeded or not.
            if (activity != null && StringUtils.isNotEmpty(omsg?.message())) {
                AlertDialogFragment().apply {
                    arguments = AlertDialogFragment.createFragmentBundle(0, null, omsg!!.message(), ResourceStrings.getString(R.string.OK), null)
                }.also {
                    it.show((activity as AppCompatActivity).supportFragmentManager, ALERT_TAG)
                }
            }
            dismiss()
        }

        override fun onRejected(rejectionString: String?) {
            if (activity != null && StringUtils.isNotEmpty(rejectionString)) {
                AlertDialogFragment().apply {
                    arguments = AlertDialogFragment.createFragmentBundle(0, null, rejectionString, ResourceStrings.getString(R.string.OK), null)
                }.also {
                    it.show((activity as AppCompatActivity).supportFragmentManager, ALERT_TAG)
                }

            }
            dismiss()
        }
    }

    override fun cancelStarted() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val orderData = requireArguments().getParcelable<UnsupportedOrderData>("impact.unsupported.order.data")!!
        // Stored on the subscription so the cancel callbacks and a reused subscription see the
        // same record.
        subscription.transactionHistory = orderData
        m_title = m_content.findViewById(R.id.uo_title)
        m_subtitle = m_content.findViewById(R.id.uo_subtitle)
        m_message = m_content.findViewById(R.id.uo_message)
        m_openIBKRMobilePrimary = m_content.findViewById(R.id.uo_open_ibkr_primary)
        m_openIBKRMobileSecondary = m_content.findViewById(R.id.uo_open_ibkr_secondary)
        m_cancelOrder = m_content.findViewById(R.id.uo_cancel_order)

        m_title.text = orderData.title()
        m_subtitle.text = orderData.subtitle()

        // Drives both the message choice and which buttons are visible.
        val isCancellable = OrderStatus.isActive(orderData.orderStatus())

        // Example: an active order shows the order message, a status equal to FILLED's id shows
        // the trade message, and any other finished status shows the finished-order message.
        val text = when {
            isCancellable -> R.string.IMPACT_UNSUPPORTED_ORDER_MESSAGE
            orderData.orderStatus() == OrderStatus.FILLED.id -> R.string.IMPACT_UNSUPPORTED_TRADE_MESSAGE
            else -> {
                R.string.IMPACT_UNSUPPORTED_FINISHED_ORDER_MESSAGE
            }
        }
        // The chosen template is formatted with a contract description built from the symbol,
        // security type and description fields.
        m_message.text = ResourceStrings.format(
                text,
                SymbolInfo.getDescription(
                        ConidExchange(orderData.conidExch()),
                        orderData.secType(),
                        orderData.symbol(),
                        orderData.description1(),
                        orderData.description2(),
                        orderData.description3(),
                        orderData.descriptionDetails()
                )
        )

        m_openIBKRMobilePrimary.text = ImpactBaseUnsupportedBottomSheetDialog.openATWSText()
        // Both open buttons do the same thing; only one is ever visible, chosen by isCancellable
        // below.
        m_openIBKRMobilePrimary.setOnClickListener {
            ImpactBaseUnsupportedBottomSheetDialog.openATWSorGooglePlay(activity)
            dismissAllowingStateLoss()
        }
        m_openIBKRMobileSecondary.text = ImpactBaseUnsupportedBottomSheetDialog.openATWSText()
        m_openIBKRMobileSecondary.setOnClickListener {
            ImpactBaseUnsupportedBottomSheetDialog.openATWSorGooglePlay(activity)
            dismissAllowingStateLoss()
        }
        m_cancelOrder.setOnClickListener {
            // apply returns the activity itself, so the error-logging lambda after ?: runs only
            // when the fragment has no activity.
            activity?.apply {
                RoRwSwitchLogic2.startActivityFromActivity(this) {
                    // The account is looked up from the allocation id, which is taken from the
                    // subscription or the arguments.
                    CancelOrderController(this@UnsupportedOrderBottomSheetFragment).cancelOrder(AllocationDataHolder.findAccount(allocationId()))
                    // If this instance is still added it dismisses itself; otherwise it looks for
                    // a sheet shown under this class's TAG value among the children of the
                    // activity's first fragment.
                    if (this@UnsupportedOrderBottomSheetFragment.isAdded) {
                        dismissAllowingStateLoss()
                    } else if (it is FragmentActivity) {
                        // this instance is detached; dismiss the sheet still shown under its tag
                        if (it.supportFragmentManager.fragments.size > 0) {
                            // The literal equals TAG, so this finds a sheet shown through
                            // show(fragmentManager), but only if that sheet is a child of the
                            // first fragment.
                            val fragment = it.supportFragmentManager.fragments[0].childFragmentManager.findFragmentByTag("ImpactSwapBottomSheetDialogFragment")
                            (fragment as BottomSheetDialogFragment?)?.dismissAllowingStateLoss()
                        }
                    }
                }
            }
                    ?: {
                        logger().err(" m_cancelOrder.clickListener can't cancel order. Activity is null")
                    }()
        }
        // Example: an active order with the other app installed shows the cancel and secondary
        // open buttons; a filled order with the app installed shows only the primary open button;
        // without the app, a filled order shows no button.
        BaseUIUtil.setVisibleOrGone(m_openIBKRMobilePrimary, !isCancellable && ImpactBaseUnsupportedBottomSheetDialog.hasParentATWSPackage())
        BaseUIUtil.setVisibleOrGone(m_openIBKRMobileSecondary, isCancellable && ImpactBaseUnsupportedBottomSheetDialog.hasParentATWSPackage())
        BaseUIUtil.setVisibleOrGone(m_cancelOrder, isCancellable)
    }

    fun show(fragmentManager: FragmentManager) {
        // Shows the sheet under TAG, the same tag the cancel handler searches for when this
        // instance is no longer added.
        super.show(fragmentManager, TAG)
    }

    companion object {
        /**
         * Serves as both the fragment tag and the name part of the subscription key.
         */
        private const val TAG = "ImpactSwapBottomSheetDialogFragment"

        @JvmStatic
        fun newInstance(orderDataRecord: OrderRecord3): UnsupportedOrderBottomSheetFragment {
            val fragment = UnsupportedOrderBottomSheetFragment()

            val args = Bundle()

            args.putParcelable(
                    "impact.unsupported.order.data", UnsupportedOrderData.creator.create(
                    orderDataRecord.key().toLong(),
                    orderDataRecord.conidExch(),
                    orderDataRecord.secType(),
                    orderDataRecord.symbol(),
                    orderDataRecord.description1(),
                    orderDataRecord.description2(),
                    orderDataRecord.description3(),
                    orderDataRecord.account(),
                    orderDataRecord.impactPrimaryDescription(),
                    OrderRowHolder.orderTimeParser.parse(orderDataRecord.orderTime()).time,
                    orderDataRecord.orderStatus(),
                    orderDataRecord.descriptionDetails()
            )
            )
            fragment.arguments = args
            return fragment
        }
    }

}
