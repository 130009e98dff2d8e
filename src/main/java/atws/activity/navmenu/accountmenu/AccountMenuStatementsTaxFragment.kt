/*
 * Shows the Statements and Tax links as a flat list with no category header, and uses the same
 * link-driven handlers for their clicks. It reports config items as present only when feedback is
 * allowed.
 */
package atws.activity.navmenu.accountmenu

import atws.activity.navmenu.NavMenuLinksLogic
import atws.app.R
import atws.shared.activity.config.SettingsBuilder
import atws.shared.activity.configmenu.ConfigMenuHost
import links.LinkType

class AccountMenuStatementsTaxFragment: AccountMenuSubFragment(), ConfigMenuHost {

    override fun layoutResId(): Int = R.layout.simple_setting_fragment

    override fun helper(): NavMenuLinksLogic = NavMenuLinksLogic()

    override fun linksType(): String = LinkType.STATEMENTS_AND_TAX.linkType()

    override fun configItemsPresent(): Boolean = allowFeedback()

    override fun addPreferencesImpl(prefList: java.util.ArrayList<SettingsBuilder.PrefHolder>) {
        val childPrefs = ArrayList<SettingsBuilder.PrefHolder>()
        addItemsFromLinks(childPrefs)
        // Link rows go straight into the top-level list. If the helper yields no items, the screen
        // is empty.
        childPrefs.forEach { prefList.add(it) }
    }

    override fun setClickListeners() = setClicksFromLinks()
}
