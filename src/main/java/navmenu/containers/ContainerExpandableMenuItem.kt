/*
 * Expandable navigation-menu entry whose title comes from a string resource and whose single child
 * lists the containers. Subscription is lazy: the first getDescriptor call starts the repository
 * load and registers this item's observer. The repository holds observers forever, so dispose must
 * be called to remove both this item's observer and its child's.
 */
package navmenu.containers

import android.content.Context
import androidx.lifecycle.Observer
import atws.activity.navmenu.ExpandableMenuItemBase
import atws.activity.navmenu.NavMenuDrawerBase
import atws.activity.navmenu.NavMenuItem
import atws.activity.navmenu.NavMenuItemDescriptor

class ContainerExpandableMenuItem(private val context: Context, navigationDrawer: NavMenuDrawerBase, titleRes: Int)
    : ExpandableMenuItemBase(NavMenuItem.Type.EXPANDABLE, NavMenuItemDescriptor(context.getString(titleRes), null, null, null, null, null, null, "NULL", null,null)) {

    private val observer = ContainersObserver(navigationDrawer)
    private val children: List<ContainerExpandedMenuItem> = listOf(ContainerExpandedMenuItem(context, navigationDrawer))

    override fun getChildren() = children

    /**
     * This subscribes on every descriptor read; LiveData ignores an observer that is already
     * registered with observeForever.
     */
    override fun getDescriptor(): NavMenuItemDescriptor {
        ContainerMenuRepository.subscribe(context, observer)
        return super.getDescriptor()
    }

    fun dispose() {
        children[0].dispose()
        ContainerMenuRepository.unsubscribe(observer)
    }

    override fun getChildCount() = children.size

    private inner class ContainersObserver(private val navigationDrawer: NavMenuDrawerBase) : Observer<List<DiscoverImageItem>> {
        /**
         * An empty list means the load failed or found no containers, and it triggers a full
         * drawer refresh. Otherwise only this item is redrawn.
         */
        override fun onChanged(newValue: List<DiscoverImageItem>) {
            newValue?.let {
                if (newValue.isEmpty()) {
                    navigationDrawer.refresh()
                } else {
                    navigationDrawer.notifyItemChanged(this@ContainerExpandableMenuItem)
                }
            }
        }
    }
}
