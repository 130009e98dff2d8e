/*
 * Defines the tools offered in the trade launchpad toolbox, each with an optional label string
 * resource and icon drawable. A constant can override allowed() to gate itself on subscription
 * flags, feature checks, recurring-investment accounts or trade link data; without an override it
 * is always allowed. allowedTypes() runs allowed() on every constant in declaration order and
 * keeps those that pass, so the toolbox order follows the order below. getString() resolves the
 * label from stringRes, except for EVENT_TRADER, which builds its label from a formatter.
 */
package atws.activity.tradelaunchpad

import app.bridge.ConnectionClient
import atws.app.R
import atws.shared.recurringinvestment.RecurringInvestmentManager
import control.AllowedFeatures
import control.ConnectionController
import links.LinksDescriptor
import accessright.UarDataManager
import utils.FeaturesHelper
import app.resources2.ResourceStrings

/**
 * Both values default to null; BUY and SELL set neither, so callers get a null icon and a null
 * label from getString() for them.
 */
enum class ToolboxToolType(
    val stringRes: Int? = null,
    val iconRes: Int? = null
) {
    BUY,
    SELL,
    OPTION_CHAIN(
        stringRes = R.string.OPTIONS_CHAIN,
        iconRes = R.drawable.ic_trade_launchpad_options
    ),
    OPTION_WIZARD(
        stringRes = R.string.OPTION_WIZARD,
        iconRes = R.drawable.ic_trade_launchpad_options_wizard
    ) {
        override fun allowed(): Boolean =
            ConnectionController.getInstance().subscriptionManager.isOrderPresetsEnabled
    },
    STOCK_SCANNER(
        stringRes = R.string.STOCK_SCANNER,
        iconRes = R.drawable.ic_trade_launchpad_scanner_stock
    ) {
        override fun allowed(): Boolean =
            ConnectionController.getInstance().subscriptionManager.isStockScannersEnabled
    },
    ADVANCED_SCANNER(
        stringRes = R.string.ADVANCED_SCANNER,
        iconRes = R.drawable.ic_trade_launchpad_scanner_custom
    ) {
        override fun allowed(): Boolean =
            ConnectionController.getInstance().subscriptionManager.let {
                // The CCP scanner subscription and the ADVANCED_SCANNER feature check must both
                // pass; either one being false hides the tool.
                it.isCcpScannersEnabled && AllowedFeatures.ADVANCED_SCANNER.isEnabled(true)
            }
    },
    EVENT_CALENDAR(
        stringRes = R.string.CALENDAR_LONG,
        iconRes = R.drawable.ic_trade_launchpad_calendar
    ) {
        override fun allowed(): Boolean =
            ConnectionController.getInstance().subscriptionManager.isCalendarEnabled
    },
    BOOK_TRADER(
        stringRes = R.string.BOOK_TRADER,
        iconRes = R.drawable.ic_trade_launchpad_book
    ) {
        // Inverted flag: the tool is hidden for lite users and shown to everyone else.
        override fun allowed(): Boolean =
            !ConnectionController.getInstance().subscriptionManager.isLiteUserEnabled
    },
    RECURRING_INVESTMENT(
        stringRes = R.string.RECURRING_INVESTMENTS,
        iconRes = R.drawable.ic_trade_launchpad_recurring_investments
    ) {
        // Gated by the recurring investment manager having accounts rather than by a subscription
        // flag.
        override fun allowed(): Boolean =
            RecurringInvestmentManager.getInstance().hasAccounts()
    },
    /**
     * With stringRes null, the default getString() would return null, so this constant overrides
     * it below to supply a label.
     */
    EVENT_TRADER(
        stringRes = null,
        iconRes = R.drawable.ic_trade_launchpad_event_trader
    ) {
        override fun allowed(): Boolean =
            ConnectionController.getInstance().subscriptionManager.isEventContractsEnabled

        override fun getString(): String =
            FeaturesHelper.ExchangeNameFormatter.forecastTraderLabel(true)
    },
    TAX_OPTIMIZER(
        stringRes = R.string.TAX_OPTIMIZER,
        iconRes = R.drawable.ic_trade_launchpad_tax_optimizer
    ) {
        override fun allowed(): Boolean =
            ConnectionController.getInstance().subscriptionManager.isTaxOptimizerEnabled
    },
    CRYPTO_PLUS(
        stringRes = R.string.CRYPTO_PLUS,
        iconRes = R.drawable.ic_trade_launchpad_crypto
    ) {
        // Requires both the crypto and the crypto plus flags on the same subscription manager.
        override fun allowed(): Boolean =
            ConnectionController.getInstance().subscriptionManager.isCryptoEnabled
                    && ConnectionController.getInstance().subscriptionManager.isCryptoPlusEnabled
    },
    IPO_SUBSCRIPTIONS(
        stringRes = R.string.IPO_SUBSCRIPTIONS,
        iconRes = R.drawable.ic_trade_launchpad_ipo_center
    ) {
        // If getLinks returns null, the safe call yields null and "== true" turns that into false;
        // links without a matching label also give false.
        override fun allowed(): Boolean {
            // Offered only when the trade links contain the IPO subscription link
            return UarDataManager.INSTANCE.getLinks("trade")
                ?.any { it.label == LinksDescriptor.IPO_SUBSCRIPTION.linkId() } == true
        }
    },
    ASK_IBOT(
        stringRes = R.string.ASK_IBOT_TXT,
        iconRes = R.drawable.ic_trade_launchpad_ibot
    ) {
        override fun allowed(): Boolean =
            ConnectionController.getInstance().subscriptionManager.isIbotEnabled
    },
    TRADING_ASSISTANT(
        stringRes = R.string.TRADING_ASSISTANT,
        iconRes = R.drawable.ic_trade_launchpad_assistant
    ) {
        // Read from ConnectionClient rather than the subscription manager used by most other
        // tools.
        override fun allowed(): Boolean =
            ConnectionClient.getInstance2().isTradingAssistantEnabled()
    },
    TRADING_SETTINGS(
        stringRes = R.string.TRADING_PRESETS,
        iconRes = R.drawable.ic_trade_launchpad_trade_settings
    ) {
        override fun allowed(): Boolean =
            ConnectionController.getInstance().subscriptionManager.isTradingSettingsEnabled
    },
    IA_PORTFOLIOS(
        stringRes = R.string.IA_PORTFOLIOS,
        iconRes = R.drawable.ic_ia_portfolios
    ) {
        override fun allowed(): Boolean =
            FeaturesHelper.instance().isIaPortfoliosEnabled()
    };

    /**
     * Default for constants without an override, such as BUY, SELL and OPTION_CHAIN.
     */
    open fun allowed(): Boolean =
        true

    /**
     * Returns null when stringRes is null; constants whose label does not come from a resource
     * override this.
     */
    open fun getString(): String? =
        stringRes?.let { ResourceStrings.getString(it) }

    companion object {
        /**
         * Evaluated fresh on each call with no caching, so the result reflects subscription and
         * account state at that moment; values() keeps declaration order.
         */
        fun allowedTypes(): List<ToolboxToolType> = values().filter { it.allowed() }
    }
}
