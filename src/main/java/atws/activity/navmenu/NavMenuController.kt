/*
 * Drives the app's bottom navigation bar from a comma-separated list of item ids kept in user
 * storage, falling back to built-in default lists and to a fixed priority order to fill gaps.
 * refresh() is the central path: it loads the stored ids into m_menu, finds the slot matching the
 * current screen, swaps the single TRADE/SEARCH slot, rebuilds the menu only when its contents
 * changed, then applies checked state and icons. Each menu item's id is its index in m_menu, which
 * is how taps are mapped back to descriptors. Long-pressing any slot opens the menu editor, and
 * the companion's static hintShown flag limits the bottom hint across controller instances.
 */
package atws.activity.navmenu

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.transition.TransitionManager
import atws.activity.base.BaseSingleFragmentActivity
import atws.activity.tradelaunchpad.TwsTradeLaunchpadFragment
import atws.app.R
import atws.shared.app.AppController
import atws.shared.persistent.PersistentStorage
import atws.shared.persistent.UserPersistentStorage
import atws.shared.util.BaseUIUtil
import atws.shared.util.RequestCodes
import com.google.android.material.bottomnavigation.BottomNavigationView
import text.StringUtils
import navigation.NavigateAwayListener
import utils.TwsLocalBroadcastObserver
import app.resources2.ResourceStrings
import kotlin.math.min

class NavMenuController(contentView: View, context: AppCompatActivity) : NavigationMenuHandler(context, true) {
    private val bottomNavigation: BottomNavigationView = contentView.findViewById(R.id.bottomNavigation)
    private val hintView: TextView? = contentView.findViewById(R.id.bottomNavigationHint)
    /**
     * Item ids in slot order; a menu item's itemId is the position of its id here, so
     * onNavItemSelected indexes this list directly. Assigned in refresh before any other use.
     */
    private lateinit var m_menu: ArrayList<String>

    /**
     * Hash of m_menu when the menu was last rebuilt; a mismatch forces a rebuild in refresh.
     */
    private var menuHash = 0
    /**
     * Comma-joined ids actually added in the last rebuild, or null before the first one.
     */
    private var lastItems: String? = null
    /**
     * Slot of the item matching the current screen, or -1 when none; it carries over between
     * refresh calls.
     */
    private var selectedIndex = -1

    private val navListener: BottomNavigationView.OnNavigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item -> onNavItemSelected(item) }

    /**
     * Returning false keeps the view from checking the tapped item itself; checked state is only
     * set by refresh. Tapping the already selected slot broadcasts a scroll-up instead of
     * navigating, except for SEARCH, which still navigates. An id with no descriptor is logged and
     * ignored.
     */
    private fun onNavItemSelected(item: MenuItem): Boolean {
        if (selectedIndex == item.itemId && m_menu[item.itemId] != "SEARCH") {
            TwsLocalBroadcastObserver.sendLocalBroadcast("atws.SCROLL_UP_ACTION")
            return false
        }
        val id = m_menu[item.itemId]
        val menuMap = loadItemMap(activity)
        val descriptor = menuMap[id]
        if (descriptor == null) {
            logger.err("Click on invalid bottom nav menu item: $id" + " (menu items count=" + menuMap.size + ")")
        } else {
            navigateTo(descriptor)
        }
        return false
    }

    private fun postAttachLongClick(bottomNavigationView: ViewGroup) {
        attachLongClickListeners(bottomNavigationView)
    }

    /**
     * Activities implementing NavigateAwayListener get to finish leaving before the editor opens,
     * through the callback; other activities open it at once. Returning true consumes the long
     * press.
     */
    private fun onMenuLongClick(view: View): Boolean {
        val navActivity = activity
        if (navActivity is NavigateAwayListener) {
            navActivity.navigateAway { openEditorAfterNavigate() }
        } else {
            openMenuEditor()
        }
        return true
    }

    private fun openEditorAfterNavigate() {
        openMenuEditor()
    }

    /**
     * Adopts the given defaults as the current menu and writes them to storage along with whether
     * ORDERS_TRADES is among them; with null storage only m_menu changes.
     */
    private fun initDefaultMenuItems(newValue: ArrayList<String>, storage: PersistentStorage?) {
        m_menu = newValue
        val menuItems = joinItems(newValue)
        storage?.bottomMenuItems = menuItems
        storage?.ordersTradesVisible = newValue.contains("ORDERS_TRADES")

        logger.log("BottomNavMenu initDefaultMenuItems(), items: $menuItems", true)
    }

    /**
     * Returns false at the first id that has no descriptor in menuMap; an empty m_menu counts as
     * valid.
     */
    private fun isMenuValid(menuMap: Map<String, NavMenuItemDescriptor>): Boolean {
        val invalidItem = m_menu.firstOrNull { !menuMap.containsKey(it) }
        invalidItem ?: return true
        logger.log("BottomNavigationMenu is invalid because of menu item: $invalidItem", true)
        return false
    }

    private fun openMenuEditor() {
        val intent = BaseUIUtil.createIntentForClass(activity, BottomNavigationEditorActivity::class.java)
        // The result comes back to the activity under RequestCodes.NAV_MENU_EDITOR.
        activity.startActivityForResult(intent, RequestCodes.NAV_MENU_EDITOR)
    }

    private fun attachLongClickListeners(bottomNavigationView: ViewGroup) {
        val childCount = bottomNavigationView.childCount
        // Each direct child gets the same long-click handler, so a long press on any slot opens
        // the editor.
        for (i in 0 until childCount) {
            val itemView = bottomNavigationView.getChildAt(i)
            if (itemView != null) {
                itemView.setOnLongClickListener { view -> onMenuLongClick(view) }
            }
        }
    }

    /**
     * Runs after the property initializers above it, so bottomNavigation and navListener are set
     * when refresh uses them.
     */
    init {
        refresh()
        postShowHint()
    }

    override fun refresh() {
        val storage = UserPersistentStorage.getInstance()
        var itemsString: String? = storage?.bottomMenuItems
        // Detached while the menu is rebuilt so the programmatic selection below is not handled as
        // a user tap; reattached at the end of refresh.
        bottomNavigation.setOnNavigationItemSelectedListener(null)
        val initialItems = defaultItems(activity)
        // With nothing stored, or stored ids lacking HOMEPAGE while the defaults offer it, the
        // defaults replace the menu and are saved.
        if (itemsString != null) {
            val menuItems = parseItems(itemsString)
            if (!menuItems.contains("HOMEPAGE")
                && initialItems.contains("HOMEPAGE")
            ) {
                // the stored menu lacks the homepage item the defaults offer: reset to the default items
                initDefaultMenuItems(initialItems, storage)
            } else {
                m_menu = menuItems
            }
        } else {
            initDefaultMenuItems(initialItems, storage)
        }
        // If several slots match the current screen, the last one wins; a slot that stops matching
        // clears selectedIndex only if it held it. Example: on the trade launchpad with
        // HOMEPAGE,PORTFOLIO,TRADE,QUOTES,MARKETS, TRADE at index 2 matches, so selectedIndex
        // becomes 2.
        for (id in m_menu) {
            val menuMap = loadItemMap(activity)
            val descriptor = menuMap[id]

            // trade and search are selected while the trade launchpad fragment is shown
            val showInMenu = (descriptor?.matchesClass(activity) ?: false)
                        || ((id == "SEARCH" || id == "TRADE") &&
                            (activity as? BaseSingleFragmentActivity<*>)?.fragment()?.javaClass?.name ==
                            TwsTradeLaunchpadFragment::class.java.name)
            // indexOf returns the first occurrence, so duplicated ids share one slot index.
            val index = m_menu.indexOf(id)
            if (showInMenu) {
                selectedIndex = index
            } else if (selectedIndex == index) {
                selectedIndex = -1
            }
        }
        // A value kept from an earlier, longer menu can point past the end.
        if (selectedIndex >= m_menu.size) {
            selectedIndex = -1
        }
        // One slot toggles between TRADE and SEARCH: SEARCH while that slot is selected, TRADE
        // otherwise. Continuing the example, slot 2 becomes SEARCH; a later refresh on the
        // portfolio screen sets selectedIndex to 1 and slot 2 goes back to TRADE.
        if (selectedIndex != -1 &&
            (StringUtils.equals(m_menu[selectedIndex], "TRADE") ||
                    StringUtils.equals(m_menu[selectedIndex], "SEARCH"))
        ) {
            // selected the trade or search item
            m_menu[selectedIndex] = "SEARCH"
        } else {
            if (m_menu.contains("SEARCH")) {
                // replace search with trade
                val searchIndex = m_menu.indexOf("SEARCH")
                m_menu[searchIndex] = "TRADE"
            }
        }
        val menuMap = loadItemMap(activity)
        // Rebuilds only when the ids, their validity, an empty menu or the list hash differ from
        // the last build; otherwise existing items stay and only their state is updated below.
        if (lastItems != joinItems(m_menu) || !isMenuValid(menuMap) || bottomNavigation.menu.size() == 0 ||
            menuHash != m_menu.hashCode()
        ) {
            bottomNavigation.menu.clear()
            val orderedItems = getOrderedItems(activity)
            val addedItems = ArrayList<String>()
            // menuSize is fixed before the loop. Ids without a descriptor are removed without
            // advancing i, and when the list runs out early it is padded from getOrderedItems,
            // skipping ids already present and TRADE/SEARCH. Example: [HOMEPAGE, X, QUOTES] with X
            // unknown adds HOMEPAGE, removes X, adds QUOTES, then appends and adds PORTFOLIO,
            // keeping three slots.
            val menuSize = m_menu.size
            var i = 0
            while (bottomNavigation.menu.size() < menuSize && i < m_menu.size) {
                val id = m_menu[i]
                val descriptor = menuMap[id]
                if (descriptor == null) {
                    m_menu.remove(id)
                } else {
                    addedItems.add(id)
                    // The item id is the slot index, which onNavItemSelected relies on to find the
                    // id again.
                    val menuItem = bottomNavigation.menu.add(0, m_menu.indexOf(id), 0, descriptor.getDisplayTitle())
                    val iconRes = descriptor.getIconRes()
                    if (iconRes != null) {
                        menuItem.setIcon(iconRes)
                    }
                    ++i
                }
                if (i == m_menu.size && i < menuSize) {
                    var iOrd = 0
                    var ordIndex = 0
                    while (iOrd < menuSize - i && ordIndex < orderedItems.size) {
                        val orderedId = orderedItems[ordIndex]
                        if (!m_menu.contains(orderedId) && orderedId != "TRADE" && orderedId != "SEARCH") {
                            m_menu.add(orderedId)
                            iOrd++
                        }
                        ordIndex++
                    }
                }
            }
            menuHash = m_menu.hashCode()
            // lastItems records only the ids added to the view; m_menu itself is not written to
            // storage here.
            itemsString = joinItems(addedItems)
            lastItems = itemsString
            logger.log("Performed refreshMenuItems(), current items: $itemsString", true)
        }
        // Non-selected items are unchecked and get their normal icon; the selected one gets the
        // descriptor's selected icon when it has one, then is selected while the listener is still
        // detached.
        if (selectedIndex != -1 && selectedIndex < bottomNavigation.menu.size()) {
            val bottomHintHidden = bottomNavigation.menu.size()
            for (index in 0 until bottomHintHidden) {
                val descriptor = menuMap[m_menu[index]]
                val menuItem = bottomNavigation.menu.getItem(index)
                if (index == selectedIndex) {
                    // the selected item uses the descriptor's selected-state icon
                    descriptor?.let { it.selectedIconRes?.let { iconRes -> menuItem.setIcon(iconRes) } }
                } else {
                    menuItem.isChecked = false
                    descriptor?.let {
                        it.getIconRes()?.let { iconRes -> menuItem.setIcon(iconRes) }
                    }
                }
            }
            bottomNavigation.selectedItemId = selectedIndex
        } else {
            // Group 0 is made checkable but non-exclusive before each item is unchecked, so no
            // slot shows as selected when the current screen matches none.
            bottomNavigation.menu.setGroupCheckable(0, true, false)
            // Uncheck all items manually.
            val count = bottomNavigation.menu.size()
            for (i in 0 until count) {
                val menuItem = bottomNavigation.menu.getItem(i)
                menuItem.isChecked = false
                // Indexes m_menu by menu position, matching the slot-index item ids.
                menuMap[m_menu[i]]?.let {
                    it.getIconRes()?.let { iconRes -> menuItem.setIcon(iconRes) }
                }
            }
        }
        bottomNavigation.setOnNavigationItemSelectedListener(navListener)
        val parent = bottomNavigation.getChildAt(0)
        // Stops transitions still running on the item container after the changes above; the
        // long-click listeners are then attached in a posted runnable, so they go on the item
        // views the container holds when it runs.
        TransitionManager.endTransitions(parent as ViewGroup)
        (bottomNavigation.getChildAt(0) as ViewGroup?)?.let { group -> group.post { postAttachLongClick(group) } }
        showHintIfAllowed()
    }

    /**
     * Re-checks both hints: the deferred popup and the animated hint.
     */
    fun refreshHintState() {
        postShowHint()
        showHintIfAllowed()
    }

    /**
     * The text depends on whether ORDERS_TRADES is currently in the menu.
     */
    private fun getHintText(): CharSequence {
        return if (m_menu.contains("ORDERS_TRADES")) {
            ResourceStrings.getString(R.string.NAVMENU_BOTTOM_HINT_ORDER)
        } else {
            ResourceStrings.getString(R.string.NAVMENU_BOTTOM_HINT_ADD_TRANSACTIONS)
        }
    }

    /**
     * Shows the popup only when storage exists and reports isInitialized as false; showHintPopup
     * re-checks attachment and the other conditions.
     */
    private fun showHintPopupDeferred() {
        UserPersistentStorage.getInstance()?.takeIf { !it.isInitialized }?.let { showHintPopup(bottomNavigation) }
    }

    /**
     * Shows the animated hint at most once per process via hintShown, and only while
     * isBottomHintShown is unset, no second factor is pending and fewer than 5 hints are counted;
     * null storage counts as unset and zero. Example: a stored count of 4 shows the hint and saves
     * 5, which blocks later ones.
     */
    private fun showHintOnce(storage: PersistentStorage?, bottomNavigationView: ViewGroup) {
        if (!hintShown) {
            val initialized = storage?.isBottomHintShown ?: false
            val hintCount = storage?.bottomHintCount ?: 0
            val needsSecondFactor = AppController.getInstance().needsSecondFactor()
            val shouldShowHint = !initialized && !needsSecondFactor && hintCount < 5
            if (shouldShowHint) {
                hintView?.text = getHintText()
                NavMenuHintAnimator.animateHints(bottomNavigationView, hintView)
                hintShown = true
                storage?.bottomHintCount = min(hintCount + 1, 5)
            }
        }
    }

    /**
     * A null stored value also differs from the joined menu and triggers a refresh.
     */
    override fun onNavStop() {
        super.onNavStop()
        val storage = UserPersistentStorage.getInstance()
        val currentMenuItems = storage?.bottomMenuItems
        if (currentMenuItems != joinItems(m_menu)) {
            // bottom menu was modified
            refresh()
        }
    }

    private fun showHintPopup(anchorView: View) {
        // Skipped when the bar is not attached, the activity is finishing or a second factor is
        // pending.
        if (anchorView.isAttachedToWindow.not()) {
            return
        }
        if (activity.isFinishing || AppController.getInstance().needsSecondFactor()) {
            return
        }
        val size = Point()
        // The real size includes system bars, so the y offset below is measured from the physical
        // bottom edge.
        anchorView.display.getRealSize(size)

        val xAndY = IntArray(2)
        anchorView.getLocationOnScreen(xAndY)
        val popupWindow = PopupWindow(anchorView.context, null, R.attr.popupMenuStyle)
        popupWindow.isFocusable = true
        val views = LayoutInflater.from(anchorView.context).inflate(R.layout.bottom_nav_hint_popup, null)
        val generalGap = ResourceStrings.getDimenPixels(R.dimen.general_gap)
        // Inset by the gap on each side, matching the x offset below.
        popupWindow.width = anchorView.width - generalGap * 2
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.contentView = views
        popupWindow.setBackgroundDrawable(AppCompatResources.getDrawable(anchorView.context, R.color.rules_gray_dark))
        // With BOTTOM gravity, y is the distance from the bottom: screen height minus the bar's
        // top plus the gap puts the popup's bottom one gap above the bar. Example: height 2000,
        // bar top 1850, gap 16 gives y 166.
        popupWindow.showAtLocation(anchorView, Gravity.START or Gravity.BOTTOM, xAndY[0] + generalGap, size.y - xAndY[1] + generalGap)
        val textView = views?.findViewById<TextView>(R.id.message)
        textView?.let {
            textView.text = getHintText()
        }
        // Marks the hint as shown in storage and in memory, which also keeps showHintOnce from
        // showing the animated hint later.
        UserPersistentStorage.getInstance()?.isBottomHintShown = true
        hintShown = true
    }

    private fun postShowHint() {
        bottomNavigation.getChildAt(0)?.let { it.post { showHintPopupDeferred() } }
    }

    /**
     * When storage exists but is not initialized, the same condition under which
     * showHintPopupDeferred shows the popup, hintShown is set so the animated hint is skipped.
     */
    private fun showHintIfAllowed() {
        val needsSecondFactor = AppController.getInstance().needsSecondFactor()
        if (needsSecondFactor) {
            return
        }
        val persistentStorage = UserPersistentStorage.getInstance()
        if (persistentStorage != null && !persistentStorage.isInitialized) {
            hintShown = true
            return
        }
        if (!hintShown) {
            val bottomNavigationView = bottomNavigation.getChildAt(0) as ViewGroup?
            bottomNavigationView?.let { navigationView ->
                bottomNavigationView.post { showHintOnce(persistentStorage, navigationView) }
            }
        }
    }

    companion object {
        /**
         * Shared by every controller instance; only ever set to true here, so once set no instance
         * shows the animated hint again in this process.
         */
        private var hintShown = false

        fun addIfPresent(map: Map<String, NavMenuItemDescriptor>, menuItems: ArrayList<String>, id: String) {
            if (map.containsKey(id)) {
                menuItems.add(id)
            }
        }

        /**
         * Splits on commas without trimming; null gives an empty list, and an empty string gives
         * one empty id, which has no descriptor and is dropped on rebuild.
         */
        fun parseItems(itemsString: String?): ArrayList<String> {
            val itemsArrayList = ArrayList<String>()
            if (itemsString == null) return itemsArrayList

            val itemsStringArray = itemsString.split(",".toRegex()).toTypedArray()
            for (id in itemsStringArray) {
                itemsArrayList.add(id)
            }
            return itemsArrayList
        }

        /**
         * With a HOMEPAGE descriptor, the homepage defaults are used and ORDERS_TRADES is included
         * only when pendingItems lists it; pendingItems is cleared in that branch either way, so
         * it affects one call only. Without HOMEPAGE a fixed five-item list that includes
         * ORDERS_TRADES is returned.
         */
        fun defaultItems(context: Context): ArrayList<String> {
            val storage = UserPersistentStorage.getInstance()
            val menuMap = loadItemMap(context)
            fun homepageDefaultItems(): ArrayList<String> {
                val hasOrders = storage?.pendingItems
                    ?.takeIf { !StringUtils.isEmpty(it) }?.let {
                        parseItems(it).contains("ORDERS_TRADES")
                    } ?: false

                storage?.pendingItems = null
                return if (hasOrders) {
                    arrayListOf(
                        "HOMEPAGE",
                        "PORTFOLIO",
                        "TRADE",
                        "QUOTES",
                        "ORDERS_TRADES",
                        "MARKETS"
                    )
                } else {
                    arrayListOf(
                        "HOMEPAGE",
                        "PORTFOLIO",
                        "TRADE",
                        "QUOTES",
                        "MARKETS"
                    )
                }
            }

            return if (menuMap.containsKey("HOMEPAGE")) {
                homepageDefaultItems()
            } else {
                arrayListOf(
                    "PORTFOLIO",
                    "ORDERS_TRADES",
                    "TRADE",
                    "QUOTES",
                    "MARKETS"
                )
            }
        }

        /**
         * Comma join without spaces, the inverse of parseItems; an empty list gives an empty
         * string.
         */
        fun joinItems(ids: List<String>): String {
            val itemsString = StringBuilder()
            val size = ids.size
            for (i in 0 until size) {
                if (i > 0) {
                    itemsString.append(",")
                }
                itemsString.append(ids[i])
            }
            return itemsString.toString()
        }

        private fun loadItemMap(context: Context): Map<String, NavMenuItemDescriptor> {
            return NavMenuConfigProvider.load(context)
        }

        /**
         * Fixed priority order used to pad the menu, limited to ids the loaded config provides.
         */
        fun getOrderedItems(context: Activity): ArrayList<String> {
            val allItems = loadItemMap(context)
            val items = ArrayList<String>()
            addIfPresent(allItems, items, "HOMEPAGE")
            addIfPresent(allItems, items, "PORTFOLIO")
            addIfPresent(allItems, items, "TRADE")
            addIfPresent(allItems, items, "SEARCH")
            addIfPresent(allItems, items, "QUOTES")
            addIfPresent(allItems, items, "MARKETS")
            addIfPresent(allItems, items, "ORDERS_TRADES")
            return items
        }
    }
}
