/*
 * Builds the ordered entry list for the contract details configuration menu, and holds the helpers
 * that those entries run. buildMenuItems appends portfolio actions first (close position, exit
 * strategy, exercise, transaction history, recurring investment), then a separator. Customization
 * actions follow (chart settings, tab rearranging, quote and company section editors, metrics
 * chooser), then preference switches and finally the revert-to-legacy action. Each entry carries a
 * lambda that is called only when the user picks it, so the record, activity and fragment captured
 * at build time are used at click time. createPriceAlert is a separate entry point that opens the
 * alert editor prefilled for the current contract.
 */
package atws.activity.contractdetails4

import app.alerts.AlertCondition
import app.alerts.PnlType
import atws.activity.orders.orderconditions.PriceTriggerMethod
import app.alerts2.ConditionGroup
import app.alerts2.ParcelableEntry
import atws.activity.base.SectionFragment
import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import atws.activity.columnchooser.WebAppColumnsChooserActivity
import atws.activity.contractdetails.ContractDetailsActUtils
import atws.activity.contractdetails.ContractDetailsData
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.config.ContractDetails4TabDescriptor
import atws.app.R
import atws.app.TwsApp
import atws.shared.activity.configmenu.PageConfigContext
import atws.shared.activity.configmenu.PageConfigContext.PageConfigType
import atws.shared.chart.ChartStudyUtil
import atws.shared.orderstrades.OrdersTradesIntentBuilder
import atws.shared.orderstrades.OrdersTradesPageType
import atws.shared.persistent.AppConfig
import atws.shared.recurringinvestment.RecurringInvestmentManager
import atws.shared.ui.table.TableLayoutRegistry
import atws.shared.util.OrderHelper
import column.WebAppColumnsDescriptorWrapper
import control.ConnectionController
import control.Record
import app.resources2.ResourceStrings
import app.contracts.SecType
import app.navigation.NavigationHub
import portfolio.AccountPortfolio
import portfolio.PositionUtils
import app.root.UiHelper

object ContractDetails4Menu {
    private fun openMetricsChooser(
        activityArg: Activity,
        key: String
    ) {
        // The security type code serves both as the layout lookup key and as the chooser's key.
        WebAppColumnsChooserActivity.startActivityForResult(
            activityArg,
            TableLayoutRegistry.getMarketDataPanelLayout(key),
            key,
            ResourceStrings.getString(R.string.CUSTOMIZE_METRICS)
        )
    }

    private fun isChartTabVisible(cdData: ContractDetailsData, tab: ContractDetails4TabDescriptor): Boolean {
        val record = cdData.record()
        // Chart settings are offered only when the record is chart-tradable and the current tab
        // actually contains the chart section.
        return ChartStudyUtil.isTradable(record) && tab.getSections(cdData).contains(ContractDetails4SectionDescriptor.CHART)
    }

    /**
     * The order of appends below is the order shown in the menu; conditional entries are simply
     * skipped, and the list is never empty because transaction history, rearrange tabs, the
     * buy/sell switch and revert are always added.
     */
    @JvmStatic
    fun buildMenuItems(
        cdData: ContractDetailsData,
        fragment: ContractDetailsFragment4,
        tabDescriptor: ContractDetails4TabDescriptor
    ): List<PageConfigContext> {
        val activity: FragmentActivity = fragment.requireActivity()
        val rec: Record = cdData.record()
        val secType: SecType = rec.secTypeObj()
        val list = mutableListOf<PageConfigContext>()

        // Portfolio actions
        val posHasVal = PositionUtils.isNonZero(getContractKey(cdData))
        if (posHasVal) {
            // Close is disabled only once chart periods are loaded and trading is not enabled;
            // before chart periods load, the entry stays enabled even when trading is off.
            val closeDisabled = cdData.isAvailableChartPeriodsLoaded && !ConnectionController.instance().getSubscriptionManager().isTradingEnabled()
            list += PageConfigContext(
                getClosePositionTitle(activity, rec),
                PageConfigType.ACTION,
                { ContractDetailsActUtils.openOrderActivity(fragment, rec, null, cdData.dataCache, 'B', true) },
                null,
                !closeDisabled,
                "ClosePosition",
                Integer.valueOf(R.drawable.ic_cd4_close_position),
                false
            ).apply { setTextColorAttr(R.attr.fg_red_100) }
        }
        // Exit strategy needs both a non-zero position and the record's own availability check.
        if (posHasVal && PositionUtils.isExitStrategyAvailable(rec)) {
            list += PageConfigContext(
                ResourceStrings.getString(R.string.EXIT_STRATEGY),
                PageConfigType.ACTION,
                {
                    val contractData = cdData.dataCache
                    val portfolio = rec.positionInfo().accountPortfolio()
                    // The account id is null when the position has no account portfolio.
                    ContractDetailsActUtils.openExitStrategy(fragment, rec, contractData, portfolio?.accountId)
                },
                null,
                "ExitStrategy",
                Integer.valueOf(R.drawable.ic_cd4_exit_strategy)
            )
        }
        if (PositionUtils.canExercise(rec)) {
            list += PageConfigContext(
                ResourceStrings.getString(R.string.EXERCISE_ROLL),
                PageConfigType.ACTION,
                { fragment.activity?.let { NavigationHub.exercise().open(it, rec.conidExchange()) } },
                null,
                "ExerciseLapse",
                Integer.valueOf(R.drawable.ic_exercise_portfolio)
            )
        }
        list += PageConfigContext(
            ResourceStrings.getString(R.string.NAVMENU_TRANSACTION_HISTORY),
            PageConfigType.ACTION,
            { openTransactionHistory(cdData, rec, activity) },
            null,
            "TransactionHistory",
            Integer.valueOf(R.drawable.ic_transactions)
        )
        if (RecurringInvestmentManager.instance().isCurrentAccountEligible && rec.isRecurringEligible()) {
            // The nearest active investment is looked up once when the menu is built, and the
            // lambda uses that captured value. This keeps the title, the subtitle and the action
            // consistent with each other.
            val ri = RecurringInvestmentManager.instance().getNearestActiveInvestment(rec.conidExchange().conid())
            list += PageConfigContext(
                ResourceStrings.getString(if (ri != null) R.string.RI_MANAGE else R.string.RI_CREATE_V2),
                PageConfigType.ACTION,
                {
                    if (ri != null) {
                        RecurringInvestmentManager.sendRecurringInvestmentRequest(activity, ri.recurringInvestmentId, ri.accountId)
                    } else {
                        RecurringInvestmentManager.sendConIdRequestForSelectedAccount(activity, rec.conidExchange().conid())
                    }
                },
                null,
                "RecurringInvestment",
                Integer.valueOf(R.drawable.ic_recurring_investments)
            ).apply {
                // Only an existing investment gets a subtitle, showing its next maturity date.
                if (ri != null) {
                    setShowSubtitle(true)
                    setSubtitle(RecurringInvestmentManager.formatNextMaturityDate(ri))
                }
            }
        }
        // A full-width, extra-spaced separator closes the portfolio group.
        list += PageConfigContext(PageConfigType.SEPARATOR).apply {
            setExtraSpace(true)
            setFullWidth(true)
        }

        // Customization actions
        if (isChartTabVisible(cdData, tabDescriptor)) {
            list += PageConfigContext(
                ResourceStrings.getString(R.string.CHART_SETTINGS_2),
                PageConfigType.ACTION,
                { activity.showDialog(40) },
                null,
                "ChartSettings",
                Integer.valueOf(R.drawable.ic_cd4_chart_settings)
            )
        }
        list += PageConfigContext(
            ResourceStrings.getString(R.string.REARRANGE_TABS),
            PageConfigType.ACTION,
            { activity.startActivity(Intent(activity, ContractDetails4TabEditActivity::class.java)) },
            null,
            "Sections",
            Integer.valueOf(R.drawable.ic_manage_tabs)
        )
        // Quote customization requires the main fundamentals section to be allowed on the quote
        // tab, and is never offered for crypto.
        if (ContractDetails4SectionDescriptor.FUNDAMENTALS_MAIN.sectionAllowed(cdData.record(), ContractDetails4TabDescriptor.quote) && !SecType.isCrypto(secType)) {
            list += PageConfigContext(
                ResourceStrings.getString(R.string.CUSTOMIZE_QUOTE),
                PageConfigType.ACTION,
                { openSectionEditor(activity, R.string.CUSTOMIZE_QUOTE, ContractDetails4SectionDescriptor.FUNDAMENTALS_MAIN) },
                null,
                "CustomizeQuotes",
                Integer.valueOf(R.drawable.ic_customize_quote)
            )
        }
        if (ContractDetails4TabDescriptor.company.canShowTab(cdData)) {
            list += PageConfigContext(
                ResourceStrings.getString(R.string.CUSTOMIZE_COMPANY),
                PageConfigType.ACTION,
                { openSectionEditor(activity, R.string.CUSTOMIZE_COMPANY, ContractDetails4SectionDescriptor.FUNDAMENTALS_COMPANY) },
                null,
                "CustomizeCompany",
                Integer.valueOf(R.drawable.ic_customize_company)
            )
        }
        if (WebAppColumnsDescriptorWrapper.isSupported(secType)) {
            list += PageConfigContext(
                ResourceStrings.getString(R.string.CUSTOMIZE_METRICS),
                PageConfigType.ACTION,
                { openMetricsChooser(activity, secType.code) },
                null,
                "Sections",
                Integer.valueOf(R.drawable.ic_settings)
            )
        }

        // Preferences
        list += PageConfigContext(
            ResourceStrings.getString(R.string.SWAP_BUY_SELL_BUTTONS),
            PageConfigType.SWITCH,
            {
                val conf = AppConfig.INSTANCE
                conf.setTradeButtonSellBuy(!conf.isTradeButtonSellBuy)
                LocalBroadcastManager.getInstance(TwsApp.instance().applicationContext).sendBroadcast(Intent("BUYSELL_BUTTONS_ORDER_CHANGES"))
            },
            AppConfig.INSTANCE.isTradeButtonSellBuy,
            null
        )
        // The legacy option chain switch appears only for order-flagged records when either legacy
        // option chain config flag is set, and it sits between two separators. Without it, a
        // single extra-spaced separator is added, so revert is always preceded by a separator.
        if (OrderHelper.isOrderFlagged(rec) && (AppConfig.INSTANCE.isShowLegacyOptionChains || AppConfig.INSTANCE.isSwitchToLegacyOptionsChainEnabled)) {
            list += PageConfigContext(PageConfigType.SEPARATOR).apply { setExtraSpace(true) }
            list += PageConfigContext(
                ResourceStrings.getString(R.string.LEGACY_OPTION_CHAIN),
                PageConfigType.SWITCH,
                {
                    val conf = AppConfig.INSTANCE
                    conf.setShowLegacyOptionChains(!conf.isShowLegacyOptionChains)
                },
                AppConfig.INSTANCE.isShowLegacyOptionChains,
                null
            )
            list += PageConfigContext(PageConfigType.SEPARATOR)
        } else {
            list += PageConfigContext(PageConfigType.SEPARATOR).apply { setExtraSpace(true) }
        }
        list += PageConfigContext(
            ResourceStrings.getString(R.string.REVERT_TO_LEGACY_),
            PageConfigType.ACTION,
            { switchToLegacy(activity) },
            null,
            "RevertToLegacy",
            true,
            false
        ).apply { setGravity(8388613) }
        return list
    }

    /**
     * Called without a portfolio here, so the record's own position decides whether portfolio
     * actions appear.
     */
    private fun getContractKey(cdData: ContractDetailsData, port: AccountPortfolio? = null) =
        if (port == null) cdData.record().position() else port.position

    private fun getClosePositionTitle(activity: Activity, rec: Record): String {
        // The title is the close-position label, a space, then the short or long wording formatted
        // with the position, passed through privacy mode.
        return ResourceStrings.getString(R.string.CLOSE_POSITION) + " " +
            ResourceStrings.formatString(if (PositionUtils.isShort(rec)) R.string.CLOSE_POSITION_SHORT else R.string.CLOSE_POSITION_LONG, UiHelper.applyPrivacyMode(activity, rec.position()))
    }

    private fun openTransactionHistory(
        cdData: ContractDetailsData,
        rec: Record,
        activityArg: Activity
    ) {
        // Opens the trades page scoped to this contract, as a transparent, non-root screen.
        val intent = OrdersTradesIntentBuilder(OrdersTradesPageType.TRADES)
            .setContractData(cdData.dataCache)
            .setConidExchange(rec.conidExchange())
            .setSymbol(cdData.symbolLabel)
            .setOpenInRoot(false)
            .setTransparent(true)
            .toIntent(activityArg)
        activityArg.startActivity(intent)
    }

    @JvmStatic
    fun createPriceAlert(cdData: ContractDetailsData, activity: Activity) {
        // Builds a one-condition price alert: the type is the account PnL type id, the operator is
        // ">=", and the description is symbol, exchange and currency. The condition is wrapped
        // alone in a ConditionGroup that is passed to the alerts editor along with the transparent
        // flag.
        val cond = AlertCondition.Builder()
        cond.setType(PnlType.ACCOUNT.getId())
        cond.setConidExchange(cdData.dataCache.conidExch())
        cond.setDescription(SectionFragment.formatDescription(cdData.symbolLabel, cdData.dataSource.exchange, cdData.dataSource.currency))
        cond.setOperator(">=")
        // Uses the last price, else the close price, else "0"; for example, a null last price and
        // a close of "101.5" give "101.5".
        cond.setValue(cdData.record().let { it.lastPrice() ?: it.closePrice() } ?: "0")
        cond.setTriggerMethod(PriceTriggerMethod.DEFAULT.id)
        val group = ConditionGroup("", "", arrayListOf(ParcelableEntry(cond)), false, null, false)
        activity.startActivity(Intent(activity, NavigationHub.alerts().editorActivity()).apply {
            putExtra("atws.activity.alerts.AlertData", group)
            putExtra("atws.activity.transparent", true)
        })
    }

    /**
     * Persists the legacy preference and marks the order cache for refresh before opening legacy
     * details. The cast throws a ClassCastException when the activity is not a
     * ContractDetailsActivity4.
     */
    private fun switchToLegacy(activity: Activity) {
        AppConfig.INSTANCE.setShowLegacyContractDetails(true)
        ConnectionController.instance().orderCache.setRefreshRequired(true)
        activity as ContractDetailsActivity4
        activity.openLegacyContractDetails()
    }

    fun openSectionEditor(activity: Activity, titleId: Int, section: ContractDetails4SectionDescriptor) {
        activity.startActivity(
            Intent(activity, ContractDetails4WebSectionEditActivity::class.java).apply {
                putExtra("atws.activity.title", titleId)
                // The editor receives the title resource id and the section's iServer code name as
                // extras.
                putExtra("atws.contractdetails4.sectionId", section.iServerCodeName())
            }
        )
    }
}
