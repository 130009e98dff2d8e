package impact

import android.content.Context
import android.content.Intent
import app.impact3.CarbonOffsetsMenuDescriptor
import atws.activity.account.AccountActivity
import atws.activity.main.RootContainerActivity
import atws.activity.navmenu.ActionsLoader
import atws.activity.navmenu.NavMenuItemDescriptor
import atws.app.R
import atws.impact.portfolio.ImpactPortfolioContainerActivity
import atws.impact.quotes.ImpactQuotesFragment
import atws.impact.setting.ImpactMainSettingsFragment
import atws.impact.transactionhistory.ImpactTransactionHistoryFragment
import control.AllowedFeatures

/**
 * The entries of the impact build's navigation menu by key: the portfolio, the watchlists, the
 * account, the orders and trades and the settings, as the impact menu lists them.
 */
object ImpactNavMenuConfigProvider : ActionsLoader() {
    override fun buildItems(context: Context): Map<*, *> {
        val items = LinkedHashMap<String, NavMenuItemDescriptor>()
        val portfolio = Intent(context, ImpactPortfolioContainerActivity::class.java)
        items["PORTFOLIO"] = NavMenuItemDescriptor("PORTFOLIO", context.getString(R.string.PORTFOLIO), null, portfolio)
        val quotes = Intent(context, RootContainerActivity::class.java).putExtra("atws.root.fragment", ImpactQuotesFragment::class.java)
        items["QUOTES"] = NavMenuItemDescriptor("QUOTES", context.getString(R.string.WATCHLISTS), null, quotes, null, ImpactQuotesFragment::class.java)
        val account = Intent(context, AccountActivity::class.java).putExtra("open_in_root", true)
        items["ACCOUNT"] = NavMenuItemDescriptor("ACCOUNT", context.getString(R.string.ACCOUNT), null, account)
        val orders = Intent(context, RootContainerActivity::class.java).putExtra("atws.root.fragment", ImpactTransactionHistoryFragment::class.java)
        items["ORDERS_TRADES"] = NavMenuItemDescriptor("ORDERS_TRADES", context.getString(R.string.ORDERS_AND_TRADES), null, orders, null, ImpactTransactionHistoryFragment::class.java)
        val settings = Intent(context, RootContainerActivity::class.java).putExtra("atws.root.fragment", ImpactMainSettingsFragment::class.java)
        items["CONFIG"] = NavMenuItemDescriptor("CONFIG", context.getString(R.string.SETTINGS), null, settings, null, ImpactMainSettingsFragment::class.java)
        if (AllowedFeatures.allowImpactData()) items[CarbonOffsetsMenuDescriptor.KEY] = CarbonOffsetsMenuDescriptor(context)
        return items
    }
}
