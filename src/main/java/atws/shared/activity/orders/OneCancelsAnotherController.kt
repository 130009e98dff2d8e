/*
 * Runs the OCA section of an order entry row. It shows or hides the section from the security
 * types allowed by the rules response, draws the child orders held in the process-wide OcaGroup
 * singleton, and sends the section's buttons into validation and saving. The fields stagedOrders
 * and groupType are local copies of OcaGroup state, and applyValue compares them with the
 * singleton to decide when to redraw and notify the rows and the host. A click goes through
 * confirmAndSubmit, which may first show a dialog whose positive result comes back through
 * resultListener into validateAndSubmit. From there a changed request goes to the editor, or the
 * group is saved with this order as its parent and NavigationHub.requestPermissions is called,
 * whose RESULT_OCA_CHANGED result re-notifies the rows and the host.
 */
package atws.shared.activity.orders

import account.Account
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentResultListener
import atws.activity.orders.AttachedOrderType
import atws.activity.orders.OrderRowUtils
import atws.activity.orders.oca.OneCancelsAnotherGroupType
import atws.activity.orders.oca.OneCancelsAnotherRules
import atws.shared.app.BaseTwsPlatform
import atws.shared.persistent.OrderEntryIntro
import atws.shared.ui.StagedOcaFooterViewHolder
import atws.shared.util.BaseUIUtil
import atws.shared.util.RequestCodes
import dialogs.ConfirmDialogParams
import app.contract.select.ContractSelectedParcelable
import control.ConnectionController
import control.Record
import control.Side
import messages.InvalidDataException
import app.contracts.SecType
import app.navigation.NavigationHub
import app.orders.group.GroupOrder
import app.orders.group.OcaGroup
import orders.Order
import orders.OrderRulesResponse
import orders.OrderStatusSubscription
import app.elvozo.ElvoZoOrderListFragmentParams
import resources.LayoutIds
import resources.ViewIds
import text.StringUtils
import utils.JsonUtils
import utils.Logger
import utils.Logger2
import utils.SpannableTextUtils
import utils.dialog.TwsDialogFragment
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Controls OCA (One-Cancels-Another) UI behavior for order entry screens.
 * Manages group visibility, staged orders, and integration with order editing.
 */
class OneCancelsAnotherController(
    row: View,
    private val orderEditProvider: atws.shared.activity.orders.OrderEntryCallbacks,
    private val holder: BaseOrderEntryDataHolder?
) : ViewAttachController(row, orderEditProvider.getActivity()) {

    private val logger = Logger("OneCancelsAnotherController")

    /**
     * Holds one view, but onUpdate loops over the list, so further badges only need adding here.
     */
    private val badgeViews: List<View> = listOf(row.findViewById(ViewIds.ocaBadge))
    private val ocaButton: View? = row.findViewById(ViewIds.ocaButton)
    private val addButton: View? = row.findViewById(ViewIds.ocaAddButton)
    private val editButton: View? = row.findViewById(ViewIds.ocaEditButton)
    private val removeButton: View? = row.findViewById(ViewIds.ocaRemoveButton)
    private val ocaEditContainer: ViewGroup? = row.findViewById(ViewIds.ocaEditContainer)
    private val orderRowsContainer: ViewGroup = row.findViewById(ViewIds.ocaStagedOrders)
    private val pendingContainer: ViewGroup? = row.findViewById(ViewIds.ocaEditPanel)
    private val groupTypeView: StagedOcaFooterViewHolder = StagedOcaFooterViewHolder(row.findViewById(ViewIds.ocaFooter))
    private val pendingOrdersFrame: FrameLayout = row.findViewById(ViewIds.elvoZoOrders)
    private val ocaContainer: ViewGroup = row.findViewById(ViewIds.ocaContainer)
    /**
     * Filled by updateOcaVisibility and passed to NavigationHub.requestPermissions in
     * saveOcaGroup; null until updateOcaVisibility has run once.
     */
    private var allowedSecTypes: Array<String>? = null
    private var rulesResponse: OrderRulesResponse? = null
    /**
     * Set by showPendingOrders; while true, updateOcaVisibility keeps ocaContainer hidden even
     * when OCA is allowed.
     */
    private var isOcoGroup: Boolean = false

    /**
     * Taken from the singleton at construction; applyValue compares against these copies to detect
     * changes made elsewhere.
     */
    private var groupType: OneCancelsAnotherGroupType = OcaGroup.getInstance().getGroupType()
    private var stagedOrders: List<GroupOrder> = OcaGroup.getInstance().getChildOrderList()

    init {
        // Clear if parent changed (but not for secondary orders)
        if (!orderEditProvider.isOCASecondaryOrder()) {
            // Gets this entry's local order id so the shared group can react to a different
            // parent; a secondary order skips this, so opening one leaves its group untouched.
            OcaGroup.getInstance().clearIfParentChanged(orderEditProvider.localOrderId())
        }

        // Initialize UI
        ocaContainer.visibility = View.GONE
        // Both start hidden; updateOcaVisibility and showPendingOrders later decide which one
        // appears.
        pendingOrdersFrame.visibility = View.GONE
        ocaButton?.setOnClickListener { onOcaClick(it) }
        addButton?.setOnClickListener { onAddClick(it) }
        editButton?.setOnClickListener { onEditClick(it) }
        removeButton?.setOnClickListener { onRemoveClick(it) }

        // Initialize staged orders display
        renderStagedOrders()

        // Initialize group type
        val type: OneCancelsAnotherGroupType = OcaGroup.getInstance().getGroupType()
        groupTypeView.bind(StagedOcaFooterViewHolder.StagedOcaFooterBindParams(type))
    }
    /**
     * Declared after the init block, so it and activityLauncher are assigned only once init has
     * finished; init must not use either of them.
     */
    private val resultListener = FragmentResultListener { requestKey, result ->
        onDialogResult(requestKey, result)
    }
    private val activityLauncher = orderEditProvider.createActivityLauncher(
        ActivityResultCallback<ActivityResult> { result ->
            onActivityResult(result)
        }
    )

    /**
     * Reapplies the rules (from the holder, or the last cached response when there is no holder)
     * and then sets each badge from the OCA intro state.
     */
    override fun onUpdate() {
        updateRules(getRulesResponse())
        for (badgeView in badgeViews) {
            BaseUIUtil.setVisibleOrGone(
                badgeView,
                OrderEntryIntro.OCA.badgeCanBeShown()
            )
        }
    }

    /**
     * The argument is ignored; the shared OcaGroup is always the source of the values.
     */
    override fun applyValue(o: Any?) {
        onUpdate()
        val list: List<GroupOrder> = OcaGroup.getInstance().getChildOrderList()
        val type: OneCancelsAnotherGroupType = OcaGroup.getInstance().getGroupType()
        // The list is compared by equality and the type by identity. If a child was added on
        // another screen, the lists differ, so the rows are redrawn, the footer rebound and
        // listeners notified; with no change nothing is notified, so repeated updates don't
        // re-trigger getRows().onChange.
        if (stagedOrders != list || groupType !== type) {
            stagedOrders = list
            renderStagedOrders()
            groupType = type
            groupTypeView.bind(StagedOcaFooterViewHolder.StagedOcaFooterBindParams(OcaGroup.getInstance().getGroupType()))
            notifyOcaGroupChanged()
        }
    }

    /**
     * Hidden for secondary orders and whenever the shared group has no children.
     */
    override fun isVisible(): Boolean {
        return !orderEditProvider.isOCASecondaryOrder() && OcaGroup.getInstance().getChildOrderList().isNotEmpty()
    }

    fun notifyOcaGroupChanged() {
        getRows().onChange(this, true)
        orderEditProvider.onOcaGroupChanged()
    }

    /**
     * The holder's response wins; the cached field is read only when there is no holder, even
     * though updateRules stores into it in both cases.
     */
    fun getRulesResponse(): OrderRulesResponse? {
        return if (holder != null) {
            holder.getRulesResponse()
        } else {
            rulesResponse
        }
    }

    /**
     * Null when the provider is not an OrderEditHostAdapter; confirmAndSubmit then returns without
     * showing its dialog.
     */
    fun getEditFragment(): atws.shared.activity.orders.BaseOrderEditFragment<*, *>? {
        return (orderEditProvider as? atws.shared.activity.orders.OrderEditHostAdapter)?.fragment
    }

    fun getOcaHost(): atws.shared.activity.orders.AbstractOrderEditor? {
        val host: atws.shared.activity.orders.OrderEntryView2? = holder?.orderEntryHost
        return (host as? atws.shared.activity.orders.OrderEditHostAdapter)?.editor
    }

    /**
     * Edit mode follows the shared group: any child order switches the row to the add/edit/remove
     * controls.
     */
    fun updateRules(rulesResponse: OrderRulesResponse?) {
        this.rulesResponse = rulesResponse
        updateOcaVisibility(rulesResponse)
        val stagedOrders: List<GroupOrder> = OcaGroup.getInstance().getChildOrderList()
        setEditMode(stagedOrders.isNotEmpty())
    }

    fun updateOcaVisibility(rulesResponse: OrderRulesResponse?) {
        // The OCA rules are parsed as JSON from priceIncrementSpec; a missing spec gives null
        // rules and so an empty list of allowed types.
        val rules: OneCancelsAnotherRules? = rulesResponse?.priceIncrementSpec?.let {
            JsonUtils.fromJson(
                it,
                OneCancelsAnotherRules::class.java
            ) as OneCancelsAnotherRules?
        }
        // While sharedFlag is set, the fixed list of four codes in the companion replaces the
        // server rules.
        val ocaSecTypes = if (sharedFlag.get()) {
            OneCancelsAnotherController.ocaSecTypes
        } else {
            rules?.rule()?.secTypes() ?: emptyList()
        }
        this.allowedSecTypes = ocaSecTypes.toTypedArray()
        var showOca = false
        var ocaAllowed = false
        // holder.accountData is matched against the SecType values made from the codes; for
        // example codes for stock and options allow an entry whose accountData equals one of those
        // two SecType values.
        if (holder != null && !orderEditProvider.isOCASecondaryOrder()) {
            val secType = holder.accountData
            val secTypes = ocaSecTypes.map { code -> SecType.fromCode(code) }
            val canBeShown = secTypes.contains(secType)
            if (ocaSecTypes.isNotEmpty() && logger.extLogEnabled()) {
                logger.log(".checkOneCancelsAnotherVisibility secType: $secType, allowed ocaSecTypes: $ocaSecTypes, canBeShown: $canBeShown")
            }
            // Only new orders qualify; a preview-only entry counts as allowed but the section
            // stays hidden.
            if (canBeShown && holder.isNewOrder()) {
                ocaAllowed = true
                showOca = !holder.isPreviewOnly()
            }
        }
        ocaContainer.visibility = if (showOca && !isOcoGroup) View.VISIBLE else View.GONE
        // The holder enters edit mode when OCA is allowed even if hidden, e.g. in preview-only
        // mode.
        holder?.onEditModeChanged(showOca || ocaAllowed)
    }

    /**
     * ocaButton and ocaEditContainer swap: one is shown exactly when the other is gone.
     */
    fun setEditMode(editMode: Boolean) {
        BaseUIUtil.setVisibleOrGone(ocaButton, !editMode)
        BaseUIUtil.setVisibleOrGone(ocaEditContainer, editMode)
        val isNewOrder = holder?.isNewOrder() ?: false
        BaseUIUtil.setVisibleOrGone(removeButton, isNewOrder)
        BaseUIUtil.setVisibleOrGone(addButton, isNewOrder)
        // addButton ends up visible only for a new order that is not yet submitted; with no
        // holder, isNewOrder is false, so it is hidden.
        BaseUIUtil.setVisibleOrGone(
            addButton, isNewOrder && (holder == null || !holder.isSubmitted()))
        BaseUIUtil.setVisibleOrGone(pendingContainer, editMode)
    }

    /**
     * Nothing is staged when the holder is missing or cannot produce a parcel; otherwise the order
     * joins the shared group as a child.
     */
    fun stageOrderRequest(createOrderRequest: Order) {
        val parcel = holder?.toParcelable(OrderDataParcelable.ParcelableContext.SAVE_STATE)
        if (parcel != null) {
            val stagedOrder = GroupOrder.createChildOrder(
                orderEditProvider.localOrderId(),
                createOrderRecord(),
                getOrderSnapshot(),
                parcel,
                createOrderRequest
            )
            OcaGroup.getInstance().addChildOrder(stagedOrder)
        }
    }

    /**
     * Writes the same account, side and price into both the parcelled data and the request of
     * every child; null arguments are passed through as null.
     */
    fun updateStagedOrders(account: String?, side: Char?, price: Double?) {
        val stagedOrders: List<GroupOrder> = OcaGroup.getInstance().getChildOrderList()
        for (stagedOrder in stagedOrders) {
            val stagedOrderData: OrderDataParcelable = stagedOrder.getOrderData()
            stagedOrderData.setAccount(account)
            stagedOrderData.setSide(side?.toString())
            stagedOrderData.setPrice(price?.toString())
            val orderType: Order = stagedOrder.getOrderType()
            orderType.setAccount(account)
            orderType.setSide(side)
            orderType.setAveragePrice(price)
        }
    }

    /**
     * Reads the shared group directly, not the local stagedOrders copy, and keeps its order.
     */
    fun getStagedOrderRequests(): List<Order> {
        val stagedOrders: List<GroupOrder> = OcaGroup.getInstance().getChildOrderList()
        return stagedOrders.map { it.getOrderType() }
    }

    /**
     * Uses the local copy, which lags the shared group until applyValue has run.
     */
    fun hasStagedOrders(): Boolean {
        return stagedOrders.isNotEmpty()
    }

    /**
     * The section is building a group of staged orders (saved together as one group).
     */
    fun isOsaGroup(): Boolean = hasStagedOrders()

    fun getGroupTypeCode(): String {
        return OcaGroup.getInstance().getGroupType().codeName()
    }

    /**
     * Only result code 1 under the quantity-in-currency key continues to validateAndSubmit; any
     * other code or key is ignored.
     */
    private fun onDialogResult(requestId: String, bundle: Bundle) {
        when (bundle.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE")) {
            1 -> if (Logger2.areEqual(
                    "YOUR_ORDER_QUANTITY_CURRENTLY_CURRENCY_MUST_BE_SHARES",
                    requestId
                )
            ) {
                validateAndSubmit()
            }
        }
    }

    /**
     * confirmAndSubmit shows its dialog on getEditFragment()'s child manager, so this must be
     * called with that fragment for the result to reach resultListener.
     */
    fun registerResultListener(fragment: Fragment?) {
        fragment?.getChildFragmentManager()?.setFragmentResultListener(
            "YOUR_ORDER_QUANTITY_CURRENTLY_CURRENCY_MUST_BE_SHARES",
            fragment,
            resultListener
        )
    }

    /**
     * Order of checks: account selected, then holder verification for SaveOsaGroup, then request
     * building; the first failure is shown as a message and stops the flow.
     */
    fun validateAndSubmit() {
        val dataHolder = holder ?: return
        if (Account.isEmpty(dataHolder.account)) {
            orderEditProvider.showAccountNotSelectedDialog()
            return
        }
        val verificationMessage: String = dataHolder.verify(BaseOrderEntryDataHolder.VerificationType.SaveOsaGroup)
        if (StringUtils.isNotEmpty(verificationMessage)) {
            orderEditProvider.setMessageState(verificationMessage)
        } else {
            try {
                val request: Order = buildOrderRequest()
                val rootOrder = OcaGroup.getInstance().getParentOrder()
                // A request differing from the saved parent's request is handed to the editor;
                // only an unchanged request goes on to saveOcaGroup.
                if (!StringUtils.areEqual(request, rootOrder?.getOrderType())) {
                    getOcaHost()?.onOrderSet(request)
                } else {
                    saveOcaGroup()
                }
            } catch (e2: InvalidDataException) {
                orderEditProvider.setMessageState(e2.message)
            }
        }
    }

    /**
     * The OCA, add and edit buttons all take the same confirm-then-submit path.
     */
    private fun onOcaClick(view: View) {
        confirmAndSubmit()
    }

    private fun onAddClick(view: View) {
        confirmAndSubmit()
    }

    private fun onEditClick(view: View) {
        confirmAndSubmit()
    }

    /**
     * Removal is left to the provider's dialog; nothing changes here until it acts.
     */
    private fun onRemoveClick(view: View) {
        orderEditProvider.showOcaRemoveDialog()
    }

    fun saveOcaGroup() {
        if (holder == null) return
        val ocaNewBadge: OrderEntryIntro = OrderEntryIntro.OCA
        ocaNewBadge.close()
        ocaNewBadge.close()
        val activity: Activity? = orderEditProvider.getActivity()
        // Requires an activity and a parcel; buildStagedOrder builds the parcel again for the
        // parent order.
        if (activity != null && holder.toParcelable(OrderDataParcelable.ParcelableContext.SAVE_STATE) != null) {
            try {
                val stagedOrder: GroupOrder = buildStagedOrder(holder)
                // The current order becomes the group's parent before the next step is requested
                // with the allowed security types.
                OcaGroup.getInstance().setParentOrder(stagedOrder)
                NavigationHub.requestPermissions(activity, activityLauncher, allowedSecTypes)
            } catch (e2: InvalidDataException) {
                orderEditProvider.setMessageState(e2.message)
            }
        }
    }

    /**
     * When the holder is busy, a confirmation dialog is shown and this returns; the user's answer
     * comes back through onDialogResult. If the dialog could not be shown, validation proceeds at
     * once.
     */
    fun confirmAndSubmit() {
        val dataHolder = holder ?: return
        if (dataHolder.isBusy()) {
            val fragment: BaseOrderEditFragment<*, *> = getEditFragment() ?: return
            val manager: FragmentManager = fragment.childFragmentManager
            val dialog: TwsDialogFragment? = TwsDialogFragment.show(
                manager,
                ConfirmDialogParams.QUANTITY_IN_CURRENCY.toParams(),
                "YOUR_ORDER_QUANTITY_CURRENTLY_CURRENCY_MUST_BE_SHARES"
            )
            if (dialog != null) return
        }
        validateAndSubmit()
    }

    private fun buildOrderRequest(): Order {
        return orderEditProvider.createOrderRequest(true, false)
    }

    /** The contract the order had before (the order entry's template); none for a new order of the group. */
    private fun getOrderSnapshot(): ContractSelectedParcelable? {
        return orderEditProvider.orderTemplate
    }

    /**
     * applyValue then redraws the now-empty list and notifies, because the local copy still holds
     * the old children.
     */
    fun clearStagedOrders() {
        OcaGroup.getInstance().clearAll()
        applyValue(null)
    }

    fun createOrderRecord(): ContractSelectedParcelable {
        return ContractSelectedParcelable.fromRecord(orderEditProvider.recordOrSnapshot)
    }

    /**
     * Other result codes are ignored; handling is posted so it runs later rather than inside the
     * result callback.
     */
    private fun onActivityResult(activityResult: ActivityResult) {
        if (activityResult.resultCode == RequestCodes.RESULT_OCA_CHANGED) {
            BaseTwsPlatform.post {
                handleResultData(
                    activityResult,
                    this
                )
            }
        }
    }

    /**
     * Builds a parent entry, unlike stageOrderRequest which builds a child; an
     * InvalidDataException from buildOrderRequest reaches the caller.
     */
    fun buildStagedOrder(dataHolder: BaseOrderEntryDataHolder): GroupOrder {
        val parcel = dataHolder.toParcelable(OrderDataParcelable.ParcelableContext.SAVE_STATE)
        return GroupOrder.createParentOrder(
            orderEditProvider.localOrderId(),
            createOrderRecord(),
            parcel,
            buildOrderRequest()
        )
    }

    /**
     * Rebuilds every row from the local stagedOrders copy, so call it after that copy is updated.
     */
    fun renderStagedOrders() {
        orderRowsContainer.removeAllViews()
        val context: Context = orderRowsContainer.context
        val layoutInflater: LayoutInflater = LayoutInflater.from(context)
        for (o in stagedOrders.indices) {
            val stagedOrder: GroupOrder = stagedOrders[o]
            // Inflated without a parent, so layout params on the row's root in the layout file are
            // not applied.
            val row: View? = layoutInflater.inflate(LayoutIds.stagedOcaOrderRow, null)
            val snapshotRecord: Record =
                ConnectionController.getInstance().findRecord(stagedOrder.getContract().getItemName())
            row?.findViewById<TextView>(ViewIds.ocaOrderSymbol)?.setText(
                SpannableTextUtils.helper.buildBoldLabel(
                    SpannableTextUtils.helper.buildRecordKey(snapshotRecord),
                    BaseUIUtil.formatRecordValue(context, snapshotRecord)
                )
            )
            val orderDescription = stagedOrder.getStatusMessage()
            // An order of the group may have no side set (Order.getSide): its description then stays uncoloured.
            val side: Char? = stagedOrder.getOrderType().getSide()
            row?.findViewById<TextView>(ViewIds.ocaOrderDescription)?.setText(
                SpannableTextUtils.helper.highlightMatch(
                    context,
                    orderDescription,
                    side?.let { Side.fromCode(it) }
                )
            )
            val warningText: TextView? = row?.findViewById<TextView>(ViewIds.ocaOrderWarning)
            warningText?.setVisibility(if (StringUtils.isNotEmpty(stagedOrder.getWarning())) View.VISIBLE else View.GONE)
            warningText?.setText(stagedOrder.getWarning())
            // The amount sub-order is shown as profit taker and the price sub-order as stop loss;
            // either may be null.
            val takeProfit: Order? = stagedOrder.getOrderType().findAmountSubOrder()
            val symbol = stagedOrder.getSymbol()
            OrderRowUtils.showAttachedOrderInfo(
                row?.findViewById<TextView>(ViewIds.ocaProfitTaker),
                symbol,
                takeProfit,
                AttachedOrderType.PROFIT_TAKER
            )
            OrderRowUtils.showBulletText(row?.findViewById<TextView>(ViewIds.ocaProfitTakerDetails), stagedOrder.getExchange())
            val stopLoss: Order? = stagedOrder.getOrderType().findPriceSubOrder()
            OrderRowUtils.showAttachedOrderInfo(
                row?.findViewById<TextView>(ViewIds.ocaStopLoss),
                stagedOrder.getTimeInForce(),
                stopLoss,
                AttachedOrderType.STOP_LOSS
            )
            OrderRowUtils.showBulletText(row?.findViewById<TextView>(ViewIds.ocaStopLossDetails), stagedOrder.getLastPrice())
            // The divider is hidden only on the last row: with three children, rows 0 and 1 show
            // it and row 2 does not.
            row?.findViewById<View>(ViewIds.ocaOrderDivider)?.visibility = if (o == stagedOrders.size - 1) View.GONE else View.VISIBLE
            orderRowsContainer.addView(row)
        }
    }

    fun showPendingOrders(orderStatusRecord: OrderStatusSubscription) {
        // check if there are pending ocos
        val ocaGroupId: String? = orderStatusRecord.getOcaGroupId()
        // Any group id containing "oco-" counts, e.g. "oco-12" is true; a null id is false.
        isOcoGroup = ocaGroupId != null && ocaGroupId.contains("oco-")
        val fragmentManager: FragmentManager? = getEditFragment()?.getChildFragmentManager()
        var pendingOcosVisible = false
        if (fragmentManager != null) {
            if (isOcoGroup) {
                pendingOcosVisible = true
                val editor: AbstractOrderEditor? = getOcaHost()
                val orderId: Long? = editor?.getOrderIdValue()
                // The list fragment is shown only when the editor has an order id, but the frame
                // is made visible either way.
                if (orderId != null) {
                    NavigationHub.getMarketDataIntents().showFragment(
                        fragmentManager,
                        ElvoZoOrderListFragmentParams(
                            ocaGroupId!!,
                            orderId,
                            orderStatusRecord.getAccount()
                        ),
                        "PENDING_OCA_ORDER_LIST_FRAGMENT_TAG",
                        ViewIds.elvoZoOrders
                    )
                }
            } else {
                // Without an OCO group, any earlier list fragment under this tag is removed.
                NavigationHub.getMarketDataIntents()
                    .removeFragment(fragmentManager, "PENDING_OCA_ORDER_LIST_FRAGMENT_TAG")
            }
        }
        // Nothing is hidden when there are no pending orders; when they are shown, the OCA
        // container is hidden too.
        pendingOrdersFrame.visibility = if (pendingOcosVisible) View.VISIBLE else View.GONE
        if (pendingOcosVisible) {
            ocaContainer.visibility = View.GONE
        }
    }

    /**
     * Refreshes the parent of an existing group from the current entry; skipped for secondary
     * orders and when nothing is staged.
     */
    fun saveStagedOrder() {
        if (holder == null) return
        if (hasStagedOrders() && !orderEditProvider.isOCASecondaryOrder()) {
            try {
                val parentOrder: GroupOrder = buildStagedOrder(holder)
                OcaGroup.getInstance().updateParentOrder(parentOrder)
            } catch (e2: InvalidDataException) {
                orderEditProvider.setMessageState(e2.message)
            }
        }
    }

    companion object {
        /**
         * Mutable from any thread; updateOcaVisibility reads it each time it runs, so a change
         * applies at the next rules update.
         */
        @JvmStatic
        val sharedFlag = AtomicBoolean()
        private val ocaSecTypes: List<String> = listOf(
            SecType.STOCK.code,
            SecType.FUTURES.code,
            SecType.OPTIONS.code,
            SecType.FUTURES_OPTIONS.code
        )

        /**
         * Static and given the controller, so it only reads the result and calls back into that
         * instance.
         */
        private fun handleResultData(
            activityResult: ActivityResult,
            dataHolder: OneCancelsAnotherController
        ) {
            // Missing data, extras or flag all count as not modified, so no notification follows.
            val wasModified: Boolean = activityResult.getData()?.getExtras()
                ?.getBoolean("atws.act.order.orderData.oca.wasModified") ?: false
            if (wasModified) {
                dataHolder.notifyOcaGroupChanged()
            }
        }
    }
}
