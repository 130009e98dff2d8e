/*
 * Presents a bottom sheet where the user picks a contract to sell (the primary, or "swapped",
 * side) and a contract to buy (the secondary, or "target", side), then opens a swap order preview
 * for that pair. All contract, account and quantity state lives in a SwapSubscription that
 * getSubscription creates lazily or that attachAsDelegateToParent takes from a parent. Changes
 * arrive through onDataModelChanged, which runs updateUi on the UI thread; updateUi re-reads the
 * loaded state of both sides and rebinds every view. Picking a contract launches a search activity
 * whose result carries a mirror string naming the side, and onActivityResult sends it to the
 * matching load call. A static flag plus a tag lookup in the companion keep a second sheet from
 * being shown while one is up.
 */
package atws.shared.orders.swap

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.transition.TransitionManager
import atws.activity.base.ActivityHost
import atws.activity.base.ActivityUiHost
import atws.activity.base.FragmentLogic
import atws.shared.account.AccountSelectionListener
import atws.shared.account.ExpandableAllocationDisplayMode
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.activity.orders.OrderDataParcelable
import atws.shared.activity.orders.OrderEntryUtils
import atws.shared.app.DefaultTradeAccountManager
import atws.shared.orders.preview.OrderPreviewBottomSheetDialogFragment
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.ui.component.EnhancedEditText
import atws.shared.ui.component.PrivacyDisplayMode
import atws.shared.ui.component.PrivacyModeTextView
import atws.shared.util.BaseUIUtil
import atws.shared.util.RequestCodes
import app.contract.select.ContractSelectedParcelable
import app.navigation.NavigationHub
import account.Account
import swap.SwapRecordData
import control.ConnectionController
import control.Features
import control.Record
import mktdata.FundExchangeType
import app.resources2.ResourceStrings
import resources.LayoutIds
import resources.StringIds
import resources.ViewIds
import text.StringUtils
import app.contracts.SecType
import orders.OrderRulesResponse
import orders.OrderTypeToken
import orders.TimeInForce
import contracts.QuotePersistentItem
import utils.Logger2
import utils.OptionalValue
import utils.ResultCallback
import utils.SnackbarHelper

/**
 * Implements ActivityHost so that m_logic (a FragmentLogic built on this fragment) can attach,
 * pause, resume and detach the subscription from the lifecycle callbacks below.
 */
class SwapBottomSheetDialogFragment : TwsBottomSheetDialogFragment(), ActivityHost {

    /**
     * Header layout that is switched between m_defaultConstraintSet and m_targetConstraintSet; it
     * stays null until onViewCreated finds it, and until then animateViewsIfNeeded does nothing.
     */
    private var m_header: ConstraintLayout? = null
    private var m_previewButton: View? = null

    private var m_sellOrderView: SwapOrderView? = null
    private var m_buyOrderView: SwapOrderView? = null
    private var m_swapIcon: View? = null
    private var m_swapTitle: TextView? = null
    private var m_swapDescription: TextView? = null

    /**
     * Cloned from the inflated header in onViewCreated, so it holds the layout as first drawn; it
     * is applied when no contract is loaded.
     */
    private val m_defaultConstraintSet = ConstraintSet()
    /**
     * Loaded from the swap_bottom_sheet_target layout in onViewCreated and applied once either
     * contract is loaded; onViewCreated also sets the HSBC disclaimer's visibility in it.
     */
    private val m_targetConstraintSet = ConstraintSet()

    private var m_accountSelector: View? = null
    private var m_accountDisplayNameTitle: PrivacyModeTextView? = null
    private var m_content: View? = null

    /**
     * Computed once, when the fragment is constructed. When it is false no account selector is
     * wired, m_accountDisplayNameTitle stays null and refreshAccountName does nothing.
     */
    private val m_hasMultipleAccounts = !ConnectionController.getInstance().allocationDataHolder.hasSingleAccount()

    private var m_yourPositionSize: TextView? = null

    /**
     * Built lazily by subscriptionKey and cleared in onDestroy, so a later call builds a new one
     * from whatever activity is then attached.
     */
    private var m_subscriptionKey: SubscriptionKey? = null
    /**
     * Null until getSubscription or attachAsDelegateToParent sets it; onDestroy clears it, and
     * isUsNativeFundSwap and locateSubscription read it without creating one.
     */
    private var m_subscription: SwapSubscription? = null

    // MFund content only
    private var m_quantityControlInputField: EnhancedEditText? = null
    private var m_quantityControlMinus: View? = null
    private var m_quantityControlPlus: View? = null
    private var m_quantityControlContainer: View? = null

    /**
     * Invisible view that takes focus away from the quantity input; moving focus here fires the
     * input's focus-loss listener, which commits the typed quantity.
     */
    private var m_hiddenFocusRequester: View? = null
    private var m_disclaimerHsbc: TextView? = null
    private var m_swapLinks: SwapOrderLinksView? = null

    override fun getActivityIfSafe(): FragmentActivity? = FragmentLogic.getSafeActivity(this)

    override fun getFragment(): Fragment = this

    /**
     * Both tag-taking overloads throw, so this class can only be shown through show(manager),
     * which always uses TAG and sets the displaying flag that canShow checks.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        throw UnsupportedOperationException("Call show(manager: FragmentManager) instead.")
    }

    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        throw UnsupportedOperationException("Call show(manager: FragmentManager) instead.")
    }

    /**
     * A null manager is ignored without error. m_isDisplaying is a companion field shared by all
     * instances, and onDismiss clears it again.
     */
    fun show(manager: FragmentManager?) {
        if (manager != null) {
            super.show(manager, TAG)
            m_isDisplaying = true
        }
    }

    /**
     * needAnimation starts a delayed transition on the header before the constraints change.
     * fromTarget=true applies the default set and false applies the target set. With several
     * accounts, the selector is made visible in both sets first, so switching sets never hides it;
     * the divider is set only in the default set. Example: updateUi passes fromTarget=!showLinks,
     * so when neither contract is loaded (showLinks false) the default set is applied.
     */
    private fun animateViewsIfNeeded(needAnimation: Boolean, fromTarget: Boolean = false) {
        m_header?.let {
            if (needAnimation) {
                TransitionManager.beginDelayedTransition(it)
            }
            if (m_hasMultipleAccounts) {
                val layout: Int = if (isFund)
                    ViewIds.fund_account_selector
                else
                    ViewIds.account_selector
                m_targetConstraintSet.setVisibility(layout, View.VISIBLE)
                m_defaultConstraintSet.setVisibility(layout, View.VISIBLE)
                m_defaultConstraintSet.setVisibility(ViewIds.account_row_divider, View.VISIBLE)
            }
            if (fromTarget) {
                m_defaultConstraintSet.applyTo(it)
            } else {
                m_targetConstraintSet.applyTo(it)
            }
        }
    }

    /**
     * Sends the raw text to the subscription and writes back whatever onQuantityTyped returns, so
     * the field always shows the subscription's value rather than the typed text. It runs on focus
     * loss and on the enter key.
     */
    private fun commitQuantityChange() {
        if (m_quantityControlInputField != null) {
            m_quantityControlInputField?.setText(
                getSubscription().onQuantityTyped(
                    m_quantityControlInputField!!.text.toString()
                )
            )
        }
    }

    /**
     * Hiding the keyboard and calling resetFocus first makes the focus-loss listener commit any
     * typed text before getQuantityText is read, so the field then shows the committed value.
     */
    private fun decrementQuantity() {
        val context = context
        BaseUIUtil.hideSoftInputFromBinder(context, m_quantityControlInputField?.windowToken)
        resetFocus()
        val quantity: String = getSubscription().getQuantityText()
        m_quantityControlInputField?.setText(quantity)
    }

    /**
     * The symbol is the primary record's underlying and is null when no primary controller or
     * record is loaded; this fragment is passed as host for the spannable builder.
     */
    private fun getSpannableMFundDescription(stringId: Int): CharSequence {
        val symbol: String? = getSubscription().primaryController?.recordData?.underlying

        val description: CharSequence =
                BaseUIUtil.getSpannableMFundDescription(stringId, symbol, this)

        return description
    }

    /**
     * Same focus-then-read order as decrementQuantity, so a pending typed value is committed
     * before the field is set to the subscription's maxQuantityText.
     */
    private fun incrementQuantity() {
        val context = context
        BaseUIUtil.hideSoftInputFromBinder(context, m_quantityControlInputField?.windowToken)
        resetFocus()
        val quantity: String = getSubscription().maxQuantityText
        m_quantityControlInputField?.setText(quantity)
    }

    /**
     * Finds the quantity widgets under swap_quantity_control and stores them;
     * updateQuantityControl later enables or hides them depending on isFund and whether the
     * primary is loaded.
     */
    private fun initQuantityControl(view: ViewGroup) {
        val quantityControl = view.findViewById<View>(ViewIds.swap_quantity_control)
        m_quantityControlContainer = quantityControl
        m_hiddenFocusRequester = quantityControl.findViewById(ViewIds.swap_quantity_focus_holder)
        val input = quantityControl.findViewById<EnhancedEditText>(ViewIds.swap_quantity_input)
        // Commits only when focus leaves the field, so partial typing is not sent on every
        // keystroke.
        input.onFocusChangeListener = View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
            if (hasFocus == false) {
                commitQuantityChange()
            }
        }
        input.setSelectAllOnFocus(true)
        // Back press moves focus to the hidden holder, which in turn commits the value through the
        // focus listener above.
        input.onBackPressedCallback { resetFocus() }
        // Enter commits the value and passes focus to m_hiddenFocusRequester.
        BaseUIUtil.setEnterKeyAction(
            input,
            { commitQuantityChange() },
            input.id,
            m_hiddenFocusRequester
        )
        m_quantityControlInputField = input
        val minus = quantityControl.findViewById<View>(ViewIds.swap_quantity_minus)
        minus.setOnClickListener { v: View? -> decrementQuantity() }
        m_quantityControlMinus = minus
        val plus = quantityControl.findViewById<View>(ViewIds.swap_quantity_plus)
        plus.setOnClickListener { v: View? -> incrementQuantity() }
        m_quantityControlPlus = plus
    }

    /**
     * The side comes from the secType argument that onCreateViewGuarded writes into the
     * subscription, so this reads correctly only after view creation.
     */
    private val isFund: Boolean
        get() = getSubscription().side == SecType.FUND

    /**
     * True only when a subscription already exists and its contract label equals the
     * NATIVE_US_FUND code; with no subscription or no label it returns false and creates nothing.
     */
    private val isUsNativeFundSwap: Boolean
        get() {
            var res = false
            m_subscription?.let {
                it.contractLabel?.let { label ->
                    res = label.equals(FundExchangeType.NATIVE_US_FUND.code())
                }
            }
            return res
        }

    /**
     * Rebuilds the sheet from subscription state; it is safe to call repeatedly. The title and
     * description follow four cases (both, primary only, secondary only, neither loaded), each
     * with fund and non-fund strings, and then each order view shows either bound data or a
     * loading, error or select state.
     */
    private fun updateUi() {
        refreshAccountName()

        val isPrimary: Boolean = getSubscription().isPrimaryLoaded()
        val isSecondary: Boolean = getSubscription().isSecondaryLoaded()
        val showLinks = isPrimary || isSecondary
        // Preview needs both contracts loaded, isContractChanged true and a non-empty default
        // account; the order views and links each need only one of these.
        val contractChanged = isPrimary && isSecondary && getSubscription().isContractChanged
        val defaultAccount = getSubscription().defaultAccount

        val accountEntitled = !Account.isEmpty(defaultAccount)

        m_previewButton?.isEnabled = contractChanged && accountEntitled

        m_buyOrderView?.isEnabled = accountEntitled
        m_sellOrderView?.isEnabled = accountEntitled
        m_swapLinks?.isEnabled = showLinks
        m_disclaimerHsbc?.isEnabled = showLinks

        if (getSubscription().isPrimaryLoaded() && getSubscription().isSecondaryLoaded()) {
            //both contracts are set
            val titleId: Int = if (isFund) StringIds.swap_title_both_fund else StringIds.swap_title_both
            m_swapTitle?.text = ResourceStrings.format(
                titleId,
                getSubscription().primaryController!!.recordData.underlying,
                getSubscription().secondaryController!!.recordData.underlying
            )
            // With both sides chosen, the title alone names the pair, so the description is
            // hidden.
            m_swapDescription?.visibility = View.GONE
        } else if (getSubscription().isPrimaryLoaded()) {
            //only primary is set
            val titleId: Int = if (isFund) StringIds.swap_title_from_fund else StringIds.swap_title_from
            m_swapTitle?.text = ResourceStrings.format(
                titleId,
                getSubscription().primaryController!!.recordData.underlying
            )
            if (isFund) {
                // Only the US native fund text gets LinkMovementMethod, so links inside that
                // spannable can be tapped.
                if (isUsNativeFundSwap) {
                    m_swapDescription?.text =
                        getSpannableMFundDescription(StringIds.swap_description_us_native_fund)
                    m_swapDescription?.movementMethod = LinkMovementMethod.getInstance()
                } else {
                    m_swapDescription?.text =
                        getSpannableMFundDescription(StringIds.swap_description_fund)
                }
            } else {
                val descriptionId = StringIds.swap_description_from
                m_swapDescription?.text = ResourceStrings.format(
                    descriptionId,
                    getSubscription().primaryController!!.recordData.underlying
                )
            }
            m_swapDescription?.visibility = View.VISIBLE
        } else if (getSubscription().isSecondaryLoaded()) {
            //only secondary is set
            val titleId: Int = if (isFund) StringIds.swap_title_to_fund else StringIds.swap_title_to
            m_swapTitle?.text = ResourceStrings.format(
                titleId,
                getSubscription().secondaryController!!.recordData.underlying
            )
            val descriptionId: Int = if (isFund) StringIds.swap_description_to_fund else StringIds.swap_description_to
            m_swapDescription?.text = ResourceStrings.format(
                descriptionId,
                getSubscription().secondaryController!!.recordData.underlying
            )
            m_swapDescription?.visibility = View.VISIBLE
        } else {
            //neither is set
            val titleId: Int = if (isFund) StringIds.swap_title_empty_fund else StringIds.swap_title_empty
            m_swapTitle?.text = ResourceStrings.getString(titleId)
            if (isFund) {
                // Despite its name this holds a string id: the empty-state fund description, which
                // differs for US native fund swaps.
                val securityTypeToCountryIdMap: Int = if (isUsNativeFundSwap)
                    StringIds.swap_description_empty_us_native_fund
                else
                    StringIds.swap_description_fund
                m_swapDescription?.text =
                    getSpannableMFundDescription(securityTypeToCountryIdMap)
                m_swapDescription?.visibility = View.VISIBLE
            } else {
                m_swapDescription?.text = ResourceStrings.getString(StringIds.swap_description_empty)
                m_swapDescription?.visibility = View.VISIBLE
            }
        }

        updateQuantityControl()

        val activity: FragmentActivity? = activity
        if (isPrimary) {
            // Binding is skipped while the fragment has no activity; the orderRules!! here assumes
            // a loaded primary always has order rules.
            if (activity != null) {
                val contract: SwapRecordData = getSubscription().primaryController!!.recordData
                val orderRules: OrderRulesResponse = getSubscription().primaryController!!.orderRules!!
                m_sellOrderView?.bindRecordSubtitle(activity, contract, orderRules)
                m_buyOrderView?.bindSoldRecord(
                    contract,
                    orderRules,
                    getSubscription().defaultAccount
                )
                // The position size line is shown only for funds with a non-empty independent
                // position; this method never hides it again.
                if (isFund) {
                    val yourPositionSizeTxt: String? = contract.independentPosition
                    if (StringUtils.isNotEmpty(yourPositionSizeTxt)) {
                        m_yourPositionSize?.visibility = View.VISIBLE
                        m_yourPositionSize?.text =
                            ResourceStrings.format(StringIds.swap_your_position_size, yourPositionSizeTxt)
                    }
                }
            }
        } else {
            // With the primary not loaded, the sell view shows loading, then error with the
            // primary status, otherwise a select prompt for the current side.
            if (getSubscription().isPrimaryLoading()) {
                m_sellOrderView?.setLoadingState(getSubscription().side)
            } else if (getSubscription().isPrimaryFailed()) {
                m_sellOrderView?.setErrorState(getSubscription().getPrimaryStatus())
            } else {
                m_sellOrderView?.setSelectState(getSubscription().side)
            }
        }
        if (isSecondary) {
            if (activity != null && m_buyOrderView != null) {
                val localAccount: Account? = getSubscription().defaultAccount
                val contract: SwapRecordData = getSubscription().secondaryController!!.recordData
                val orderRules: OrderRulesResponse = getSubscription().secondaryController!!.orderRules!!
                val soldContract: SwapRecordData? = getSubscription().primaryController?.recordData
                val soldOrderRules: OrderRulesResponse? = getSubscription().primaryController?.orderRules
                // The buy view also gets the sold contract and its rules, which may be null when
                // the primary is not loaded, together with isPrimary so it knows whether the sell
                // side is ready.
                m_buyOrderView!!.bindTargetRecord(
                    activity,
                    localAccount,
                    contract,
                    orderRules,
                    soldContract,
                    soldOrderRules,
                    isPrimary
                )
            }
        } else {
            // Same loading, error or select fallback as the sell side, using the secondary status.
            if (getSubscription().isSecondaryLoading()) {
                m_buyOrderView?.setLoadingState(getSubscription().side)
            } else if (getSubscription().isSecondaryFailed()) {
                m_buyOrderView?.setErrorState(getSubscription().getSecondaryStatus())
            } else {
                m_buyOrderView?.setSelectState(getSubscription().side)
            }
        }

        // Switches constraint sets only when the preview button's visibility disagrees with
        // showLinks, or before the button is bound. Example: the first contract loads while the
        // button is hidden, so false != true and the target set is applied with animation;
        // clearing both contracts later reverses it.
        if (m_previewButton == null || (m_previewButton?.visibility == View.VISIBLE) != showLinks) {
            val shouldAnimate = true
            animateViewsIfNeeded(shouldAnimate, !showLinks)
        }
    }

    /**
     * Prefers a subscription recreated by the replay intents for this key, so state can survive
     * recreation, and otherwise builds a fresh one; it never returns null.
     */
    override fun getSubscription(): SwapSubscription {
        if (m_subscription == null) {
            m_subscription =
                NavigationHub.getReplayIntents().createSubscription(subscriptionKey()) as SwapSubscription?
        }
        if (m_subscription == null) {
            m_subscription = SwapSubscription(subscriptionKey())
        }
        return m_subscription!!
    }

    /**
     * Reuses a child of the parent with the same key instead of registering a duplicate; if
     * several match, the last one wins. Otherwise this fragment's own subscription is added as a
     * child.
     */
    override fun attachAsDelegateToParent(parentSubscription: BaseSubscription) {
        val expectedKey: SubscriptionKey = subscriptionKey()
        var existingSubscription: SwapSubscription? = null
        val subs: MutableList<BaseSubscription?> = parentSubscription.childSubscriptions()
        for (sub in subs) {
            if (sub!!.key() == expectedKey) {
                existingSubscription = sub as SwapSubscription
            }
        }
        if (existingSubscription == null) {
            parentSubscription.addChildSubscription(getSubscription())
        } else {
            m_subscription = existingSubscription
        }
    }

    /**
     * Searches only the inflated sheet content, and returns null before onCreateViewGuarded has
     * run.
     */
    override fun findViewById(id: Int): View? {
        return if (m_content != null) {
            m_content!!.findViewById(id)
        } else null
    }

    /**
     * Returns the current subscription or null, without the lazy creation that getSubscription
     * does.
     */
    fun locateSubscription(): BaseSubscription? {
        return m_subscription
    }

    /**
     * The request code is not checked. The contract is routed by the MIRROR_DATA extra that
     * openContractSearch put on the intent and that the search is expected to send back. Any
     * missing piece is logged and the result is dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (intent != null) {
            val mirrorString: String? = intent.getStringExtra(MIRROR_DATA)
            if (StringUtils.isNotEmpty(mirrorString)) {
                val data: ContractSelectedParcelable? =
                    intent.getParcelableExtra("atws.contractdetails.data")
                if (data != null) {
                    val contract: QuotePersistentItem = data.quoteItem
                    // "swap" loads the sell side and "target" loads the buy side; any other value
                    // is only logged.
                    if (mirrorString == SWAP_INTENT_KEY) {
                        val conidEx = contract.conIdEx.conidEx()
                        selectSwappedPositionContract(conidEx)
                    } else if (mirrorString == TARGET_INTENT_KEY) {
                        val conidEx = contract.conIdEx.conidEx()
                        selectTargetPositionContract(conidEx)
                    } else {
                        Logger2.warn("Contract search has returned a contract without conidex.")
                    }
                } else {
                    Logger2.warn("Contract search has not returned a contract.")
                }
            } else {
                Logger2.warn("Contract search has not returned MIRROR_DATA string. Cannot detect if result is for Swapped or Target.")
            }
        } else {
            Logger2.warn("Contract search returned empty result.")
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaches the subscription through FragmentLogic once the fragment has a context.
        m_logic.attachSubscription()
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The side must be set before the view is built, because isFund, which onViewCreated
        // relies on, reads it.
        getSubscription().side =
            SecType.fromCode(
                arguments?.getString(
                    "atws.activity.secType"
                )
            )

        val content = inflater.inflate(LayoutIds.swap_bottom_sheet, container, false)
        m_content = if (content != null) {
            val environmentLabel = content.findViewById<TextView>(ViewIds.environment_label)
            BaseUIUtil.setEnvironmentLabel(environmentLabel)
            content
        } else null
        return m_content
    }

    /**
     * Can be called off the UI thread; if there is no safe activity, the update is skipped and not
     * queued.
     */
    fun onDataModelChanged() {
        getActivityIfSafe()?.runOnUiThread {
            updateUi()
        }
    }

    /**
     * Dropping key and subscription means a later getSubscription on this instance builds new
     * ones.
     */
    override fun onDestroy() {
        super.onDestroy()
        m_subscriptionKey = null
        m_subscription = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        m_logic.detachSubscriptionFromFragment()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Clears the shared flag so canShow allows the next sheet.
        m_isDisplaying = false
    }

    override fun onPause() {
        super.onPause()
        m_logic.onFragmentPause()
    }

    override fun onPrepareDialog(id: Int, dialog: Dialog?, args: Bundle?): Boolean {
        return false
    }

    override fun onResultCancel() {
        // currently we do nothing
    }

    override fun onResume() {
        super.onResume()
        m_logic.onFragmentResume()
    }

    /**
     * Saving state pauses the subscription through FragmentLogic, as onPause does.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        m_logic.onFragmentPause()
    }

    override fun onStop() {
        super.onStop()
        // FragmentLogic's destroy step runs at onStop; detaching from the fragment happens
        // separately in onDestroyView.
        m_logic.onFragmentDestroy()
    }

    /**
     * Binds views and listeners, prepares both constraint sets, loads any predefined target, links
     * an existing account chooser and then draws the sheet once with updateUi.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        BaseUIUtil.dimDialog(dialog)

        m_yourPositionSize = view.findViewById(ViewIds.your_position_size)

        val sellOrderView = view.findViewById<SwapOrderView>(ViewIds.sell_order_view)
        // For funds the sell side is fixed by the arguments, so it gets no search listener.
        if (!isFund) {
            sellOrderView.setOnClickListener { openContractSearch(SWAP_INTENT_KEY) }
        }
        m_sellOrderView = sellOrderView

        val buyOrderView = view.findViewById<SwapOrderView>(ViewIds.buy_order_view)
        buyOrderView.setOnClickListener { v -> openContractSearch(TARGET_INTENT_KEY) }
        m_buyOrderView = buyOrderView

        m_swapIcon = view.findViewById(ViewIds.swap_icon)
        val previewButton = view.findViewById<View>(ViewIds.preview_button)
        // A first tap while the quantity field has focus only moves focus, which commits the
        // quantity. Otherwise the sheet closes and a market DAY order with outside-RTH "false" is
        // passed to the preview with side 'S'.
        previewButton.setOnClickListener { v: View? ->
            if (m_quantityControlInputField!!.hasFocus()) {
                resetFocus()
            } else {
                dismiss()

                //default order data
                val orderData = OrderDataParcelable()
                // The !! calls here depend on updateUi having enabled the button only when an
                // account is set and both controllers are loaded.
                val localAccount = getSubscription().defaultAccount!!
                orderData.setAccount(localAccount.accountCode())
                orderData.setOrderType(OrderTypeToken.MARKET.code)
                orderData.setTimeInForce(TimeInForce.DAY.code)
                orderData.setOutsideRth("false")
                val qty = getSubscription().quantity
                orderData.setQuantity(qty?.toString())

                //desired final conidEx
                orderData.setTargetConidex(getSubscription().secondaryController!!.conidEx)
                val sellConidEx = getSubscription().primaryController!!.conidEx
                val buyConidEx = getSubscription().secondaryController!!.conidEx
                val sellSymbol = getSubscription().primaryController!!.recordData.underlying!!
                val sellControllerRule = getSubscription().primaryController!!.orderRules!!
                val previewSheet = OrderPreviewBottomSheetDialogFragment.newSwapOrderPreviewInstance(
                    sellConidEx,
                    buyConidEx,
                    sellSymbol,
                    orderData,
                    sellControllerRule,
                    'S',
                    isFund
                )
                previewSheet.show(parentFragmentManager)
            }
        }
        m_previewButton = previewButton
        m_swapTitle = view.findViewById(ViewIds.swap_title)
        m_swapDescription = view.findViewById(ViewIds.swap_description)
        // The fund and non-fund layouts use different selector views; only the non-fund one gets a
        // click listener.
        if (m_hasMultipleAccounts) {
            if (isFund) {
                val selector = view.findViewById<View>(ViewIds.fund_account_selector)
                if (selector != null) {
                    val accountTitle = selector.findViewById<PrivacyModeTextView>(ViewIds.account_display_name)
                    if (accountTitle != null) {
                        accountTitle.initPrivacyDisplayMode(privacyModeForAccountChooser)
                    }
                    m_accountDisplayNameTitle = accountTitle
                    selector.visibility = View.VISIBLE
                }
                m_accountSelector = selector
            } else {
                val selector = view.findViewById<View>(ViewIds.account_selector)
                if (selector != null) {
                    val accountTitle = selector.findViewById<PrivacyModeTextView>(ViewIds.account_display_name)
                    if (accountTitle != null) {
                        accountTitle.initPrivacyDisplayMode(privacyModeForAccountChooser)
                    }
                    m_accountDisplayNameTitle = accountTitle
                    // A tap asks the trade account manager for the default account without
                    // blocking; DefaultAccountCallback then opens the account chooser.
                    selector.setOnClickListener {
                        val manager: OptionalValue<*> = DefaultTradeAccountManager.getInstance()
                        manager.ifPresent { accountManager ->
                            (accountManager as DefaultTradeAccountManager).requestDefaultAccount(
                                OptionalValue.of(defaultAccountGetCallback),
                                false
                            )
                        }
                    }
                    selector.visibility = View.VISIBLE
                }
                m_accountSelector = selector
            }
            refreshAccountName()
        }
        m_header = view.findViewById(ViewIds.header)
        initQuantityControl(view as ViewGroup)
        // The clone must follow the lookup of the header; a null header here would leave the
        // default set empty.
        m_defaultConstraintSet.clone(m_header)
        m_targetConstraintSet.load(context, LayoutIds.swap_bottom_sheet_target)

        val links = view.findViewById<SwapOrderLinksView?>(ViewIds.swap_links)
        links?.bindDisclaimer(isFund, Features.isHsbcMode(), true) {
            SwapLegalDisclosuresBottomSheetFragment.showSwapLegalDisclaimer(parentFragmentManager, isFund)
        }
        m_swapLinks = links

        val disclaimer = view.findViewById<TextView>(ViewIds.disclaimer_hsbc)
        if (disclaimer != null && Features.isHsbcMode()) {
            disclaimer.setOnClickListener {
                SwapLegalDisclosuresBottomSheetFragment.showSwapLegalDisclaimer(parentFragmentManager, isFund)
            }
        }
        m_disclaimerHsbc = disclaimer
        // The target set controls the HSBC disclaimer, so it appears only in HSBC mode once a
        // contract is loaded.
        m_targetConstraintSet.setVisibility(
            ViewIds.disclaimer_hsbc,
            if (Features.isHsbcMode()) View.VISIBLE else View.GONE
        )

        // When restoring with a contract already loaded, the target layout is applied at once with
        // no animation.
        if (savedInstanceState != null && (getSubscription().isSecondaryLoaded() || getSubscription().isPrimaryLoaded())) {
            val needAnimation = false
            animateViewsIfNeeded(needAnimation)
        }

        // A predefined target conidex from the arguments is loaded here; the predefined sell
        // conidExchange is loaded only from onAccountChanged.
        val conidEx = arguments?.getString("atws.activity.impact.preview.target_conidex", null)
        if (conidEx != null) {
            getSubscription().loadSecondaryConid(conidEx)
        }

        // Re-links an account chooser sheet that may already exist to this instance's listener, so
        // a selection made there reaches this fragment.
        val supportFragmentManager = activity?.supportFragmentManager
        if (supportFragmentManager != null) {
            Oe2AccountBottomSheetDialogFragment.updateListener(
                supportFragmentManager,
                m_accountChooserListener
            )
        }

        updateUi()

        // Attaches snackbar display to this fragment and its view.
        SnackbarHelper().attach(this, view)
    }

    /**
     * The key joins the class name with the hosting activity's key when an activity is attached,
     * so each activity gets its own swap subscription; without an activity only the class name is
     * used. The cast assumes the activity is an ActivityUiHost.
     */
    fun subscriptionKey(): SubscriptionKey {
        if (m_subscriptionKey == null) {
            val activity = activity
            if (activity != null) {
                val activityKey = (activity as ActivityUiHost).createSubscriptionKey()
                m_subscriptionKey =
                    SubscriptionKey(SwapBottomSheetDialogFragment::class.java.name, activityKey)
            } else {
                m_subscriptionKey =
                    SubscriptionKey(SwapBottomSheetDialogFragment::class.java.name)
            }
        }
        return m_subscriptionKey!!
    }

    /**
     * Chooses the swap or target search activity by mirror string and passes the current primary
     * conid and symbol, plus the fund family conidex and the US native flag for funds. The mirror
     * string comes back in the result intent for onActivityResult.
     */
    private fun openContractSearch(mirrorString: String) {
        val formIntent: Intent = if (mirrorString == SWAP_INTENT_KEY) {
            Intent(context, NavigationHub.getLaunchIntents().swapContractSearchActivity())
        } else {
            Intent(context, NavigationHub.getLaunchIntents().targetContractSearchActivity())
        }
        formIntent.putExtra("atws.activity.transparent", true)
        formIntent.putExtra("atws.form.selectcontract.returnToParent", true)
        formIntent.putExtra(SWAP_CONTRACT_SEARCH, true)
        formIntent.putExtra(
            SWAP_CONID,
            getSubscription().primaryController?.recordData?.conid
        )
        formIntent.putExtra(
            SWAP_SYMBOL,
            getSubscription().primaryController?.recordData?.shortSymbol
        )
        formIntent.putExtra(MIRROR_DATA, mirrorString)
        if (isFund) {
            formIntent.putExtra(
                FUND_FAMILY_CONIDEX,
                getSubscription().primaryController?.recordData?.conidExch
            )
            formIntent.putExtra("atws.mfund.exchange.isusnativefundswap", isUsNativeFundSwap)
        }

        startActivityForResult(formIntent, RequestCodes.SELECT_CONTRACT)
    }

    private val privacyModeForAccountChooser: PrivacyDisplayMode
        get() = PrivacyDisplayMode.NORMAL

    /**
     * With no default account, shows Account.NONE's display name.
     */
    private fun refreshAccountName() {
        val accountTitleView = m_accountDisplayNameTitle
        if (accountTitleView != null) {
            val acctName: String =
                getSubscription().defaultAccount?.displayName() ?: Account.NONE.displayName()
            accountTitleView.setText(acctName)
        }
    }

    private fun resetFocus() {
        m_hiddenFocusRequester?.requestFocus()
    }

    /**
     * Removing the conidExchange argument stops onAccountChanged from loading the predefined sell
     * contract over the user's choice later.
     */
    private fun selectSwappedPositionContract(conidEx: String) {
        val args = arguments
        args?.remove("atws.activity.conidExchange")
        getSubscription().loadConidExchange(conidEx)
        updateUi()
    }

    /**
     * Drops the predefined target argument so it cannot be reapplied after the user picks a
     * different target.
     */
    private fun selectTargetPositionContract(conidEx: String) {
        val args = arguments
        args?.remove("atws.activity.impact.preview.target_conidex")
        getSubscription().loadSecondaryConid(conidEx)
        updateUi()
    }

    /**
     * Only funds show the quantity control, and it is enabled only with a loaded primary; then the
     * field shows the subscription's formatted quantity.
     */
    private fun updateQuantityControl() {
        if (isFund) {
            val localPositionSelected: Boolean = getSubscription().isPrimaryLoaded()
            m_quantityControlInputField?.let {
                it.isEnabled = localPositionSelected
                if (localPositionSelected) {
                    it.setText(getSubscription().getFormattedQuantity())
                }
            }
            m_quantityControlMinus?.isEnabled = localPositionSelected
            m_quantityControlPlus?.isEnabled = localPositionSelected
            m_quantityControlContainer?.visibility = View.VISIBLE
        } else {
            m_quantityControlContainer?.visibility = View.GONE
        }
    }

    /**
     * Lifecycle helper for this host; onAttach first uses it, after the field initializers have
     * run.
     */
    private val m_logic = FragmentLogic(this)

    /**
     * Shared by the account chooser shown from DefaultAccountCallback and by the one re-linked in
     * onViewCreated.
     */
    private val m_accountChooserListener = AccountChooserListener(this)

    private val defaultAccountGetCallback: DefaultAccountCallback =
        DefaultAccountCallback(this)


    /**
     * Sends chooser selections to onAccountChanged; cancelling leaves the account unchanged.
     */
    private class AccountChooserListener(private val fragment: SwapBottomSheetDialogFragment) :
        AccountSelectionListener {

        override fun onCancel() {}

        override fun onAccountSelected(account: Account?) {
            val accountOpt: OptionalValue<*> = OptionalValue.ofNullable(account)
            fragment.onAccountChanged(accountOpt)
        }

        // Names come from the primary controller's order rules, which are null until the primary
        // is loaded.
        override fun accountDisplayNames(): List<*> =
            OrderEntryUtils.getAccountDisplayNames(fragment.getSubscription().primaryController?.orderRules)
    }

    /**
     * Both outcomes end in showAccountChooser; on failure it is shown without a default selection,
     * so the user can still choose.
     */
    private class DefaultAccountCallback(private val fragment: SwapBottomSheetDialogFragment)  :
        ResultCallback<Any?> {
        override fun fail(errorMsg: String?) {
            fragment.logger().err(".defaultAccountGetCallback.fail Reason: $errorMsg")
            showAccountChooser(null)
        }

        override fun done(codeResult: Any?) {
            onDefaultAccountLoaded(codeResult as DefaultTradeAccountManager.AccountSelection)
        }

        fun onDefaultAccountLoaded(result: DefaultTradeAccountManager.AccountSelection) {
            val defaultAccount: Account? = result.account
            fragment.logger().err(".defaultAccountGetCallback.done defaultAccount: $defaultAccount")
            showAccountChooser(result)
        }

        /**
         * Does nothing without an activity. The primary account is the subscription's default or
         * else the connection's current account; the result's account becomes the secondary, and
         * hidden accounts are shown only when the result says it is primary.
         */
        fun showAccountChooser(result: DefaultTradeAccountManager.AccountSelection?) {
            val fragmentManager: FragmentManager? = fragment.activity?.supportFragmentManager
            if (fragmentManager == null) {
                return
            }
            val localAccount: Account? =
                fragment.getSubscription().defaultAccount ?: ConnectionController.getInstance().currentAccount()
            val primaryAccount: OptionalValue<Account> = OptionalValue.ofNullable(localAccount)
            val args: Oe2AccountBottomSheetDialogFragment.ChooserArgs =
                Oe2AccountBottomSheetDialogFragment.ChooserArgs()
                    .setPrimaryAccounts(primaryAccount)
                    .setShowAll(true)
                    .setShowHeader(true)
                    .setDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT)
                    .setSecondaryAccounts(OptionalValue.ofNullable(if (result != null) result.account else null))
                    .setShowHidden(result != null && result.isPrimary())
                    .setShowBadges(true)
                    .setAllowSelection(true)
            Oe2AccountBottomSheetDialogFragment.showIfNeeded(
                fragmentManager,
                args,
                fragment.m_accountChooserListener
            )
        }
    }

    /**
     * Stores the new account and clears both controllers, so both sides must be loaded again for
     * that account. If the previous account was empty and the new one is not, the predefined
     * conidExchange argument is loaded once and removed. Example: a sheet opened from a position
     * before any account is set loads that position only after the first selection.
     */
    fun onAccountChanged(accountOpt: OptionalValue<*> /* Account */) {
        val prevAccount = getSubscription().defaultAccount
        getSubscription().defaultAccount = accountOpt.orElse(null) as Account?
        getSubscription().secondaryController = null
        getSubscription().primaryController = null
        onDataModelChanged()
        if (Account.isEmpty(prevAccount)) {
            arguments?.let {
                val conidex = it.getString("atws.activity.conidExchange", null)
                if (conidex != null && getSubscription().primaryController == null && !Account.isEmpty(getSubscription().defaultAccount)) {
                    getSubscription().loadConidExchange(conidex)
                    arguments?.remove("atws.activity.conidExchange")
                }
            }
        }
    }

    companion object {

        /**
         * Used by show(manager) and isDisplaying to find an existing sheet.
         */
        private const val TAG = "ImpactSwapBottomSheetDialogFragment"

        private const val SWAP_CONTRACT_SEARCH = "atws.form.selectcontract.swap_contract_search"
        private const val SWAP_CONID = "atws.form.selectcontract.swap_conid"
        private const val SWAP_SYMBOL = "atws.form.selectcontract.swap_symbol"
        private const val MIRROR_DATA = "atws.form.selectcontract.mirror_data"
        private const val FUND_FAMILY_CONIDEX = "atws.form.selectcontract.fund_family_conidex"

        /**
         * Mirror strings telling which side a contract search result belongs to.
         */
        private const val SWAP_INTENT_KEY = "swap"
        private const val TARGET_INTENT_KEY = "target"

        private const val SUPPORTS_PRIVACY_MODE = false

        /**
         * One flag for the whole process: set by show(manager) and cleared in onDismiss.
         */
        private var m_isDisplaying = false

        /**
         * A record with a position, or a fund record, opens with a fixed sell side and its sec
         * type; a combo opens empty; any other record opens with a fixed buy side.
         */
        @JvmStatic
        fun showContractDialog(record: Record, fm: FragmentManager?) {
            if (canShow(fm)) {
                if (record.hasPosition() || SecType.isFundRecord(record)) {
                    //Swapped must be set. Swapping from position.
                    val swappedConidEx = record.conidEx()
                    val side = record.secTypeObj()
                    newPredefinedSellInstance(swappedConidEx, side).show(fm)
                } else {
                    if (record.conidExchange().isCombo) {
                        SwapBottomSheetDialogFragment().show(fm)
                    } else {
                        //Target must be set. Swapping into position.
                        newPredefinedBuyInstance(record.conidEx()).show(fm)
                    }
                }
            }
        }

        @JvmStatic
        fun showDialog(fm: FragmentManager?) {
            if (canShow(fm)) {
                SwapBottomSheetDialogFragment().show(fm)
            }
        }

        /** Opens an empty swap sheet, as showDialog does. */
        @JvmStatic
        fun open(fm: FragmentManager?) = showDialog(fm)

        /**
         * Only non-empty conidexes are put into the arguments, so either side may be left open.
         */
        @JvmStatic
        fun showPredefinedContractsDialog(
            swapped: String?,
            target: String?,
            fm: FragmentManager?
        ) {
            if (canShow(fm)) {
                val i = SwapBottomSheetDialogFragment()
                val args = Bundle()
                if (StringUtils.isNotEmpty(swapped)) {
                    args.putString("atws.activity.conidExchange", swapped)
                }
                if (StringUtils.isNotEmpty(target)) {
                    args.putString("atws.activity.impact.preview.target_conidex", target)
                }
                i.arguments = args
                i.show(fm)
            }
        }

        /**
         * The target goes under the key that onViewCreated reads to load the secondary.
         */
        @JvmStatic
        private fun newPredefinedBuyInstance(target: String?): SwapBottomSheetDialogFragment {
            val i = SwapBottomSheetDialogFragment()
            val args = Bundle()
            args.putString("atws.activity.impact.preview.target_conidex", target)
            i.arguments = args
            return i
        }

        /**
         * Sets the sell conidExchange and the sec type; the sec type decides isFund.
         */
        @JvmStatic
        private fun newPredefinedSellInstance(
            target: String?,
            side: SecType
        ): SwapBottomSheetDialogFragment {
            val i = SwapBottomSheetDialogFragment()
            val args = Bundle()
            args.putString("atws.activity.conidExchange", target)
            args.putString("atws.activity.secType", side.getCode())
            i.arguments = args
            return i
        }

        /**
         * True while the static flag is set or while a fragment with TAG exists in the given
         * manager.
         */
        fun isDisplaying(fm: FragmentManager?): Boolean {
            return m_isDisplaying || fm?.findFragmentByTag(TAG) is SwapBottomSheetDialogFragment
        }

        /**
         * Refuses to show when the manager is not safe for transactions or a swap sheet is already
         * up.
         */
        private fun canShow(fm: FragmentManager?): Boolean {
            return FragmentLogic.isManagerSafe(fm) && !isDisplaying(fm)
        }
    }
}
