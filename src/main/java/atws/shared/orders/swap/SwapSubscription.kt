/*
 * Holds the state behind a swap screen: a primary controller for the contract swapped from, a
 * secondary one for the contract swapped into, the default trading account, and a working
 * quantity. onSubscribe reloads any existing controllers and asks the default trade account
 * manager for an account. If the manager is absent, or it confirms the current account,
 * loadConidExchange builds the primary controller from the fragment's conidExchange argument. The
 * quantity is seeded from the primary contract's independent position, then changed by typing or
 * by stepping with the order rules' size increment, and every change is kept in lastQuantity.
 * Controllers push updates to the attached SwapBottomSheetDialogFragment through refreshView, and
 * onUnsubscribe leaves them in place for the next subscribe.
 */
package atws.shared.orders.swap

import account.Account
import account.AccountSelectionListener
import atws.activity.base.IBaseFragment
import atws.shared.activity.base.ActivityHost
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.orders.OrderEntryUtils
import atws.shared.activity.orders.OrderSubscriptionLogic2
import atws.shared.app.DefaultTradeAccountManager
import atws.shared.app.DefaultTradeAccountManager.AccountSelection
import atws.shared.ui.component.AccountWarnings
import atws.shared.util.BaseUIUtil
import app.contracts.ConidExchange
import app.contracts.SecType
import control.ConnectionController
import app.resources2.ResourceStrings
import app.navigation.NavigationHub
import orders.OrderRulesResponse
import orders.OrderTypeToken
import portfolio.PositionUtils
import app.recent.RecentVisitedHelper
import resources.StringIds
import swap.SwapRecordData
import text.StringUtils
import utils.Logger2
import utils.OptionalValue
import utils.ResultCallback

class SwapSubscription(key: BaseSubscription.SubscriptionKey) : ActivityHost(key) {
    /**
     * Replaced by loadConidExchange only when the contract or account differs; its order rules
     * drive quantity formatting, stepping and validation.
     */
    var primaryController: SwapContractController? = null
    /**
     * Replaced by loadSecondaryConid under the same contract-or-account rule as the primary
     * controller.
     */
    var secondaryController: SwapContractController? = null

    /**
     * Null until quantity is first read after the primary has loaded. It is never cleared in this
     * class, so a recreated primary controller keeps the user's value.
     */
    private var lastQuantity: Double? = null
    /**
     * In this class it is assigned only in init, and it is handed to every new controller; a
     * controller whose account differs from it gets recreated on the next load call.
     */
    var defaultAccount: Account?
    var side: SecType = SecType.UNKNOWN

    init {
        defaultAccount = findDefaultAccount()
    }

    override fun loggerName(): String {
        return "SwapSubscription"
    }

    fun loadConidExchange(conidEx: String) {
        // Recreate the controller when the contract or the account has changed
        if (StringUtils.notEqual(
                primaryController?.conidEx,
                conidEx
            ) || StringUtils.notEqualObjects(primaryController?.getAccount(), defaultAccount)
        ) {
            // The old controller is unsubscribed before it is dropped, then the new one is loaded
            // and recorded as a visit.
            primaryController?.unsubscribe()
            val controller = LoadedContractController(conidEx, this, defaultAccount)
            primaryController = controller
            // subscribeContract reads recordData.secType right after loadData, so it records
            // whatever type is present at that moment, which may be null.
            controller.loadData()
            subscribeContract(conidEx, controller)
        }
    }

    /**
     * Same replace-if-changed rule as loadConidExchange, but the controller also checks the target
     * type against the selected side.
     */
    fun loadSecondaryConid(conidEx: String) {
        if (StringUtils.notEqual(
                secondaryController?.conidEx,
                conidEx
            ) || StringUtils.notEqualObjects(secondaryController?.getAccount(), defaultAccount)
        ) {
            secondaryController?.unsubscribe()
            val controller = ValidatingContractController(conidEx, this, defaultAccount)
            secondaryController = controller
            controller.loadData()
            subscribeContract(conidEx, controller)
        }
    }

    /**
     * Only records the contract and its security type in the recent-visits history, for both
     * primary and secondary contracts. No data subscription is made here.
     */
    private fun subscribeContract(secondaryConidEx: String, controller: SwapContractController) {
        val secTypeCode = controller.recordData.secType?.code
        RecentVisitedHelper.recordVisit(
            NavigationHub.getPortfolioIntents().context,
            ConidExchange(secondaryConidEx),
            SecType.fromCode(secTypeCode)
        )
    }

    /**
     * Uses the primary order rules' decimal format, which is null when no rules are loaded. The
     * result is wrapped for bidirectional text, and a null quantity gives an empty string.
     */
    fun formatQuantity(quantity: Double?): String {
        if (quantity != null) {
            val decimalFormat = primaryController?.orderRules?.decimalFormat
            return BaseUIUtil.wrapBidi(
                OrderRulesResponse.formatValue(
                    quantity,
                    SecType.FUND,
                    'S',
                    decimalFormat
                )
            ).toString()
        }
        return ""
    }

    fun getFormattedQuantity(): String {
        return formatQuantity(quantity)
    }

    fun getSwapFragment(): SwapBottomSheetDialogFragment? {
        // Null when there is no host or the host is another fragment type.
        return host() as? SwapBottomSheetDialogFragment
    }

    fun getConidExchange(): String? {
        // Null when no swap fragment is hosted or its arguments lack the key.
        return getSwapFragment()?.arguments?.getString("atws.activity.conidExchange", null)
    }

    fun isPrimaryLoaded(): Boolean {
        // These state accessors delegate to isLoaded, isFailed and isLoading, which return false
        // for a missing controller.
        return isLoaded(primaryController)
    }

    fun getPrimaryStatus(): String? {
        return primaryController?.statusMessage
    }

    fun isPrimaryFailed(): Boolean {
        return isFailed(primaryController)
    }

    fun isPrimaryLoading(): Boolean {
        return isLoading(primaryController)
    }

    fun isSecondaryLoaded(): Boolean {
        return isLoaded(secondaryController)
    }

    fun getSecondaryStatus(): String? {
        return secondaryController?.statusMessage
    }

    fun isSecondaryFailed(): Boolean {
        return isFailed(secondaryController)
    }

    fun isSecondaryLoading(): Boolean {
        return isLoading(secondaryController)
    }

    // Steps the quantity down by the size increment; fractional quantities are truncated instead
    fun getQuantityText(): String {
        // Each call steps lastQuantity down again, so one call should match one user action.
        val roundingStep = primaryController?.orderRules?.sizeIncrement
        val typedQuantity = quantity
        if (roundingStep != null && typedQuantity != null) {
            // Below one step the value is shown as it is, and lastQuantity is left unchanged.
            if (typedQuantity < roundingStep) {
                return formatQuantity(typedQuantity)
            }
            // A whole quantity drops one step but never below the step itself. With step 1, 5
            // becomes 4 and 1 stays 1. A fractional quantity is only truncated, so 2.7 becomes 2.
            val roundedQuantity = (if (typedQuantity % 1 == 0.0) {
                roundingStep.toDouble().coerceAtLeast(typedQuantity - roundingStep)
            } else {
                typedQuantity
            }).toInt().toDouble()
            lastQuantity = roundedQuantity
            return formatQuantity(roundedQuantity)
        }
        // Empty while order rules or a quantity are missing.
        return ""
    }

    val quantity: Double?
        get() {
            // Seeding happens once. While the primary is not loaded or has no position, this keeps
            // returning null and retries on later reads.
            if (lastQuantity == null && isPrimaryLoaded()) {
                val position = primaryController?.recordData?.independentPosition
                if (position != null) {
                    lastQuantity = BaseUIUtil.parseDoubleSafe(position)
                }
            }
            return lastQuantity
        }

    val isContractChanged: Boolean
        get() = primaryController == null || secondaryController == null || primaryController?.conidEx != secondaryController?.conidEx

    // Steps the quantity up by the size increment, capped at the available position
    val maxQuantityText: String
        get() {
            // Reading this property has a side effect: each read adds another step to
            // lastQuantity.
            val roundingStep = primaryController?.orderRules?.sizeIncrement
            val limitQuantity = quantity
            val maxQuantity = primaryController?.recordData?.independentPositionValue
            return if (roundingStep == null || limitQuantity == null || maxQuantity == null) {
                ""
            } else {
                val increased = limitQuantity + roundingStep
                // Reaching or passing the position returns the position itself, fraction kept;
                // otherwise the sum is truncated. With step 1 and a position of 10, 3 becomes 4,
                // 3.5 becomes 4 and 9.5 becomes 10, because 10.5 passes the cap.
                val amount = if (increased >= maxQuantity) maxQuantity else increased.toInt().toDouble()
                lastQuantity = amount
                formatQuantity(amount)
            }
        }

    val contractLabel: String?
        get() = primaryController?.recordData?.exchangeLabel

    fun onQuantityTyped(typedQuantity: String): String {
        try {
            val orderRules = primaryController?.orderRules
            // Rounding is applied only when order rules exist. Unparsable text throws here and
            // lands in the catch.
            val quantity =
                orderRules?.roundToScale(typedQuantity.toDouble()) ?: typedQuantity.toDouble()
            val errorMessage = validateQuantity(typedQuantity, quantity)
            // A null or empty message means valid; otherwise lastQuantity keeps its earlier value.
            if (StringUtils.isNullOrEmpty(errorMessage)) {
                lastQuantity = quantity
            }
            // this.quantity is the property, not the local value, so rejected input shows the
            // previous quantity for the caller to put back in the field.
            return formatQuantity(this.quantity)
        } catch (e: NumberFormatException) {
            return formatQuantity(this.quantity)
        }
    }

    /**
     * The returned message is used only as a pass or fail signal by onQuantityTyped.
     */
    private fun validateQuantity(input: String, quantity: Double): String? {
        val maxQuantity = primaryController?.recordData?.independentPositionValue
        // The position cap is checked first and short-circuits the order-rule validation. When
        // order rules have no MARKET rule, no order type is passed to the size validation.
        return if (maxQuantity != null && quantity > maxQuantity) ResourceStrings.get(StringIds.swap_quantity_exceeds_position) else OrderEntryUtils.getSizeErrorMessage(
            quantity,
            input,
            null,
            primaryController?.orderRules?.getOrderTypes(true)
                ?.firstOrNull { it.token == OrderTypeToken.MARKET },
            primaryController?.orderRules,
            false,
            null,
            SecType.FUND,
            false
        )
    }

    override fun onSubscribe() {
        // Controllers are kept across onUnsubscribe, so reactivation reloads the same contracts
        // rather than recreating them.
        primaryController?.reload()
        secondaryController?.reload()
        // Without a manager instance, the contract loads at once with the construction-time
        // account. With one, loading waits for defaultAccountCallback.
        DefaultTradeAccountManager.getInstance().ifPresentOrElse(
            { instance ->
                instance.requestDefaultAccount(
                    OptionalValue.of(defaultAccountCallback),
                    false
                )
            },
            {
                val conidEx = getConidExchange()
                conidEx?.let { loadConidExchange(it) }
            })
    }

    override fun onFragmentAttached(fragment: IBaseFragment) {
        super.onFragmentAttached(fragment)
        if (fragment is SwapBottomSheetDialogFragment) {
            // Data may have arrived while no fragment was attached, since refreshView only
            // reaches an attached fragment, so the new one is refreshed at once.
            fragment.onDataModelChanged()
        }
    }

    override fun onUnsubscribe() {
        // Only unsubscribes. The controllers and lastQuantity stay for the next onSubscribe.
        primaryController?.unsubscribe()
        secondaryController?.unsubscribe()
    }

    /**
     * Added in handleSelection when a different account is chosen. It removes itself on the first
     * selection and passes that account, possibly null, to the fragment.
     */
    val accountListener: AccountSelectionListener = object : AccountSelectionListener {
        override fun accountSelected(account: Account?) {
            ConnectionController.getInstance().removeAccountListener(this)
            val fragment = getSwapFragment()
            fragment?.onAccountChanged(OptionalValue.ofNullable(account))
        }
    }
    /**
     * Failures are only logged, so no contract is loaded on that path.
     */
    val defaultAccountCallback: ResultCallback<Any?> = object : ResultCallback<Any?> {
        override fun onFailure(reason: String?) {
            logger()
                .err(".defaultAccountCallback.fail Reason: $reason")
        }

        override fun onSuccess(result: Any?) {
            handleSelection((result as AccountSelection))
        }

        private fun handleSelection(result: AccountSelection) {
            // chooseAccount weighs the tradable accounts, the current connection account, the
            // manager's selection and whether the fragment was opened with a contract.
            val currentDefault = findDefaultAccount()
            val mutableTradableAccounts = OrderSubscriptionLogic2.orderAccounts(null)
            val selectedAccount = result.account
            val hasConidExchange =
                getSwapFragment()?.arguments?.containsKey("atws.activity.conidExchange") ?: false
            val selected = OrderSubscriptionLogic2.chooseAccount(
                mutableTradableAccounts,
                currentDefault,
                selectedAccount,
                hasConidExchange,
                false,
                null
            )
            // An empty choice does nothing. A different account shows warnings and waits for
            // accountListener, leaving defaultAccount unchanged here. The same account loads the
            // contract right away.
            if (!Account.isEmpty(selected)) {
                if (!StringUtils.equalsSafe(defaultAccount, selected)) {
                    ConnectionController.getInstance().addAccountListener(accountListener)
                    AccountWarnings.show(
                        selected,
                        true,
                        getSwapFragment()?.context
                    )
                } else {
                    val conidEx = getConidExchange()
                    conidEx?.let { loadConidExchange(it) }
                }
            }
        }
    }

    /**
     * Each of these state checks is null-safe and true only for its exact loading state.
     */
    fun isLoaded(controller: SwapContractController?): Boolean {
        return controller != null && controller.loadingState == SwapContractController.LoadingState.LOADED
    }

    fun isLoading(controller: SwapContractController?): Boolean {
        return controller != null && controller.loadingState == SwapContractController.LoadingState.LOADING
    }

    fun isFailed(controller: SwapContractController?): Boolean {
        return controller != null && controller.loadingState == SwapContractController.LoadingState.FAILED
    }

    /**
     * Returns the connection's current account, or null when it is missing or not valid.
     */
    private fun findDefaultAccount(): Account? {
        val currentAccount = ConnectionController.getInstance().currentAccount
        return if (currentAccount == null || currentAccount.isValid) currentAccount else null
    }

    val isSellSide: Boolean
        get() = SecType.isFund(side)

    // Controller for the contract being swapped from; it needs an eligible type and a position
    private class LoadedContractController(
        conidEx: String,
        private val subscription: SwapSubscription,
        account: Account?
    ) : SwapContractController(conidEx, account) {

        // Does nothing while no swap fragment is attached; onFragmentAttached refreshes a newly
        // attached one.
        override fun refreshView() {
            val fragment = subscription.getSwapFragment()
            fragment?.onDataModelChanged()
        }

        // Checks run in order and the first message wins: the base check, then on the buy side a
        // fund-set type, then a nonzero independent position. Null means the contract is accepted.
        override fun checkOrderTypes(recordData: SwapRecordData, response: OrderRulesResponse?): String? {
            val message = super.checkOrderTypes(recordData, response)
            if (StringUtils.isNotNullOrEmpty(message)) {
                return message
            }
            if (!subscription.isSellSide && !SecType.isInFundSet(recordData.secType)) {
                return ResourceStrings.get(StringIds.swap_contract_not_supported)
            }
            if (!PositionUtils.isNonZero(recordData.formattedIndependentPosition)) {
                return ResourceStrings.get(StringIds.swap_no_position)
            }
            return null
        }

        // Stricter than the base check: all four position fields must also be non-null. The
        // missing values are logged only when asked.
        override fun isContractLoaded(logIfNotLoaded: Boolean): Boolean {
            val loaded = super.isContractLoaded(logIfNotLoaded)
            var contractLoaded = false
            if (loaded && StringUtils.allNotNull(
                    recordData.position,
                    recordData.formattedPosition,
                    recordData.independentPosition,
                    recordData.formattedIndependentPosition
                )
            ) {
                contractLoaded = true
            }
            if (!contractLoaded && logIfNotLoaded) {
                Logger2.log(
                    "isContractLoaded: not loaded. position=" + recordData.position + ", formattedPosition=" + recordData.formattedPosition
                            + ", independentPosition=" + recordData.independentPosition + ", formattedIndependentPosition=" + recordData.formattedIndependentPosition
                )
            }
            return contractLoaded
        }
    }

    // Controller for the contract being swapped into; its type has to match the selected side
    private class ValidatingContractController(
        conidEx: String,
        private val subscription: SwapSubscription,
        account: Account?
    ) : SwapContractController(conidEx, account) {

        /**
         * Same refresh path as the primary controller, so either contract's updates redraw the
         * fragment.
         */
        override fun refreshView() {
            val fragment = subscription.getSwapFragment()
            fragment?.onDataModelChanged()
        }

        /**
         * The base message wins. Otherwise the sell side needs a fund target and the buy side
         * needs a fund-set type; null means the target is accepted.
         */
        override fun checkOrderTypes(recordData: SwapRecordData, response: OrderRulesResponse?): String? {
            var message = super.checkOrderTypes(recordData, response)
            if (!StringUtils.isNotNullOrEmpty(message)) {
                message = if (subscription.isSellSide && !SecType.isFund(recordData.secType)) {
                    ResourceStrings.get(StringIds.swap_target_not_fund)
                } else if (!subscription.isSellSide && !SecType.isInFundSet(recordData.secType)) {
                    ResourceStrings.get(StringIds.swap_contract_not_supported)
                } else {
                    null
                }
            }
            return message
        }
    }
}
