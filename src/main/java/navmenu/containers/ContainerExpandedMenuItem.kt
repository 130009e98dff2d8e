/*
 * Expanded child row holding the container entries. Reading its items subscribes to the
 * repository, and each delivered list overwrites the inherited item list in place and asks the
 * drawer to redraw this row. dispose removes the observer.
 */
package navmenu.containers

import android.content.Context
import androidx.lifecycle.Observer
import atws.activity.navmenu.ExpandableMenuItemBase
import atws.activity.navmenu.NavMenuDrawerBase
import atws.activity.navmenu.NavMenuItem
import atws.activity.navmenu.NavMenuItemDescriptor

class ContainerExpandedMenuItem(private val context: Context, navigationDrawer: NavMenuDrawerBase)
    : ExpandableMenuItemBase(NavMenuItem.Type.EXPANDED, null) {

    private val observer = ContainersObserver(navigationDrawer)

    /**
     * The load is asynchronous, so the list returned here is filled in later by the observer once
     * the repository posts a value.
     */
    override fun getItems(): List<NavMenuItemDescriptor> {
        ContainerMenuRepository.subscribe(context, observer)
        return super.getItems()
    }

    fun dispose() = ContainerMenuRepository.unsubscribe(observer)

    private inner class ContainersObserver(private val navigationDrawer: NavMenuDrawerBase) : Observer<List<DiscoverImageItem>> {
        override fun onChanged(newValue: List<DiscoverImageItem>) {
            newValue?.let {
                // Replace the inherited item list in place with the loaded containers
                super@ContainerExpandedMenuItem.getItems().let { childCopy ->
                    childCopy.clear()
                    // Each DiscoverImageItem is a NavMenuItemDescriptor, so the entries go into
                    // the menu list directly.
                    childCopy.addAll(newValue)
                    navigationDrawer.notifyItemChanged(this@ContainerExpandedMenuItem)
                }
            }
        }
    }
}
