/*
 * Runs the screen that edits a one-cancels-another order group. It lists the child orders, lets
 * the user add, edit or discard them, and hands a result back to the hosting activity. While the
 * view is at least STARTED, state from the subscription's observeState flow goes to render, which
 * fills the adapter and enables Done only when the group is modified. Back presses and discards
 * ask for confirmation through dialogs, and the answers come back through child-fragment result
 * listeners keyed by the companion tags. Record updates pass the contract key to the adapter and
 * ask for each contract's logo once; logo callbacks, registered only between resume and pause,
 * redraw the list.
 */
package atws.activity.orders.oca

import android.content.Intent
import app.contracts.ConidExchange
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragment
import atws.activity.portfolio.BaseTradeLaunchpadFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.RoRwSwitchLogic2
import atws.shared.activity.orders.OrderAccountData
import atws.shared.logos.CompanyLogoLoader
import atws.shared.util.RequestCodes
import atws.shared.util.SelectContractIntents
import control.ConnectionController
import control.Record
import dialogs.ConfirmDialogParams
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.navigation.NavigationHub
import app.orders.group.GroupOrder
import app.orders.group.OcaGroup
import app.orders.group.OneCancelAnotherSubscription
import app.orders.group.OneCancelsAnotherViewState
import org.json.JSONException
import records.RecordUpdatable
import remotefileloader.CompanyLogoLoaderCallbacks
import app.resources2.ResourceStrings
import text.StringUtils
import utils.NumberUtils
import utils.dialog.TwsDialogFragment

/**
 * Acts as the adapter's listener, so row actions such as discard, edit, add and info come back to
 * this fragment.
 */
internal class OneCancelsAnotherOrderFragment : BaseFragment<OneCancelAnotherSubscription>(),
    RecordUpdatable, OcaChildOrdersAdapter.OcaChildOrdersAdapterListener {

    /**
     * Set to null in onDestroyGuarded, and every use goes through ?., so record or logo callbacks
     * that arrive late do nothing.
     */
    private var ocaAdapter: OcaChildOrdersAdapter? = null
    private var btnDone: View? = null

    // Asks for confirmation before leaving with unsaved OCA changes
    private val onBackPressedCallBack = object : OnBackPressedCallback(true) {
        // When showDialog returns true, back is held until the OCA_CHANGES_WILL_BE_LOST result
        // listener hears a confirmation. Otherwise the callback disables itself and dispatches
        // back again, so the next handler or the default behaviour runs. If it stayed enabled,
        // onBackPressed would call this same callback again.
        override fun handleOnBackPressed() {
            // Context is null when the fragment is detached, and the subscription and dialogs need
            // it.
            if (context == null) return
            if (getOrCreateSubscription().isModified()) {
                if (TwsDialogFragment.showDialog(
                        childFragmentManager, ConfirmDialogParams(
                            "215",
                            true,
                            ResourceStrings.getString(R.string.ARE_YOU_SURE),
                            ResourceStrings.getString(R.string.OCA_CHANGES_WILL_BE_LOST),
                            ResourceStrings.getString(R.string.GO_BACK),
                            positiveButtonColorAttr = R.attr.bg_red
                        ),
                        OCA_CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG
                    )
                ) return
            }
            isEnabled = false
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
    }

    override fun loggerName() = LOGGER_NAME

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): OneCancelAnotherSubscription {
        return OneCancelAnotherSubscription(key)
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.oca_order_fragment, container, false)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Creates the subscription in onCreate, before the view starts collecting its state.
        getOrCreateSubscription() // to create subscription by this fragment
    }

    override fun onGroupTypeUpdated() {
        // Asks the subscription to recompute its modified flag, which render later reads to enable
        // Done.
        getOrCreateSubscription().updateModified()
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        ocaAdapter = OcaChildOrdersAdapter(this).also {
            view.findViewById<RecyclerView>(R.id.recycler)?.run {
                // Turns off item change animations for this list.
                itemAnimator = null
                adapter = it
            }
        }
        btnDone = view.findViewById<View?>(R.id.btnDone)?.apply {
            setOnClickListener {
                // Commits the group before returnWithResult reads isModified for the result extra.
                OcaGroup.getInstance().commitChanges()
                returnWithResult()
            }
        }
        // Result code 1 counts as confirm. The order id travels in the "EXTRA" bundle that
        // discardOcaChildOrder attached, and a missing id ends the listener without cancelling
        // anything.
        childFragmentManager.setFragmentResultListener(
            DISCARD_OCA_ORDER_DIALOG_FRAGMENT_TAG, this
        ) { _, result ->
            if (result.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE") == 1) {
                val orderId = result.getBundle("EXTRA")?.getString("EXTRA") ?: return@setFragmentResultListener
                getOrCreateSubscription().cancelOrder(orderId)
            }
        }
        // Confirming that changes will be lost repeats the back handler's own exit: disable the
        // callback, then dispatch back again.
        childFragmentManager.setFragmentResultListener(
            OCA_CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG, this
        ) { _, result ->
            if (result.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE") == 1) {
                onBackPressedCallBack.isEnabled = false
                activity?.onBackPressedDispatcher?.onBackPressed()
            }
        }

        // repeatOnLifecycle starts collecting again on each return to STARTED, and collectLatest
        // drops a render still running when a newer state arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                getOrCreateSubscription().observeState().collectLatest { render(it) }
            }
        }

        // Tied to viewLifecycleOwner, so the callback is removed when the view is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, onBackPressedCallBack)
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Registration pairs with the unregister in onPauseGuarded, so logo redraws happen only
        // while the screen is resumed.
        CompanyLogoLoader.getInstance().register(companyLogoCallback)
    }

    override fun onPauseGuarded() {
        CompanyLogoLoader.getInstance().unregister(companyLogoCallback)
        super.onPauseGuarded()
    }

    override fun onDestroyGuarded() {
        ocaAdapter = null
        super.onDestroyGuarded()
    }

    private fun render(state: OneCancelsAnotherViewState) {
        // The orders are pushed to the adapter only when the state carries an update event, and
        // the event is cleared through the subscription once applied.
        state.ordersUpdatedEvent?.let {
            ocaAdapter?.updateOrders(state.orders)
            getOrCreateSubscription().clearUpdatedEvent()
        }
        btnDone?.isEnabled = state.isModified
    }

    /**
     * When the activity is null, the method logs and returns nothing to it. Otherwise it sets
     * OCA_RESULT with the wasModified flag and finishes.
     */
    private fun returnWithResult() {
        (activity ?: run {
            logger().err("FragmentActivity was null inside ${loggerName()}")
            // Returning null from run makes the whole elvis expression null, so the following
            // ?.run is skipped.
            return@run null
        })?.run {
            setResult(
                RequestCodes.OCA_RESULT,
                Intent().apply {
                    putExtra("atws.act.order.orderData.oca.wasModified", getOrCreateSubscription().isModified())
                }
            )
            finish()
        }
    }

    override fun updateFromRecord(record: Record) {
        // The adapter update is posted to the UI thread, while the logo request below runs on the
        // calling thread.
        runOnUiThread {
            ocaAdapter?.updateConidExchange(record.conidExch())
        }
        // A logo is requested only for records with a symbol and only once per key. For example,
        // two updates for the same ConidExchange with a symbol send one request, and the second
        // finds true in logoRequested.
        if (StringUtils.isNotEmpty(record.symbol()) && !(logoRequested[record.conidExch()] ?: false)) {
            CompanyLogoLoader.getInstance().loadLogoForContract(record, BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE)
            logoRequested[record.conidExch()] = true
        }
    }

    /**
     * Entries are only ever set to true here, so a request is remembered for the life of this
     * fragment instance.
     */
    private val logoRequested = HashMap<ConidExchange, Boolean>()

    /**
     * Ignores the callback's arguments and redraws the whole list, because any row may show the
     * loaded logo.
     */
    private val companyLogoCallback = CompanyLogoLoaderCallbacks.LogoLoadCallback { _, _ ->
        ocaAdapter?.notifyDataSetChanged()
    }

    override fun openFyiDialog(title: Int, description: Int) {
        FyiBottomSheet.show(childFragmentManager, title, description)
    }

    override fun discardOcaChildOrder(childOrder: GroupOrder) {
        // When the dialog is shown, cancellation waits for the DISCARD result listener. When
        // showDialog returns false, the child is cancelled right away without confirmation.
        if (TwsDialogFragment.showDialog(
                childFragmentManager, ConfirmDialogParams(
                    "214",
                    true,
                    ResourceStrings.getString(R.string.DISCARD_OCA_ORDER),
                    ResourceStrings.getString(R.string.DISCARDED_ORDERS_WILL_BE_LOST),
                    ResourceStrings.getString(R.string.DISCARD),
                    ResourceStrings.getString(R.string.CANCEL),
                    R.attr.bg_red
                ),
                DISCARD_OCA_ORDER_DIALOG_FRAGMENT_TAG,
                bundleOf("EXTRA" to childOrder.localOrderId())
            )
        ) return
        getOrCreateSubscription().cancelOrder(childOrder.localOrderId())
    }

    /**
     * Opens contract search for a new child order on the given side. The search starts from the
     * parent's contract and carries the parent's local id as the group id.
     */
    override fun openOcaChildOrderScreen(orderSide: Char) {
        activity?.let { fragmentActivity ->
            RoRwSwitchLogic2.startActivityFromActivity(fragmentActivity) { context ->
                context.startActivity(
                    SelectContractIntents.newOrderEditIntent(
                        context,
                        orderSide,
                        null,
                        false
                    ).apply {
                        putExtra("atws.selectcontract.title", ResourceStrings.getString(R.string.SEARCH_TITLE_OCA))
                        val parentOrder = OcaGroup.getInstance().parentOrder
                        val controller = ConnectionController.getInstance()
                        val record: Record = controller.createRecord(parentOrder?.contract?.conidExchange())
                        // Prefers the record's own conid-exchange value, and falls back to the
                        // encoded form of conidExch().
                        this.putExtra("atws.activity.conidExchange", record.conidExchOrNull() ?: record.conidExch().encode())
                        this.putExtra(
                            "atws.form.selectcontract.companySearchSecTypes",
                            this@OneCancelsAnotherOrderFragment.arguments
                                ?.getString("atws.form.selectcontract.companySearchSecTypes")
                        )
                        this.putExtra(
                            "atws.act.order.oca_group_id",
                            parentOrder?.localOrderId()
                        )

                        // Account data is added only when the parent order has order data, and the
                        // conid is converted with NumberUtils.toLong.
                        parentOrder?.orderData?.let { orderData ->
                            this.putExtra(
                                "atws.act.order.account.data",
                                OrderAccountData(
                                    orderData.accountId(),
                                    orderData.currency(),
                                    NumberUtils.toLong(orderData.conid())
                                )
                            )
                        }
                    }
                )
            }
        }
    }

    /**
     * Opens the order screen in OCA secondary edit mode. It passes the group id, the child's id,
     * contract, alternate contract, side kind and order data, so that screen edits this child
     * inside the group.
     */
    override fun editOcaChildOrder(childOrder: GroupOrder) {
        activity?.let { fragmentActivity ->
            RoRwSwitchLogic2.startActivityFromActivity(fragmentActivity) { context ->
                context.startActivity(
                    Intent(context, NavigationHub.getInstance().orderActivityClass()).apply {
                        val parentOrder = OcaGroup.getInstance().parentOrder
                        this.putExtra(
                            "atws.act.order.oca_group_id",
                            parentOrder?.localOrderId()
                        )
                        this.putExtra(
                            "atws.act.order.oca_child_order_id",
                            childOrder.localOrderId()
                        )
                        this.putExtra(
                            "atws.contractdetails.data",
                            childOrder.contract
                        )
                        this.putExtra(
                            "atws.contractdetails.data.previous",
                            childOrder.altContract
                        )
                        this.putExtra(
                            "atws.act.contractdetails.orderSide",
                            childOrder.orderType?.kind
                        )
                        this.putExtra(
                            "atws.act.order.orderData",
                            childOrder.orderData
                        )
                        this.putExtra(
                            "atws.activity.intent.is_in_oca_secondary_order_edit_mode",
                            true
                        )

                        parentOrder?.orderData?.let { orderData ->
                            this.putExtra(
                                "atws.act.order.account.data",
                                OrderAccountData(
                                    orderData.accountId(),
                                    orderData.currency(),
                                    NumberUtils.toLong(orderData.conid())
                                )
                            )
                        }
                    }
                )
            }
        }
    }

    /**
     * Each tag is used both by showDialog and by the matching result listener, so the two uses
     * must stay equal.
     */
    companion object {
        const val LOGGER_NAME = "OneCancelsAnotherOrderFragment"
        const val OCA_CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG = "OCA_CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG"
        const val DISCARD_OCA_ORDER_DIALOG_FRAGMENT_TAG = "DISCARD_OCA_ORDER_DIALOG_FRAGMENT_TAG"
    }
}
