/*
 * Builds intents that move from a contract details screen to option combo, option chain, order,
 * exit strategy and other activities, and logs cases where a needed conid is missing. Each
 * launcher reads contract data from a `Record` and a `ContractSelectedParcelable`, packs it into
 * intent extras and starts the target through the `ActivityHost`. When `ConnectionController`
 * reports no selected account, the launch goes through `roRwSwitchLogic()` instead of a direct
 * start. Rollover mode changes which conid, side and size are passed. In rollover mode the
 * launched screen is set up to close the current position.
 */
package atws.activity.contractdetails

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import atws.activity.combo.webapp.WebAppComboActivity
import atws.activity.orders.ExitStrategyActivity
import atws.impact.options.ImpactOptionChainActivity
import atws.shared.app.Analytics
import atws.shared.options.OptionsUtils
import atws.shared.persistent.AppConfig
import atws.shared.util.BaseUIUtil
import atws.shared.util.RequestCodes
import combo.webapp.ComboLegPosition
import app.contract.select.ContractSelectedParcelable
import control.ConnectionController
import control.Record
import control.Side
import app.contracts.ConidExchange
import app.contracts.SecType
import app.navigation.NavigationHub
import navigation2.AssoAuthenticator
import portfolio.AccountPortfolio
import ssoserver.ServerRequest
import text.Logger
import text.StringUtils
import utils.Logger2

object ContractDetailsActUtils {

    /**
     * Opens the web combo screen. It returns silently when the record or context is null, but
     * throws `IllegalStateException` when the base conid or the symbol cannot be found. For an
     * option or futures option the combo is built on the underlying's conid; for any other type it
     * uses the contract's own conid. In rollover mode the contract's conid and parsed position are
     * passed as the leg to roll.
     */
    @JvmStatic
    fun openOptionCombo(cd: ActivityHost, record: Record?, rollover: Boolean) {
        val symbol = record?.contractDetails()?.getSymbol()
        val activity = cd.getContext()

        if (record == null || activity == null)
            return

        val myConidEx = record.conidExch()
        val myType = SecType.fromCode(record.secType())
        val myContractConid = if (SecType.isOptionsOrFop(myType)) {
            record.underlyingConidEx()
        } else {
            myConidEx.getConidString()
        }

        val myPosition = BaseUIUtil.parsePosition(record.position()).toDouble()

        val contractPositions = mutableListOf<ComboLegPosition>().apply {
            if (rollover) add(ComboLegPosition(myConidEx, myPosition))
        }

        // These checks come after the null record and context return, so only a record lacking an
        // underlying conid or a symbol makes the method throw.
        myContractConid ?: throw IllegalStateException("Underlying conid is not found")
        symbol ?: throw IllegalStateException("Underlying symbol is not found")

        val webAppStartParams =
            if (rollover) {
                OptionsUtils.ComboWebAppStartParams.newRollover(
                    ConidExchange(myContractConid),
                    symbol,
                    myType,
                    android.util.Pair.create(myConidEx, myPosition),
                    true
                )
            } else {
                OptionsUtils.ComboWebAppStartParams.newRegular(
                    ConidExchange(myContractConid), symbol, myType, null, true)
            }

        WebAppComboActivity.getStartActivityIntent(activity, webAppStartParams, false).apply {
            cd.startActivityForResult(this, RequestCodes.OPTIONS)
        }
    }

    /**
     * Opens the option chain screen. Derivatives use the record's option-chain conid and other
     * types use their own conid. A missing conid is logged and nothing is started. In rollover
     * mode the contract's own conid and parsed position are passed so the chain can offer a roll.
     * If the host has no context, nothing is started.
     */
    @JvmStatic
    fun openOptionChain(cd: ActivityHost, cdData: ContractDetailsData, rollover: Boolean, logger: Logger) {
        val record = cdData.record()
        val conidExStr = if (cdData.secType.isDerivative()) record.optionChainConidEx() else record.conidExch()
        if (conidExStr == null) {
            logMissedConidEx(logger, "ConidEx: ${record.conidExch()} SEC Type: ${cdData.secType} Rollover mode: $rollover")
            return
        }

        val params  =
            if (rollover) OptionsUtils.ComboWebAppStartParamsWithFlag.newRollover(
                ConidExchange(conidExStr),
                cdData.symbolLabel,
                android.util.Pair.create(record.conidExch(), BaseUIUtil.parsePosition(record.position()))
            )
            else OptionsUtils.ComboWebAppStartParamsWithFlag.newRegular(
                ConidExchange(conidExStr),
                cdData.symbolLabel,
                false
            )
        cd.getContext()?.let {
            cd.startActivityForResult(
                ImpactOptionChainActivity.createStartIntent(it, params),
                RequestCodes.OPTIONS
            )
        }
    }

    /**
     * Writes the message to the given logger and also sends an analytics `EXCEPTION` event. The
     * event carries the encoded user name under the `METHOD` parameter and the same message under
     * `ERROR`.
     */
    @JvmStatic
    fun logMissedConidEx(logger: Logger, issueDetails: String) {
        val errorMsg = "MP-7795: Conid was not found. $issueDetails"
        logger.err("-> ContractDetailsActUtils.logMissedConidEx $errorMsg")
        Analytics.logEvent(
            Analytics.Event.EXCEPTION,
            Exception(errorMsg),
            mapOf(
                Analytics.Param.METHOD.id() to Analytics.encode(AppConfig.instance.getUname()),
                Analytics.Param.ERROR.id() to errorMsg
            )
        )
    }

    /**
     * Returns the conid to work with, or null after logging. In rollover mode the conid is parsed
     * from the record's underlying conid-exchange string. Otherwise the caller's
     * `recordUnderlyingConId` is returned unchanged.
     */
    @JvmStatic
    fun resolveConid(logger: Logger, record: Record, recordUnderlyingConId: Int?, rollover: Boolean): Int? =
        if (rollover) {
            val underlyingConidExStr = record.underlyingConidEx()
            when {
                underlyingConidExStr != null -> ConidExchange(underlyingConidExStr).conid()
                else -> {
                    logMissedConidEx(logger, "Underlying missing ConidEx: ${record.conidExch()} SEC Type: ${record.secType()}")
                    null
                }
            }
        } else {
            recordUnderlyingConId ?: run {
                logMissedConidEx(logger, "ConidEx: ${record.conidExch()} SEC Type: ${record.secType()}")
                null
            }
        }

    @JvmStatic
    fun launchActivity(cd: ActivityHost, record: Record?, cdData: ContractSelectedParcelable?, activityClazz: Class<*>, extAllPos: String?) {
        launchActivityWithSymbol(cd, record, cdData, activityClazz, extAllPos, false)
    }

    /**
     * Starts `activityClazz` with the contract's conid, type, display symbol, exchange and
     * position holder as extras. `extAllPos` is added only when it is non-null.
     */
    @JvmStatic
    fun launchActivityWithSymbol(cd: ActivityHost, record: Record?, cdData: ContractSelectedParcelable?, activityClazz: Class<*>, extAllPos: String?, transparent: Boolean) {
        Intent(cd.getContext(), activityClazz).apply {
            putExtra("atws.contractdetails.data", cdData)
            putExtra("atws.activity.transparent", transparent)
            val conidEx = record?.conidExch()
            val secType = SecType.fromCode(record?.secType())
            putExtra("atws.activity.conidExchange", conidEx?.conidEx())
            // The same security type code is also written as the underlying type further down, so
            // both extras always hold the same value.
            putExtra("atws.activity.secType", secType.getCode())

            val details = record?.contractDetails()
            var symbol = details?.getSymbol()
            var exchange = record?.exchange()
            var primaryExchange = record?.primaryExchange()
            var companyName = record?.companyName()
            var currency = record?.currency()
            var isFlagged = record?.isEventTrader()

            // The fallback replaces all five fields with the quote item's values, even the ones
            // the record did have. If the quote item's label equals the security type code, the
            // symbol comes from the selected contract's details instead.
            if (symbol == null) {
                // Without contract details in the record the quote item supplies the values
                val item = cdData?.getQuoteItem()
                symbol = item?.buildLabel(false)
                if (StringUtils.objectsEqual(symbol, secType.getCode())) {
                    symbol = cdData?.getDetails()?.getSymbol()
                }
                primaryExchange = item?.getPrimaryExchange()
                companyName = item?.companyName()
                currency = item?.currency()
                exchange = item?.getExchange()
                isFlagged = item?.isEventContract()
            }

            val symbolDisplay =
                BaseUIUtil.buildSymbolDisplay(
                    conidEx,
                    secType,
                    symbol,
                    primaryExchange,
                    companyName,
                    currency,
                    isFlagged ?: false
                )
            putExtra("atws.activity.symbol", symbolDisplay)
            putExtra("atws.activity.exchange", exchange)

            putExtra("atws.activity.underlying.secType", secType.getCode())
            putExtra("atws.activity.ext_pos_holder", record?.extPosHolder())
            if (extAllPos != null) {
                putExtra("atws.contractdetails.misc", extAllPos)
            }

            ConnectionController.getInstance().let {
                if (it.isAccountUnselected) {
                    cd.roRwSwitchLogic().startActivity(this)
                } else {
                    cd.startActivity(this)
                }
            }
        }
    }

    /**
     * With no context it only logs and returns. Otherwise it sends an SSO request with the conid,
     * and both side and intent set to "close" in rollover mode or "buy" otherwise.
     */
    @JvmStatic
    fun openEventTraderOrder(context: Context?, conid: Int, rollover: Boolean) {
        if (context == null) {
            Logger2.info(".openEventTraderOrder ")
            return
        }
        val sidePrt = if (rollover) "close" else "buy"
        val paramsMap = mutableMapOf("conid" to conid.toString(), "side" to sidePrt, "intent" to sidePrt)
        val request = ServerRequest.newRequest().withParams(paramsMap)
        AssoAuthenticator.openSsoByBrowserType(context, request)
    }

    /**
     * Event trader contracts leave this method through the SSO order flow. All other contracts
     * open the order activity with side, size and close flag as extras.
     */
    @JvmStatic
    fun openOrderActivity(cd: ActivityHost, record: Record?, account: AccountPortfolio?, cdData: ContractSelectedParcelable?,
                          ibType: Char, rollover: Boolean) {
        if (record?.isEventTrader() == true) {
            // The side is "buy" only for side 'B' without rollover. For example, 'S' without
            // rollover, or 'B' with rollover, passes true and so sends "close".
            openEventTraderOrder(cd.getContext(), record.conidExch().conid(), !(StringUtils.objectsEqual(ibType, 'B') && !rollover))
            return
        }

        var type: Char = ibType
        var orderSize: Double = 0.0

        // Rollover closes the position. The account's position wins over the record's. A short
        // position buys; a flat or long one sells. The size drops the sign: "-3" gives side 'B'
        // and size 3.0. Without rollover, the size is 0.0 and the caller's side is kept.
        if (rollover) {
            val posStr: String? = if (account != null) account.getPosition() else record?.position()

            val pos = BaseUIUtil.parsePosition(posStr).toDouble()
            type = if (pos < 0) 'B' else 'S'

            orderSize = Math.abs(pos)
        }

        // The order activity class comes from the navigation hub and is not fixed here.
        Intent(cd.getContext(), NavigationHub.getLaunchIntents().orderActivity()).apply {
            putContractDetailsExtras(this, cd, cdData)
            putExtra("atws.act.contractdetails.orderSize", orderSize)
            putExtra("atws.act.contractdetails.orderSide", type)
            putExtra("atws.act.contractdetails.orderClose", rollover)
            putExtra("atws.activity.orders.sameRecord", true)
            putExtra("atws.activity.transparent", true)
            if (account != null) {
                // The account name is passed as the partition id only when an account is given.
                putExtra("atws.pportfolio.partition.id", account.getAccountName())
            }

            // This is called before either start path runs.
            cd.childNavigation(true)
            ConnectionController.getInstance().let {
                if (it.isAccountUnselected) {
                    cd.roRwSwitchLogic().startActivity(this)
                } else {
                    cd.startActivity(this)
                }
            }
        }
    }

    /**
     * Shared by the order and exit strategy launches. It attaches the selected contract and the
     * index of the host's subscription key.
     */
    @JvmStatic
    fun putContractDetailsExtras(intent: Intent, cd: ActivityHost, cdData: ContractSelectedParcelable?) {
        intent.putExtra("atws.contractdetails.data", cdData)
        intent.putExtra("atws.contractdetails.index",
            cd.createSubscriptionKey().index())
    }

    /**
     * Starts the exit strategy screen for result. Nothing is started while the host is paused, or
     * when the resolved position is empty or exactly "0".
     */
    @JvmStatic
    fun openExitStrategy(cd: ActivityHost, record: Record?, cdData: ContractSelectedParcelable?, allocationId: String?) {
        val states = cd.states()

        Logger2.log("CD.openExitStrategy(allocationId=" + allocationId + ") states: " + states, true)

        if (states.isPaused()) {
            Logger2.warning("ignored showExitStrategyTool: OrderEditActivity is paused")
            return
        }

        try {
            val positionValue: String? = PositionSectionBase.resolvePositionValue(record, allocationId)
            if (StringUtils.isNotEmpty(positionValue)) {
                if (StringUtils.equals(positionValue, "0")) {
                    Logger2.info("openExitStrategy ignored: position is zero")
                } else {
                    // The sign of the position string picks the closing side. For example, "-2"
                    // gives BUY and "3" gives SELL.
                    val side = if (positionValue!!.startsWith("-")) Side.BUY else Side.SELL
                    val intent = ExitStrategyActivity.createIntent(cd.getContext(), side.code())
                    // The allocation id becomes the partition id only when it is non-empty.
                    if (StringUtils.isNotEmpty(allocationId)) {
                        intent.putExtra("atws.pportfolio.partition.id", allocationId)
                    }
                    putContractDetailsExtras(intent, cd, cdData)

                    if (ConnectionController.getInstance().isAccountUnselected) {
                        cd.roRwSwitchLogic().startActivityForResult(intent, RequestCodes.EXIT_STRATEGY)
                    } else {
                        cd.startActivityForResult(intent, RequestCodes.EXIT_STRATEGY)
                    }
                }
            } else {
                Logger2.info("openExitStrategy ignored: position is null")
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Logger2.err("showExitStrategyTool error: $e", e)
        }
    }
}
