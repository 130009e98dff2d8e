/*
 * Hosts the screen where a user builds or edits the conditions attached to an order and sends them
 * back to the calling activity. An OrderConditionsSubscription2, created from the fragment
 * arguments, owns the state; the fragment collects its state flow while started and renders each
 * OrderConditionsViewState into a RecyclerView, a done button and snackbars. One-shot events in
 * the state open dialogs, pickers or contract search, and each is followed by a clear call on the
 * subscription. Results from child dialogs and the search activity are routed back into
 * subscription methods, and returnWithResult serializes the final conditions to JSON and finishes
 * the activity.
 */
package atws.activity.orders.orderconditions

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.configmenu.ConfigMenuHost
import atws.shared.activity.configmenu.PageConfigContext
import atws.shared.ui.TwsToolbar
import atws.shared.util.BaseUIUtil
import atws.shared.util.FaqUtils
import atws.shared.util.RequestCodes
import atws.shared.util.SearchLauncher
import com.google.gson.GsonBuilder
import app.contracts.SecType
import dialogs.ConfirmDialogParams
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.TimeZone
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.resources2.ResourceStrings
import utils.DatePickerDialogFragment
import utils.DatePickerParams
import utils.TimePickerDialogFragment
import utils.TimePickerParams
import utils.TwsSnackbar
import utils.dialog.TwsDialogFragment

class OrderConditionsFragment : BaseFragment<OrderConditionsSubscription2>(), ConfigMenuHost {

    override fun loggerName() = "OrderConditionsFragment"

    /**
     * Nothing is set up here: views are bound in onViewCreatedGuarded and state lives in the
     * subscription.
     */
    override fun onCreateGuarded(savedInstanceState: Bundle?) = Unit

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_order_conditions, container, false)

    /**
     * These view fields are assigned only in onViewCreatedGuarded. Reading them earlier throws, so
     * render must only run from the collector started at the end of that method.
     */
    private lateinit var rvList: RecyclerView
    private lateinit var bottomPanel: View
    private lateinit var separator: View
    private lateinit var btnDone: Button
    private lateinit var progressBar: ProgressBar

    /**
     * Each snackbar is built once per view with btnDone as its view argument, then reused by
     * render and resultLauncher through show().
     */
    private lateinit var maxConditionsReachedSnackbar: TwsSnackbar
    private lateinit var notAllFieldsFilledSnackbar: TwsSnackbar
    private lateinit var standaloneLteTimeConditionErrorSnackbar: TwsSnackbar
    private lateinit var failedToAddConditionSnackbar: TwsSnackbar
    private lateinit var timeInThePastWasPickedSnackbar: TwsSnackbar

    /**
     * Backed by the same subscription instance as the fragment, so adapter callbacks and fragment
     * code act on one shared state.
     */
    private lateinit var adapter: OrderConditionsAdapter

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        // If there is no context, the method returns before any listener, field or collector is
        // set up, so render is never reached with unbound views.
        val context = context ?: return
        // The request key equals the dialog tag used when render shows the discard dialog. The
        // item id comes back under "EXTRA" inside the "EXTRA" bundle; only result code 1 disables
        // the matching condition, and any other code leaves it enabled.
        childFragmentManager.setFragmentResultListener(DISCARD_ORDER_CONDITION_DIALOG_FRAGMENT_TAG, this) { _, bundle ->
            val resultCode = bundle.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE")
            if (resultCode == 1) {
                bundle.getBundle("EXTRA")?.getString("EXTRA")?.let { id ->
                    val conditionCell = getOrCreateSubscription().findConditionCellById(id)
                    // The cell may already be gone from the list by the time the dialog answers,
                    // so a missing id is ignored.
                    if (conditionCell != null) {
                        getOrCreateSubscription().onItemEnabledChanged(conditionCell.conditionItemRefId, false)
                    }
                }
            }
        }
        // Shown by the done button. Result code 1 finishes with the result; any other code keeps
        // the user on the screen.
        childFragmentManager.setFragmentResultListener(MODIFICATION_DISCLAIMER_DIALOG_FRAGMENT_TAG, this) { _, bundle ->
            when (bundle.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE")) {
                1 -> returnWithResult()
            }
        }
        // The back callback is disabled before the back press is dispatched again, so the
        // dispatcher passes it to the next handler instead of reopening this dialog in a loop.
        childFragmentManager.setFragmentResultListener(CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG, this) { _, bundle ->
            when (bundle.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE")) {
                1 -> {
                    onBackPressedCallBack.isEnabled = false
                    activity?.onBackPressedDispatcher?.onBackPressed()
                }
            }
        }
        // The bottom sheet returns the item id and the chosen method id; if either is missing, the
        // selection is dropped.
        childFragmentManager.setFragmentResultListener("PriceMethodSelectorBottomSheetDialogFragment", this) { _, bundle ->
            val itemId = bundle.getString("ITEM_ID")
            val triggerMethodId = bundle.getString("SELECTED_PRICE_METHOD_ID")
            if (itemId != null && triggerMethodId != null) {
                getOrCreateSubscription().onPriceMethodSelected(itemId, triggerMethodId)
            }
        }
        // The month goes out as LocalDate.monthValue (1–12) in showDatePickerDialogFragment and is
        // read back into LocalDate.of, which expects the same 1–12 range.
        childFragmentManager.setFragmentResultListener("DatePickerDialogFragment", this) { _, bundle ->
            val datePickerParams = bundle.getParcelable<Parcelable>("DATE_PICKER_DIALOG_FRAGMENT_PARAMS") as? DatePickerParams
            if (datePickerParams != null) {
                val itemId = datePickerParams.itemId
                val date = LocalDate.of(datePickerParams.year, datePickerParams.month, datePickerParams.day)
                getOrCreateSubscription().onDateSelected(itemId, date)
            }
        }
        // Hour and minute come back as picked, with no zone attached; the subscription receives a
        // bare LocalTime for the item.
        childFragmentManager.setFragmentResultListener("TimePickerDialogFragment", this) { _, bundle ->
            val timePickerParams = bundle.getParcelable<Parcelable>("TIME_PICKER_DIALOG_FRAGMENT_PARAMS") as? TimePickerParams
            if (timePickerParams != null) {
                val itemId = timePickerParams.itemId
                val timeOfDay = LocalTime.of(timePickerParams.hour, timePickerParams.minute)
                getOrCreateSubscription().onTimeSelected(itemId, timeOfDay)
            }
        }
        rvList = view.findViewById(R.id.rvList)
        bottomPanel = view.findViewById(R.id.bottomPanel)
        separator = view.findViewById(R.id.separator)
        btnDone = view.findViewById(R.id.btnDone)
        progressBar = view.findViewById(R.id.progressBar)
        maxConditionsReachedSnackbar = TwsSnackbar(
            "max_conditions_reached_snackbar",
            this,
            btnDone,
            ResourceStrings.getString(R.string.MAX_NUMBER_OF_CONDITIONS_REACHED),
            5000,
            1000
        )
        notAllFieldsFilledSnackbar = TwsSnackbar(
            "not_all_fields_filled_snackbar",
            this,
            btnDone,
            ResourceStrings.getString(R.string.COND_ORDER_EMPTY_FIELDS_ERROR_MESSAGE_V2),
            5000,
            1000
        )
        standaloneLteTimeConditionErrorSnackbar = TwsSnackbar(
            "standalone_lte_time_condition_error_snackbar",
            this,
            btnDone,
            ResourceStrings.getString(R.string.STANDALONE_BEFORE_TIME_CONDITION_NOT_ALLOWED),
            5000,
            1000
        )
        // Registered against viewLifecycleOwner, so the callback is removed when the view is
        // destroyed and added again for a recreated view.
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, onBackPressedCallBack)
        failedToAddConditionSnackbar = TwsSnackbar(
            "failed_to_add_condition_snackbar",
            this,
            btnDone,
            ResourceStrings.getString(R.string.FAILED_TO_ADD_CONDITION),
            5000,
            1000
        )
        // This message is HTML-formatted and is parsed with Html.fromHtml before display. It uses
        // different numeric arguments from the other snackbars.
        timeInThePastWasPickedSnackbar = TwsSnackbar(
            "time_in_the_past_was_picked_snackbar",
            this,
            btnDone,
            Html.fromHtml(ResourceStrings.getString(R.string.SELECTED_DATE_AND_TIME_OCCUR_IN_THE_PAST), 0),
            6000,
            0
        )

        // With animations on, change animations are turned off so rebinding an edited cell does
        // not cross-fade it. With animations off, list updates apply instantly.
        if (getOrCreateSubscription().state.useListAnimations) {
            rvList.itemAnimator = DefaultItemAnimator().apply {
                supportsChangeAnimations = false
            }
        } else {
            rvList.itemAnimator = null
        }

        adapter = OrderConditionsAdapter(context, getOrCreateSubscription())
        // The keyboard is hidden first so any focused input loses focus before validation reads
        // the fields. If validation fails, nothing else happens and the subscription marks the
        // empty inputs.
        btnDone.setOnClickListener {
            hideSoftKeyboardAndClearCurrentFocus()
            if (getOrCreateSubscription().validateAndMarkEmptyInputs()) {
                var handled = false
                // The disclaimer is needed only when conditional cancellation is not allowed and
                // something changed. showDialog returns whether it handled the request; if it did
                // not, the result is returned at once, so the flow always reaches an exit.
                if (!getOrCreateSubscription().state.isConditionalCancellationAllowed && getOrCreateSubscription().isModified()) {
                    handled = TwsDialogFragment.showDialog(
                        childFragmentManager,
                        ConfirmDialogParams(
                            messageId = "207",
                            true,
                            title = ResourceStrings.getString(R.string.CONDITIONS_WARNING),
                            message = ResourceStrings.getString(R.string.CONDITIONAL_ORDERS_MODIFICATION_DISCLAIMER_V2),
                            positiveButtonLabel = ResourceStrings.getString(R.string.I_UNDERSTAND_AND_ACCEPT_V2)
                        ),
                        MODIFICATION_DISCLAIMER_DIALOG_FRAGMENT_TAG
                    )
                }
                if (handled.not()) {
                    returnWithResult()
                }
            }
        }
        rvList.adapter = adapter
        // Tapping the background or the toolbar dismisses the keyboard and clears focus from the
        // active input.
        view.setOnClickListener { hideSoftKeyboardAndClearCurrentFocus() }
        activity?.findViewById<TwsToolbar>(R.id.twsToolbar0)?.setOnClickListener { hideSoftKeyboardAndClearCurrentFocus() }

        // repeatOnLifecycle cancels collection when the view drops below STARTED and restarts it
        // on return, so render never touches views of a stopped screen. collectLatest drops a
        // pending state when a newer one arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                getOrCreateSubscription().stateFlow.collectLatest { state ->
                    render(state)
                }
            }
        }
    }

    /**
     * The arguments must carry OrderConditionsFragmentParams under ORDER_CONDITIONS_PARAMS, as
     * newInstance callers supply them; without it this throws instead of building an empty
     * subscription.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): OrderConditionsSubscription2 {
        val params = arguments?.getParcelable<OrderConditionsFragmentParams>(ORDER_CONDITIONS_PARAMS)
            ?: throw RuntimeException("OrderConditionsFragmentParams must be provided")
        return OrderConditionsSubscription2(key, params)
    }

    /**
     * Opening the three-dot menu also hides the keyboard so it does not cover the menu.
     */
    override fun beforeThreeDotMenuAction() {
        super.beforeThreeDotMenuAction()
        hideSoftKeyboardAndClearCurrentFocus()
    }

    /**
     * One ACTION entry that opens the conditional-orders FAQ page; configItemsPresent returning
     * true makes the menu show it.
     */
    override fun configItemsList(): List<PageConfigContext> = mutableListOf(
        PageConfigContext(
            R.string.ABOUT_CONDITIONAL_ORDERS,
            PageConfigContext.PageConfigType.ACTION,
            { FaqUtils.openFaqInActivity("conditional_mobile", ResourceStrings.getString(R.string.ABOUT_CONDITIONAL_ORDERS), false) },
            null,
            "AboutOrderConditions",
            R.drawable.ic_help_cropped
        )
    )

    override fun configItemsPresent() = true

    /**
     * Does nothing when the fragment is detached from its activity.
     */
    private fun hideSoftKeyboardAndClearCurrentFocus() {
        activity?.let {
            BaseUIUtil.hideSoftKeyboard(it)
            it.currentFocus?.clearFocus()
        }
    }

    /**
     * Registered in a property initializer because registerForActivityResult has to be called
     * before the fragment is created. Any non-OK result is ignored.
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            logger().log("resultLauncher $result.")
            if (result.resultCode == Activity.RESULT_OK) {
                // The item id and type key are read back from the same extra bundle that render
                // put into the search intent; if either is missing, the result is dropped without
                // a message.
                val availableConditionItemId =
                    result.data?.getBundleExtra("atws.activity.intent.query_contract_extra_bundle")?.getString(AVAILABLE_CONDITION_ITEM_ID)
                        ?: return@registerForActivityResult
                val availableConditionItemTypeKey =
                    result.data?.getBundleExtra("atws.activity.intent.query_contract_extra_bundle")?.getString(AVAILABLE_CONDITION_ITEM_TYPE_KEY)
                        ?: return@registerForActivityResult
                val conIdEx = result.data?.getStringExtra("atws.activity.conidExchange")
                var secType = result.data?.getStringExtra("atws.activity.secType")
                val symbol = result.data?.getStringExtra("atws.activity.shortSymbol")
                // A result without conIdEx cannot form a condition and shows the failure snackbar.
                // INSTRUMENTS_TRADED conditions also need both secType and symbol. Other types
                // accept them missing: empty strings become null before the holder is built, so ""
                // and null are treated the same.
                if (!conIdEx.isNullOrEmpty()) {
                    if (availableConditionItemTypeKey == OrderConditionType.INSTRUMENTS_TRADED.key && (secType.isNullOrEmpty() || symbol.isNullOrEmpty())) {
                        logger().err("resultLauncher instrument traded cell not enough info; conIdEx: $conIdEx; secType: $secType; symbol: $symbol")
                        failedToAddConditionSnackbar.show()
                    } else {
                        logger().log("resultLauncher tool search result arrived with conIdEx: $conIdEx; secType: $secType; symbol: $symbol")
                        secType = secType.takeIf { it.isNullOrEmpty().not() }
                        val newTrigger =
                            OrderConditionsToolSearchResultHolder(conIdEx, secType, symbol.takeIf { it.isNullOrEmpty().not() })
                        // The available condition is looked up by id at arrival time; if it no
                        // longer exists, nothing is added and no error is shown.
                        val availableCondition = getOrCreateSubscription().findAvailableConditionById(availableConditionItemId)
                        if (availableCondition != null) {
                            getOrCreateSubscription().onAddCondition(availableCondition, newTrigger)
                        }
                    }
                } else {
                    logger().err("resultLauncher no conIdEx present")
                    failedToAddConditionSnackbar.show()
                }
            }
        }

    /**
     * Enabled from the start; it intercepts back only to warn about unsaved edits in modify mode.
     */
    private val onBackPressedCallBack = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            context ?: return
            var handled = false
            // A confirmation appears only in modify mode with changes. Its wording depends on
            // whether the screen started empty: 210 with the selected-conditions-lost text,
            // otherwise 212 with the changes-lost text.
            if (getOrCreateSubscription().state.isModifyMode && getOrCreateSubscription().isModified()) {
                val wasEmptyList = getOrCreateSubscription().state.isStartedWithEmptyList
                handled = TwsDialogFragment.showDialog(
                    childFragmentManager,
                    ConfirmDialogParams(
                        messageId = (if (wasEmptyList) 210 else 212).toString(),
                        true,
                        title = ResourceStrings.getString(R.string.ARE_YOU_SURE_YOU_WANT_TO_GO_BACK),
                        message = ResourceStrings.getString(if (wasEmptyList) R.string.YOUR_SELECTED_CONDITIONS_WILL_BE_LOST else R.string.YOUR_CHANGES_WILL_BE_LOST),
                        positiveButtonLabel = ResourceStrings.getString(R.string.CONTINUE),
                        positiveButtonColorAttr = R.attr.bg_red
                    ),
                    CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG
                )
            }
            // With no dialog shown, the callback disables itself and re-dispatches back so the
            // default handling (or the next callback) runs. Left enabled, it would catch that
            // press again.
            if (handled.not()) {
                isEnabled = false
                activity?.onBackPressedDispatcher?.onBackPressed()
            }
        }
    }

    /**
     * Exactly one of progressBar and the content views is visible, decided by
     * isScreenReadyToDisplay. While the screen is not ready, the rest of the state, including
     * pending events, is not processed on this pass.
     */
    fun render(renderModel: OrderConditionsViewState) {
        rvList.isVisible = renderModel.isScreenReadyToDisplay
        bottomPanel.isVisible = renderModel.isScreenReadyToDisplay
        separator.isVisible = renderModel.isScreenReadyToDisplay
        btnDone.isVisible = renderModel.isScreenReadyToDisplay
        progressBar.isVisible = renderModel.isScreenReadyToDisplay.not()
        if (renderModel.isScreenReadyToDisplay) {
            // The context is needed below only to resolve the background color attribute.
            val context = context ?: return

            // Each event block below shows its UI once and then calls back into the subscription.
            // That new state is emitted without the event, which stops the next render from
            // showing it again.
            if (renderModel.showSelectedDateTimeOccurInThePastErrorEvent != null) {
                timeInThePastWasPickedSnackbar.show()
                getOrCreateSubscription().clearTimeInThePastErrorEvent()
            }
            if (renderModel.closeSoftKeyboardEvent != null) {
                hideSoftKeyboardAndClearCurrentFocus()
                getOrCreateSubscription().clearDatePickerDialog()
            }
            if (renderModel.showNotAllCellsFilledErrorEvent != null) {
                notAllFieldsFilledSnackbar.show()
                getOrCreateSubscription().clearSelectorSheet()
            }
            if (renderModel.showStandaloneLteTimeConditionErrorEvent != null) {
                standaloneLteTimeConditionErrorSnackbar.show()
                getOrCreateSubscription().clearOrItemSheet()
            }
            // The item id is attached so the dialog result listener can find the cell. If the
            // dialog cannot be shown, the condition is disabled right away, matching what a
            // positive answer would do.
            renderModel.showDiscardConditionDialogEvent?.let { event ->
                val dialogShown = TwsDialogFragment.showDialogWithArgs(
                    childFragmentManager,
                    ConfirmDialogParams(
                        messageId = "211",
                        true,
                        title = ResourceStrings.getString(R.string.DISCARD_ORDER_CONDITION),
                        message = ResourceStrings.getString(R.string.DISCARDED_CONDITIONS_WILL_BE_LOST),
                        positiveButtonLabel = ResourceStrings.getString(R.string.CONTINUE),
                        positiveButtonColorAttr = R.attr.bg_red
                    ),
                    DISCARD_ORDER_CONDITION_DIALOG_FRAGMENT_TAG,
                    bundleOf("EXTRA" to event.item.id)
                )
                if (dialogShown.not()) {
                    getOrCreateSubscription().onItemEnabledChanged(event.item.conditionItemRefId, false)
                }
                getOrCreateSubscription().clearConditionSheet()
            }

            // The picker starts from the item's current time or, if none, the current time in the
            // event's tzId zone.
            renderModel.showTimePickerEvent?.let { event ->
                showTimePickerDialogFragment(event.itemId, event.currentSelectedTime, event.tzId)
                getOrCreateSubscription().clearAndItemSheet()
            }
            renderModel.showDatePickerEvent?.let { event ->
                showDatePickerDialogFragment(event.itemId, event.currentSelectedDate, event.tzId)
                getOrCreateSubscription().clearDateSheet()
            }
            // A sheet already present under the tag, such as one restored after recreation, is not
            // shown a second time, but the event is still cleared.
            renderModel.showPriceTriggerSelectorEvent?.let { event ->
                val tag = "PriceMethodSelectorBottomSheetDialogFragment"
                if (childFragmentManager.findFragmentByTag(tag) == null) {
                    PriceMethodSelectorBottomSheetDialogFragment.create(
                        itemId = event.itemId,
                        priceMethods = event.priceMethods,
                        selectedPriceMethodId = event.selectedPriceMethodId
                    ).show(childFragmentManager, tag)
                }
                getOrCreateSubscription().clearPriceMethodSheet()
            }
            // The item id and type key travel in the extra bundle so resultLauncher can match the
            // picked contract to the condition. The current order contract's conidEx is also
            // passed. The company-search sec-type list is added only when the event carries a
            // filter.
            renderModel.showContractSearchEvent?.let { event ->
                logger().log("showContractSearchEvent")
                resultLauncher.launch(
                    SearchLauncher.createBaseIntent(requireActivity()).apply {
                        putExtra("atws.form.selectcontract.returnToParent", true)
                        putExtra(
                            "atws.activity.intent.query_contract_extra_bundle",
                            bundleOf(
                                AVAILABLE_CONDITION_ITEM_ID to event.itemId,
                                AVAILABLE_CONDITION_ITEM_TYPE_KEY to event.availableConditionItemTypeKey
                            )
                        )
                        putExtra("atws.activity.transparent", true)
                        event.secTypeFilter?.let {
                            putExtra("atws.form.selectcontract.companySearchSecTypes", SecType.joinCodes(it.toTypedArray()))
                        }
                        putExtra("atws.form.selectcontract.secTypeFilter", arrayOf(SecType.BAG.code))
                        putExtra("atws.selectcontract.title", ResourceStrings.getString(R.string.SEARCH_TITLE_CONDITION))
                        putExtra("atws.activity.conidExchange", renderModel.contractConidEx)
                    }
                )
                getOrCreateSubscription().clearSelectorDialog()
            }
            // Shows the max-conditions snackbar when the user tries to add a condition beyond the
            // limit.
            if (renderModel.attemptToAddConditionOverMaxLimitEvent != null) {
                maxConditionsReachedSnackbar.show()
                getOrCreateSubscription().clearErrorMessage()
            }
            // With at least one condition cell, the background uses bg_level_3; with none, it
            // falls back to the window background.
            view?.setBackgroundColor(
                BaseUIUtil.resolveColor(
                    context,
                    if (renderModel.hasConditionCells) R.attr.bg_level_3
                    else android.R.attr.windowBackground
                )
            )
            adapter.submitList(renderModel.list)
            // Enabled when the list started non-empty or now has a condition, and no item is
            // pending. Started empty with no cells gives false. Started with cells and all removed
            // gives true, so removing every condition can still be saved.
            btnDone.isEnabled = (renderModel.isStartedWithEmptyList.not() || renderModel.hasConditionCells)
                    && getOrCreateSubscription().hasPendingItems().not()
        }
    }

    /**
     * Called from the done button directly or after the modification disclaimer is accepted.
     * Without an activity, it only logs and nothing is returned.
     */
    private fun returnWithResult() {
        val activity = activity
        if (activity == null) {
            logger().err("FragmentActivity was null inside ${loggerName()}")
        } else {
            val intent = Intent()
            // The JSON extra is added only when the conditions produce a non-empty resultString.
            // The wasModified flag is always set, so callers can tell whether anything changed
            // even without JSON.
            getOrCreateSubscription().buildConditionsMessage().let { message ->
                if (message.conditions.resultString.isNotEmpty()) {
                    val json = GsonBuilder().disableHtmlEscaping().create().toJson(message)
                    intent.putExtra("atws.act.order.orderData.conditions.json", json)
                }
            }
            intent.putExtra("atws.act.order.orderData.conditions.wasModified", getOrCreateSubscription().isModified())
            activity.setResult(RequestCodes.ORDER_CONDITIONS_RESULT_CODE, intent)
            // The confirmation toast appears only when existing conditions were changed, not when
            // conditions were added to an empty list.
            if (getOrCreateSubscription().isModified() && getOrCreateSubscription().state.isStartedWithEmptyList.not()) {
                Toast.makeText(activity, ResourceStrings.getString(R.string.ORDER_CONDITIONS_UPDATED), Toast.LENGTH_SHORT).show()
            }
            activity.finish()
        }
    }

    /**
     * The initial date is the item's date or, if unset, today in the tzId zone. The picker opens
     * only if none is already showing under the tag.
     */
    private fun showDatePickerDialogFragment(itemId: String, currentSelectedDate: LocalDate?, tzId: String) {
        val tagDate = "DatePickerDialogFragment"
        // Current device time, taken as a ZonedDateTime in the device zone, then converted to the
        // same instant in tzId. Example: device at +02:00 showing 14:00 with tzId "-05:00" gives
        // 07:00 in that zone.
        val nowInTz = ZonedDateTime.of(LocalDateTime.now(), ZoneId.of(TimeZone.getDefault().id)).withZoneSameInstant(ZoneId.of(tzId))
        // Earliest selectable date: the current wall-clock time of the condition's zone, read in the device zone
        val minMills = nowInTz.withZoneSameLocal(ZoneId.of(TimeZone.getDefault().id)).toEpochSecond() * 1000
        val (year, month, dayOfMonth) = if (currentSelectedDate != null) {
            Triple(currentSelectedDate.year, currentSelectedDate.monthValue, currentSelectedDate.dayOfMonth)
        } else {
            Triple(nowInTz.year, nowInTz.monthValue, nowInTz.dayOfMonth)
        }
        if (childFragmentManager.findFragmentByTag(tagDate) == null) {
            DatePickerDialogFragment.create(
                DatePickerParams(itemId, year, month, dayOfMonth, minMills)
            ).show(childFragmentManager, tagDate)
        }
    }

    /**
     * The default time is the current hour and minute in tzId. With the device at 14:00 +02:00 and
     * tzId "-05:00", the picker starts at 07:00. A picker already showing under the tag is not
     * duplicated.
     */
    private fun showTimePickerDialogFragment(itemId: String, currentSelectedTime: LocalTime?, tzId: String) {
        val tagTime = "TimePickerDialogFragment"
        val (initialSelectedHours, initialSelectedMinutes) = if (currentSelectedTime != null) {
            Pair(currentSelectedTime.hour, currentSelectedTime.minute)
        } else {
            with(ZonedDateTime.of(LocalDateTime.now(), ZoneId.of(TimeZone.getDefault().id)).withZoneSameInstant(ZoneId.of(tzId))) {
                Pair(hour, minute)
            }
        }
        if (childFragmentManager.findFragmentByTag(tagTime) == null) {
            TimePickerDialogFragment.create(
                TimePickerParams(itemId, initialSelectedHours, initialSelectedMinutes)
            ).show(childFragmentManager, tagTime)
        }
    }

    /**
     * The three dialog tags double as fragment-result request keys, so a show call and its
     * listener must use the same constant. The two AVAILABLE_CONDITION keys are shared by the
     * search intent and resultLauncher.
     */
    companion object {
        const val DISCARD_ORDER_CONDITION_DIALOG_FRAGMENT_TAG = "DISCARD_ORDER_CONDITION_DIALOG_FRAGMENT_TAG"
        const val MODIFICATION_DISCLAIMER_DIALOG_FRAGMENT_TAG = "MODIFICATION_DISCLAIMER_DIALOG_FRAGMENT_TAG"
        const val CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG = "CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG"
        const val AVAILABLE_CONDITION_ITEM_ID = "AVAILABLE_CONDITION_ITEM_ID"
        const val AVAILABLE_CONDITION_ITEM_TYPE_KEY = "AVAILABLE_CONDITION_ITEM_TYPE_KEY"
        const val ORDER_CONDITIONS_PARAMS = "ORDER_CONDITIONS_PARAMS"

        /**
         * args must contain OrderConditionsFragmentParams under ORDER_CONDITIONS_PARAMS, or
         * createSubscription will throw.
         */
        fun newInstance(args: Bundle?): OrderConditionsFragment = OrderConditionsFragment().apply { arguments = args }
    }
}
