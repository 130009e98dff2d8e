/*
 * Builds, for a given context, the impact navigation menu's descriptors, keyed by the same string
 * each descriptor takes as its first argument. The LinkedHashMap keeps the entries in the order
 * they are put. Titles come from that context's string resources. Each target is an Intent: an
 * activity, a RootContainerActivity given a fragment class, or an Intent with no component that
 * carries only a flag extra. The carbon offsets entry is added last, and only when
 * AllowedFeatures.allowImpactData() returns true.
 */
package impact

import android.content.Context
import android.content.Intent
import app.impact3.CarbonOffsetsMenuDescriptor
import atws.activity.account.AccountActivity
import atws.activity.main.RootContainerActivity
import atws.activity.navmenu.ActionsLoader
import atws.activity.navmenu.NavMenuItemDescriptor
import atws.activity.navmenu.accountmenu.AccountMenuSubActivity
import atws.impact.friendreferral.ImpactFriendReferralActivity
import atws.impact.legal.ImpactLegalActivity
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
        // Entries shown inside RootContainerActivity put their fragment class in the
        // atws.root.fragment extra and also pass it to the descriptor as the sixth argument, with
        // null before it.
        val quotes = Intent(context, RootContainerActivity::class.java).putExtra("atws.root.fragment", ImpactQuotesFragment::class.java)
        items["QUOTES"] = NavMenuItemDescriptor("QUOTES", context.getString(R.string.WATCHLISTS), null, quotes, null, ImpactQuotesFragment::class.java)
        val account = Intent(context, AccountActivity::class.java).putExtra("open_in_root", true)
        items["ACCOUNT"] = NavMenuItemDescriptor("ACCOUNT", context.getString(R.string.ACCOUNT), null, account)
        val orders = Intent(context, RootContainerActivity::class.java).putExtra("atws.root.fragment", ImpactTransactionHistoryFragment::class.java)
        items["ORDERS_TRADES"] = NavMenuItemDescriptor("ORDERS_TRADES", context.getString(R.string.ORDERS_AND_TRADES), null, orders, null, ImpactTransactionHistoryFragment::class.java)
        val settings = Intent(context, RootContainerActivity::class.java).putExtra("atws.root.fragment", ImpactMainSettingsFragment::class.java)
        items["CONFIG"] = NavMenuItemDescriptor("CONFIG", context.getString(R.string.SETTINGS), null, settings, null, ImpactMainSettingsFragment::class.java)
        // Help reuses the account menu's sub-screen activity: AccountMenuSubActivity.createIntent
        // builds the Intent from the HelpAndFeedBack type, not from a class named here.
        val help = AccountMenuSubActivity.createIntent(context, AccountMenuSubActivity.SubScreenType.HelpAndFeedBack)
        items["HELP"] = NavMenuItemDescriptor("HELP", context.getString(R.string.HELP), null, help)
        items["LEGAL_ID"] = NavMenuItemDescriptor("LEGAL_ID", context.getString(R.string.DISCLOSURE), null, Intent(context, ImpactLegalActivity::class.java))
        // NavigationMenuHandler.routeByExtras answers these two by their extra.
        items["INTERACTIVE_ADVISORS_ID"] = NavMenuItemDescriptor("INTERACTIVE_ADVISORS_ID", context.getString(R.string.INTERACTIVE_ADVISORS), null, Intent().putExtra("INTERACTIVE_ADVISORS_ID", true))
        items["FEEDBACK"] = NavMenuItemDescriptor("FEEDBACK", context.getString(R.string.FEEDBACK), null, Intent().putExtra("FEEDBACK", true))
        // Friend referral takes its Intent from ImpactFriendReferralActivity.createStartIntent, so
        // its target and extras are set there.
        items["FRIEND_REFERRAL"] = NavMenuItemDescriptor("FRIEND_REFERRAL", context.getString(R.string.IMPACT_FRIEND_REFERRAL_CONTENT_TITLE), null, ImpactFriendReferralActivity.createStartIntent(context))
        if (AllowedFeatures.allowImpactData()) items[CarbonOffsetsMenuDescriptor.KEY] = CarbonOffsetsMenuDescriptor(context)
        return items
    }
}
