package atws.activity.navmenu

import app.links.LinkItem
import atws.shared.activity.links.BaseLinksLogic

open class NavMenuLinksLogic : BaseLinksLogic() {
    private val fixedItems: MutableList<String> = ArrayList()
    private var items3: List<LinkItem>? = null

    open override fun needsLinks(): Boolean = false

    override fun isSkipLoading(): Boolean {
        // A non-empty loaded list stops further loads; an empty or unloaded list allows another
        // try.
        return !items3.isNullOrEmpty() || super.isSkipLoading()
    }

    override fun onLinksLoaded(result: List<@JvmSuppressWildcards LinkItem>) {
        items3 = result
        host?.notifyChange()
    }

    /**
     * Messages are not shown by this logic.
     */
    override fun showMessage(msgId: Int) {
    }

    open fun getItemCount(): Int {
        return items3?.size ?: 0
    }

    open fun getItem(pos: Int): LinkItem? {
        // Null before any load; an index outside the loaded list throws.
        return items3?.get(pos)
    }

    fun getFixedItems(): MutableList<String> {
        return fixedItems
    }

    open fun isSelectable(): Boolean {
        return true
    }
}
