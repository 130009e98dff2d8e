/*
 * Link loading logic for the navigation menu. It keeps the last loaded link list, asks the host to
 * refresh when the list arrives and serves items by position. It skips further loads once a
 * non-empty list is held.
 */
package atws.activity.navmenu

import app.links.LinkItem
import atws.shared.activity.links.BaseLinksLogic

open class NavMenuLinksLogic : BaseLinksLogic() {
    private val fixedItems: MutableList<String> = ArrayList()
    private var loadedItems: List<LinkItem>? = null

    open override fun needsLinks(): Boolean = false

    /**
     * A non-empty loaded list suppresses reloads; an empty or missing one defers to the base rule.
     */
    override fun isSkipLoading(): Boolean {
        return !loadedItems.isNullOrEmpty() || super.isSkipLoading()
    }

    override fun onLinksLoaded(result: List<@JvmSuppressWildcards LinkItem>) {
        loadedItems = result
        host?.notifyChange()
    }

    /**
     * Left empty, so load messages are never shown in the menu.
     */
    override fun showMessage(msgId: Int) {
    }

    open fun getItemCount(): Int {
        return loadedItems?.size ?: 0
    }

    open fun getItem(pos: Int): LinkItem? {
        // Null before any load; an out-of-range position throws from List.get.
        return loadedItems?.get(pos)
    }

    fun getFixedItems(): MutableList<String> {
        return fixedItems
    }

    open fun isSelectable(): Boolean {
        return true
    }
}
