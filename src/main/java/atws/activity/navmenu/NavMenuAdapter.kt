/*
 * Builds the navigation drawer's RecyclerView rows: getItemViewType reads each NavMenuItem's type,
 * onCreateViewHolder maps it to one of many holder classes, and each holder's bindItem casts the
 * item and fills its views. Clicks leave a row in one of two ways: through m_navDrawer
 * (navigateTo, startActivityOrNavigate, closeDrawerIfOpen) or through the ItemListener set with
 * setItemListener. Holders register themselves in three shared collections: rebindables,
 * refreshables and releasables. These are driven by onStart, onDrawerStateChanged and
 * onDrawerClosed. Rows backed by server links first check LinksCache, and when that type is
 * missing they request it through UarDataManager with a callback that shows or hides the row
 * later.
 */
package atws.activity.navmenu

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.account.AccountActivity
import atws.activity.account.AccountFragment
import atws.activity.base.BaseActivity
import atws.activity.base.BaseActivityUtils
import atws.activity.base.PrivateHotKeyManager
import atws.activity.lorvavia.debitcard.BitmapFragment
import atws.activity.lorvavia.debitcard.LorvaViaCardsAdapter
import atws.activity.navmenu.accountmenu.AccountMenuSummaryItem
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.activity.melneno.restapiwebapp.ads.AdsFragment
import atws.app.R
import atws.impact.navigation.HSBCDepositDialogFragment
import atws.shared.account.oe2.AccountTextBinder
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import atws.shared.activity.base.RoRwSwitchLogic2
import atws.shared.activity.links.LinksHost
import atws.shared.app.FeatureManager
import atws.shared.fyi.TwsNotificationButton
import atws.shared.persistent.AppConfig
import atws.shared.uar.UserAccessRight
import atws.shared.ui.BindableAdapter
import atws.shared.ui.CheckableImageView
import atws.shared.ui.ComplianceAnnotationHelper
import atws.shared.ui.ExpandableTreeAdapter
import atws.shared.ui.SelectionAdapter
import atws.shared.ui.component.AccountChoicerView
import atws.shared.ui.component.AccountChooser
import atws.shared.ui.component.LinkTextView
import atws.shared.ui.component.PrivacyModeTextView
import atws.shared.util.BaseUIUtil
import atws.shared.util.LinksUtils
import accessright.UarDataManager
import navigation2.AssoAuthenticator
import app.bridge.ConnectionClient
import control.AllowedFeatures
import control.ConnectionController
import control.LinksCache
import impactnav.ImpactNavigationAccountSummaryItem
import impactnav.NavMenuBasicItem
import links.LinkType
import links.LinksDescriptor
import app.navigation.NavigationHub
import navigation.NavigateAwayListener
import app.resources2.ResourceStrings
import app.root.UiHelper
import strings.AppStrings
import text.StringUtils
import utils.AccountPermissions
import utils.Logger2
import utils.ThresholdTrigger
import kotlin.math.roundToInt
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import app.links.LinkItem
import app.links.LinksCallback
import kotlin.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import navigation2.TabPagerAdapter

/**
 * Every holder built here gets this adapter as its SelectionAdapter. The inner holders read the
 * adapter's private state directly: the inflater, the drawer, the listener and the three lifecycle
 * collections. The nested non-inner holders instead get the inflater and the adapter as
 * constructor arguments.
 */
open class NavMenuAdapter(activity: BaseActivity<*>, navDrawer: NavMenuDrawerBase) : ExpandableTreeAdapter(true) {
    /**
     * Receives selections, messages, refresh requests and two-factor actions. It stays null until
     * setItemListener is called, and every use is guarded by ?. or a null check, so a click that
     * arrives earlier is dropped without error.
     */
    private var m_listener: ItemListener<NavMenuItemDescriptor>? = null
    /**
     * Built from the host activity, so inflated rows use the activity's theme. That matters
     * because AccountSelectorHolder and AccountSummaryBase resolve theme attributes from
     * itemView.context.
     */
    private val m_inflater: LayoutInflater = LayoutInflater.from(activity)
    private val m_hostActivity: BaseActivity<*> = activity
    /**
     * The drawer receives navigateTo, startActivityOrNavigate and closeDrawerIfOpen. Its
     * drawerLayout is also read by WebAppHolder.attachFragment to decide whether a fragment may be
     * attached.
     */
    private val m_navDrawer: NavMenuDrawerBase = navDrawer
    /**
     * Resolved on first access through CrateBitmapFragmentRef, which calls
     * findOrCreateBitmapFragment. LazyThreadSafetyMode.NONE adds no locking, so the first access
     * must stay on one thread. In practice it happens when onCreateViewHolder builds a DEBIT_CARD
     * row.
     */
    val bitmapFragment: BitmapFragment by lazy(LazyThreadSafetyMode.NONE, CrateBitmapFragmentRef(this))
    /**
     * Holders whose resources must be freed when the drawer closes. An AccountSelectorHolder adds
     * itself once, at construction. A WebAppHolder adds itself each time it attaches a fragment.
     * releaseAll empties the list after releasing, so only holders that register again are
     * released on the next close.
     */
    private val m_releasables: MutableList<Releasable> = ArrayList()

    // counts clicks and opens the private hot key manager once the trigger threshold is reached
    private val hotKeyListener: View.OnClickListener = object : View.OnClickListener {
        // One trigger is shared by every view that uses hotKeyListener: the divider rows, the
        // header logo, the account selector's opener and the logout row's hotkey button. Clicks on
        // any of them count toward the same threshold.
        private val trigger: ThresholdTrigger = ThresholdTrigger(5, { openPrivateHotKeys() }, 2000L)

        // Does nothing once BaseUIUtil.dialogsSuppressed is set. If showing the manager throws,
        // the flag is set, so no later click tries again. AccountSelectorHolder also hides its
        // opener on its next bind when the flag is set.
        private fun openPrivateHotKeys() {
            if (!BaseUIUtil.dialogsSuppressed) {
                try {
                    PrivateHotKeyManager.show(hostActivity)
                } catch (e: Exception) {
                    BaseUIUtil.dialogsSuppressed = true
                    Logger2.error("PrivateHotKeyManager access error: $e", e)
                }
            }
        }

        // Every click ticks the trigger before logging. The logged count is therefore the value
        // after this click has been counted.
        override fun onClick(v: View) {
            trigger.tick()
            Logger2.info("header right icon click. m_count=" + trigger.count)
        }
    }
    /**
     * A single logic instance per links section type. onCreateViewHolder hands the same instance
     * to every LinksSectionHolder of that type, and each new holder calls init on it again with
     * its own host and extras.
     */
    private var m_tradeLinks: TradeLinksLogic = TradeLinksLogic()
    private var m_accountLinks: AccountLinksLogic = AccountLinksLogic()
    /**
     * The deposits section is built with true. It is passed to LinksSectionHolder under the
     * TRANSFERS links type.
     */
    private var m_depositLinks: DepositsNavMenu = DepositsNavMenu(true)
    private var m_researchLinks: NavMenuLinksLogic = NavMenuLinksLogic()
    private var m_helpLinks: PrivateLabelNavMenu = PrivateLabelNavMenu()
    /**
     * Targets of rebindAll, run from onStart. HeaderHolder adds itself on every bind, and because
     * this is a list the same holder can appear several times and be rebound once per entry. The
     * summary and logout holders add themselves once, in their init blocks. Nothing is ever
     * removed.
     */
    private var m_rebindables: MutableList<Rebindable> = ArrayList()
    /**
     * A LinkedHashSet, so adding a holder twice keeps one entry, and update runs in registration
     * order. AccountSelectorHolder is the only holder that adds itself here.
     */
    private var m_refreshables: MutableSet<Updatable> = LinkedHashSet()

    /**
     * Reuses the headless BitmapFragment stored under BITMAP_FRAGMENT_TAG, so all debit-card rows
     * share one instance, including after the activity is recreated. Only when the tag finds
     * nothing does it create a fragment and retain it across configuration changes. That fragment
     * is committed with commitNow so it is registered before this method returns and a later
     * lookup by tag finds it.
     */
    fun findOrCreateBitmapFragment(): BitmapFragment {
        val fragmentManager: FragmentManager = m_hostActivity.supportFragmentManager
        var result: BitmapFragment? = fragmentManager.findFragmentByTag(BITMAP_FRAGMENT_TAG) as BitmapFragment?
        if (result == null) {
            result = BitmapFragment()
            result.retainInstance = true
            fragmentManager.beginTransaction().add(result, BITMAP_FRAGMENT_TAG).commitNow()
        }
        return result
    }

    /**
     * Exposes the activity to holders and nested callbacks. Holders use it for fragment managers,
     * config lookups, matchesActivity checks and privacy mode.
     */
    val hostActivity: BaseActivity<*>
        get() = m_hostActivity

    /**
     * The view type comes from getItemViewType, which is the NavMenuItem.Type value. Each links
     * section gets a fresh Intent whose only purpose is to carry its links type, plus the shared
     * logic instance for that section. Any value not listed here throws IllegalArgumentException,
     * so a new Type needs its own branch before items of that type can be shown.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindableAdapter.BindableViewHolder {
        return when (viewType) {
            NavMenuItem.Type.HEADER.value -> HeaderHolder(parent)
            NavMenuItem.Type.FOOTER.value -> FooterHolder(parent)
            NavMenuItem.Type.BASIC_TWS.value -> BasicItemHolder(R.layout.nav_menu_item_basic, parent)
            NavMenuItem.Type.TOP_ACTIONS.value -> TopActionsHolder(parent)
            NavMenuItem.Type.EXPANDABLE.value -> ExpandableHolder(parent)
            NavMenuItem.Type.EXPANDED.value -> ExpandedHolder(parent)
            NavMenuItem.Type.EXPANDED_TRADE.value -> {
                // The Intent only carries the extras bundle that LinksSectionHolder passes to
                // linksLogic.init. The links type is read under this key.
                val intent = Intent()
                intent.putExtra("atws.activity.links.linksType", "trade")
                LinksSectionHolder(parent, intent, m_tradeLinks)
            }

            // The account links type depends on the build flag: CN builds read the ACCOUNT_CHINESE
            // set and all others read ACCOUNT_NEW.
            NavMenuItem.Type.EXPANDED_ACCOUNT.value -> {
                val intent = Intent()
                intent.putExtra(
                    "atws.activity.links.linksType", if (AllowedFeatures.isCnBuildFlag()) "ACCOUNT_CHINESE" else "ACCOUNT_NEW"
                )
                LinksSectionHolder(parent, intent, m_accountLinks)
            }

            NavMenuItem.Type.EXPANDED_TRANSFERS.value -> {
                val intent = Intent()
                intent.putExtra("atws.activity.links.linksType", "TRANSFERS")
                LinksSectionHolder(parent, intent, m_depositLinks)
            }

            NavMenuItem.Type.EXPANDED_RESEARCH.value -> {
                val intent = Intent()
                intent.putExtra("atws.activity.links.linksType", "RESEARCH")
                LinksSectionHolder(parent, intent, m_researchLinks)
            }

            NavMenuItem.Type.EXPANDED_HELP.value -> {
                val intent = Intent()
                // Debug builds read the "private_label" links set. Other builds take the string
                // from LinkType.ABOUT_NEW.
                val linkType: String = if (ConnectionController.isDebugBuild()) "private_label" else LinkType.ABOUT_NEW.linkType()
                intent.putExtra("atws.activity.links.linksType", linkType)
                LinksSectionHolder(parent, intent, m_helpLinks)
            }

            NavMenuItem.Type.SPACING.value -> SpacingHolder(parent)
            // Creating the first debit-card holder is the point at which the lazy bitmapFragment
            // is built and committed synchronously.
            NavMenuItem.Type.DEBIT_CARD.value -> DebitCardHolder(m_inflater, parent, this, bitmapFragment)
            NavMenuItem.Type.TWO_FACTOR_TWS.value -> TwoFactorHolder(m_inflater, parent, this)
            NavMenuItem.Type.FRIEND_REFERRAL.value -> BasicReferralHolder(R.layout.nav_menu_item_refer_a_friend, parent)
            NavMenuItem.Type.IMPACT_FRIEND_REFERRAL.value -> ReferAFriendHolder(parent)
            NavMenuItem.Type.PENDING_TASKS_OPEN_URL.value -> PendingTasksHolder(parent)
            NavMenuItem.Type.PENDING_TASKS_OPEN_URL_IMPACT.value -> PendingTasksImpactHolder(parent)
            NavMenuItem.Type.LOG_OUT.value -> LogoutHolder(m_inflater, parent, this)
            // The summary variant is chosen when the holder is created. A holder that has already
            // been created keeps its variant even if the mode check would now answer differently.
            NavMenuItem.Type.IMPACT_ACCOUNT_SUMMARY.value -> if (AllowedFeatures.isHsbcMode()) {
                HsbcAccountSummaryHolder(m_inflater, parent, this)
            } else {
                ImpactAccountSummaryHolder(m_inflater, parent, this)
            }

            NavMenuItem.Type.CARBON_OFFSETS.value -> CarbonOffsetsMenuItemHolder(m_inflater, parent, this)
            // Both types share one holder. bindBasic casts every item to NavMenuBasicItem, so
            // items of either type must be of that class.
            NavMenuItem.Type.BASIC_IMPACT.value, NavMenuItem.Type.TWO_FACTOR_IMPACT.value -> BasicImpactHolder(m_inflater, parent, this)
            // The class name string becomes the fragment tag. The AdsFragment class is only stored
            // here; the fragment itself is created later, in attachFragment, once the row is
            // attached while the drawer is visible.
            NavMenuItem.Type.ADS.value -> WebAppHolder(parent, "atws.activity.melneno.restapiwebapp.ads.AdsFragment", AdsFragment::class.java)
            NavMenuItem.Type.EXCESS_LIQUIDITY.value -> ExcessLiquidityHolder(parent)
            NavMenuItem.Type.COMPLETE_APPLICATION.value -> CompleteApplicationHolder(parent)
            NavMenuItem.Type.ACCOUNT_MENU_TOP_ACTION_BUTTON.value -> TopActionHolder(parent)
            NavMenuItem.Type.ACCOUNT_MENU_ACTION_BUTTONS.value -> AccountButtonsHolder(parent)
            NavMenuItem.Type.SESSION_PAUSED.value -> PausedSessionHolder(parent)
            NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM.value -> GeneralItemHolder(parent)
            NavMenuItem.Type.DIVIDER.value -> DividerHolder(parent)
            NavMenuItem.Type.ACCOUNT_SELECTOR.value -> AccountSelectorHolder(parent)
            NavMenuItem.Type.NAV_MENU_DEPRECATION_BANNER.value -> DeprecationBannerHolder(parent)
            NavMenuItem.Type.ALL_BALANCES.value -> AllBalancesHolder(parent)
            NavMenuItem.Type.ACCOUNT_SUMMARY.value -> AccountSummaryHolder(parent)
            NavMenuItem.Type.ACCOUNT_MENU_COLOR_DOT_ITEM.value -> ColorDotHolder(parent)
            else -> throw IllegalArgumentException("onCreateViewHolder() called with unknown viewType = $viewType")
        }
    }

    /**
     * Calls update on every registered Updatable and leaves the set intact, unlike releaseAll. For
     * AccountSelectorHolder, update hides the account chooser.
     */
    fun releaseRefreshables() {
        for (refreshable in m_refreshables) {
            refreshable.update()
        }
    }

    /**
     * Calls rebind on each entry in list order. For header-type holders this means refreshHeader;
     * for LogoutHolder it means refreshPrivacy.
     */
    fun rebindAll() {
        for (rebindable in m_rebindables) {
            rebindable.rebind()
        }
    }

    /**
     * The list is cleared only after the loop, because removing entries during a for-each over an
     * ArrayList would throw ConcurrentModificationException. Any holder that needs releasing on
     * the next drawer close has to register again.
     */
    fun releaseAll() {
        for (releasable in m_releasables) {
            releasable.release()
        }
        m_releasables.clear()
    }

    /**
     * The position comes from the holder's adapterPosition at click time. NO_POSITION means the
     * row is no longer laid out, and that case is only logged. The item at the position must be a
     * NavMenuTwoFactorItem, or the cast throws. isPrimary picks primaryAction or secondaryAction
     * from the item's holder, and a null action is logged rather than dispatched.
     */
    fun onTwoFactorActionClicked(position: Int, isPrimary: Boolean) {
        if (position != RecyclerView.NO_POSITION) {
            if (m_listener != null) {
                val twoFactorItem = getItem(position) as NavMenuTwoFactorItem
                val holder: MenuItemTwoFactorHolder = twoFactorItem.holder
                val action: MenuItemTwoFactorHolder.Action? = if (isPrimary) holder.primaryAction else holder.secondaryAction
                if (action != null) {
                    m_listener!!.onTwoFactorAction(action)
                } else {
                    Logger2.warn(
                        (if (isPrimary) "PrimaryAction" else "SecondaryAction")
                            + " in TwoFactor menu item has been clicked in NavMenu, but related Action is null"
                    )
                }
            }
        } else {
            Logger2.warn("TwoFactor menu item has been clicked in NavMenu, but it's position is NO_POSITION")
        }
    }

    /**
     * Forwards the two-factor item's url to the listener's onMessage through dispatchUrl. A null
     * url or a NO_POSITION click is only logged.
     */
    fun openTwoFactorUrl(position: Int) {
        if (position != RecyclerView.NO_POSITION) {
            val twoFactorItem = getItem(position) as NavMenuTwoFactorItem
            val url: String? = twoFactorItem.url
            if (url != null) {
                dispatchUrl(url)
            } else {
                Logger2.warn("URL should be opened at TwoFactor menu item in NavMenu, but URL is null")
            }
        } else {
            Logger2.warn("URL should be opened at TwoFactor menu item in NavMenu, but item's position is NO_POSITION")
        }
    }

    /**
     * Gives a WebAppHolder the chance to attach its fragment before the base class handles the
     * attach. attachFragment acts only while the drawer is visible, so a row attached while the
     * drawer is hidden gets no fragment until it is attached again.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        if (holder is WebAppHolder) {
            holder.attachFragment()
        }
        super.onViewAttachedToWindow(holder)
    }

    /**
     * Replaces any earlier listener. Holders read m_listener at click time, so rows that are
     * already bound use the new listener immediately.
     */
    fun setItemListener(listener: ItemListener<NavMenuItemDescriptor>) {
        m_listener = listener
    }

    /**
     * Shows the container and routes its clicks to m_navDrawer.navigateTo. A null icon or title
     * leaves whatever the view showed before, which for a freshly inflated row is the layout
     * default. It is called directly from bindButton, or later through showLinkRow when links
     * arrive asynchronously.
     */
    fun bindLink(container: ViewGroup, icon: ImageView, linkText: TextView, item: NavMenuItemDescriptor) {
        container.visibility = View.VISIBLE
        container.setOnClickListener { m_navDrawer.navigateTo(item) }
        val iconRes: Int? = item.getIconRes()
        if (iconRes != null) icon.setImageResource(iconRes)
        val text: String? = item.getDisplayTitle()
        if (text != null) linkText.text = text
    }

    /**
     * Every item in the list must be a NavMenuItem. The returned value is the key that
     * onCreateViewHolder switches on.
     */
    override fun getItemViewType(position: Int): Int {
        return (getItem(position) as NavMenuItem).type.value
    }

    /**
     * The selection is cleared before the new list is installed. Otherwise old selected indexes
     * would point at unrelated rows of the new list, and since isExpanded reads the selection,
     * those rows would show as expanded.
     */
    override fun setItems(items: List<*>?, vararg expandedPositions: Int) {
        deselectAll()
        super.setItems(items, *expandedPositions)
    }

    /**
     * The url is dropped when no listener has been set yet.
     */
    private fun dispatchUrl(url: String) {
        val listener = m_listener
        if (listener != null) listener.onMessage(url)
    }

    /**
     * A row of three fixed buttons, each a container, icon and label. Its content comes from the
     * config items map, not from the bound item.
     */
    inner class AccountButtonsHolder(parent: ViewGroup) : BindableAdapter.BindableViewHolder(
        m_inflater.inflate(R.layout.account_menu_horizontal_buttons, parent, false),
        this@NavMenuAdapter
    ) {
        private val containerButton0: ViewGroup = itemView.findViewById(R.id.containerButton0)
        private val containerButton1: ViewGroup = itemView.findViewById(R.id.containerButton1)
        private val containerButton2: ViewGroup = itemView.findViewById(R.id.containerButton2)
        private val ivButton0: ImageView = itemView.findViewById(R.id.ivButton0)
        private val ivButton1: ImageView = itemView.findViewById(R.id.ivButton1)
        private val ivButton2: ImageView = itemView.findViewById(R.id.ivButton2)
        private val tvButton0: TextView = itemView.findViewById(R.id.tvButton0)
        private val tvButton1: TextView = itemView.findViewById(R.id.tvButton1)
        private val tvButton2: TextView = itemView.findViewById(R.id.tvButton2)

        override fun bindItem(item: Any?) {
            bindButtons(item as NavMenuItem?)
        }

        /**
         * Looks up three fixed keys in the map built by NavMenuConfigProvider.buildItemsMap on
         * each bind. A key missing from the map gives null, and bindButton then hides that slot.
         */
        fun bindButtons(item: NavMenuItem?) {
            val items = NavMenuConfigProvider.buildItemsMap(hostActivity, false)
            bindButton(containerButton0, ivButton0, tvButton0, items["WITHDRAW_FUNDS"] as NavMenuItemDescriptor?)
            bindButton(containerButton1, ivButton1, tvButton1, items["CONVERT_CURRENCY"] as NavMenuItemDescriptor?)
            bindButton(containerButton2, ivButton2, tvButton2, items["CLOSE_ALL_POSITIONS"] as NavMenuItemDescriptor?)
        }

        fun bindButton(container: ViewGroup, icon: ImageView, linkText: TextView, item: NavMenuItemDescriptor?) {
            // buttons backed by links stay hidden until the link is known to exist
            container.visibility = if (item != null && item.getLinks() == null) View.VISIBLE else View.GONE
            if (item != null) {
                val links: LinksDescriptor? = item.getLinks()
                // An item with links has three outcomes. If its type is not cached, the links are
                // requested and LinksLoadCallback may show the row later. If the cached list
                // contains linkId, the row is shown now. If the cached list lacks it, the row
                // stays GONE as set above.
                if (links != null) {
                    val linksTypeStr: String = links.linkType().linkType()
                    val linkId: String = links.linkId()
                    // The cache is keyed by the link type string. A null list means that type has
                    // not been loaded yet, while an empty list means it was loaded with no links.
                    val cachedLinks = LinksCache.getInstance().links[linksTypeStr] as List<*>?
                    if (cachedLinks == null) {
                        // The callback keeps the container, icon, label and descriptor so that it
                        // can run the same bindLink after delivery.
                        UarDataManager.instance.requestLinks(
                            linksTypeStr,
                            LinksLoadCallback(linksTypeStr, linkId, this@NavMenuAdapter, container, icon, linkText, item)
                        )
                    } else if (LinksUtils.containsLink(cachedLinks, linkId)) {
                        bindLink(container, icon, linkText, item)
                    }
                } else {
                    bindLink(container, icon, linkText, item)
                }
            }
        }
    }

    /**
     * A general item that adds a dot view, inflated from its own layout through
     * GeneralItemHolder's layoutId constructor.
     */
    inner class ColorDotHolder(parent: ViewGroup) : GeneralItemHolder(parent, R.layout.account_menu_color_dot_item) {
        private val colorDot: View

        init {
            colorDot = itemView.requireViewById(R.id.colorDot)
        }

        override fun bindItem(item: Any?) {
            bindNavItem(item as NavMenuItem?)
        }

        /**
         * Runs the general binding first and then sets the dot. The dot is shown only when the
         * descriptor's badge has text, and its visibility is left unchanged when the item or
         * descriptor is missing.
         */
        override fun bindNavItem(item: NavMenuItem?) {
            super.bindNavItem(item)
            val el: NavMenuGeneralItem? = item as? NavMenuGeneralItem
            if (el != null) {
                val desc: NavMenuItemDescriptor? = el.descriptor
                if (desc != null) {
                    colorDot.visibility = if (desc.getBadge()?.getText() != null) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /**
     * Open so that ColorDotHolder can reuse it with another layout. tvBadge is nullable because a
     * layout without tvCounter makes findViewById return null, and the badge code then skips it.
     */
    open inner class GeneralItemHolder(parent: ViewGroup, layoutId: Int) : BindableAdapter.BindableViewHolder(
        m_inflater.inflate(layoutId, parent, false),
        this@NavMenuAdapter
    ) {
        private val ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)
        private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        private val tvSubTitle: TextView = itemView.findViewById(R.id.tvSubTitle)
        private val clickableArea: ViewGroup = itemView.findViewById(R.id.container)
        private val tvBadge: TextView? = itemView.findViewById(R.id.tvCounter)

        constructor(parent: ViewGroup) : this(parent, R.layout.account_menu_general_item)

        override fun bindItem(item: Any?) {
            bindNavItem(item as NavMenuItem?)
        }

        /**
         * Items that are not NavMenuGeneralItem, or that have no descriptor, leave the row
         * untouched. orEmpty turns a null title or subtitle into an empty string, so old text from
         * a recycled row is cleared. A missing icon keeps the previous image.
         */
        open fun bindNavItem(item: NavMenuItem?) {
            val el: NavMenuGeneralItem? = item as? NavMenuGeneralItem
            if (el != null) {
                val desc: NavMenuItemDescriptor? = el.descriptor
                if (desc != null) {
                    val iconRes: Int? = desc.getIconRes()
                    if (iconRes != null) {
                        ivIcon.setImageResource(iconRes)
                    }
                    tvTitle.text = StringUtils.orEmpty(desc.getDisplayTitle())
                    tvSubTitle.text = StringUtils.orEmpty(desc.getSubtitle())
                    clickableArea.setOnClickListener { m_navDrawer.navigateTo(desc) }
                    val badgeView = tvBadge
                    if (badgeView != null) {
                        // badgeText stays null when there is no badge or the badge has no text,
                        // and the view then goes GONE. For example, a badge whose text is "3"
                        // shows "3" and makes the view VISIBLE.
                        var badgeText: String? = null
                        val badge = desc.getBadge()
                        if (badge != null) {
                            val text: String? = badge.getText()
                            if (text != null) {
                                badgeView.text = text
                                badgeText = text
                            }
                        }
                        badgeView.visibility = if (badgeText != null) View.VISIBLE else View.GONE
                    }
                }
            }
        }
    }

    /**
     * A single full-width button. Its label and click come from the general item's descriptor, and
     * clicking it navigates through the drawer.
     */
    inner class TopActionHolder(parent: ViewGroup) : BindableAdapter.BindableViewHolder(
        m_inflater.inflate(R.layout.account_menu_top_action_button, parent, false),
        this@NavMenuAdapter
    ) {
        private val btnTopAction: Button = itemView.findViewById(R.id.btnTopAction)

        override fun bindItem(item: Any?) {
            bindNavItem(item as NavMenuItem?)
        }

        fun bindNavItem(item: NavMenuItem?) {
            val el: NavMenuGeneralItem? = item as? NavMenuGeneralItem
            if (el != null) {
                val desc: NavMenuItemDescriptor? = el.descriptor
                if (desc != null) {
                    btnTopAction.setOnClickListener { m_navDrawer.navigateTo(desc) }
                    btnTopAction.text = desc.getDisplayTitle()
                }
            }
        }
    }

    /**
     * Shows the current account and an embedded AccountChooser. It registers itself as both
     * refreshable and releasable at construction, and both update and release only hide the
     * chooser.
     */
    inner class AccountSelectorHolder(parent: ViewGroup) : BindableAdapter.BindableViewHolder(
        m_inflater.inflate(R.layout.account_menu_account_selector, parent, false),
        this@NavMenuAdapter
    ), Updatable, Releasable {
        private var m_accountChooser: AccountChooser? = null
        private val ivAccountVersion: ImageView = itemView.findViewById(R.id.ivAccountVersion)
        private val accChooserPanel: ViewGroup = itemView.findViewById(R.id.accChooserPanel)
        private val tvSingleAccountNameOrId: TextView = itemView.findViewById(R.id.tvSingleAccountNameOrId)
        private val tvSingleAccountCode: TextView = itemView.findViewById(R.id.tvAccountCode)
        private val accChooserContainer: ViewGroup = itemView.findViewById(R.id.accountMenuAccSelectorContainer)
        private val hotKeysOpener: View = itemView.findViewById(R.id.hotKeysOpener)

        init {
            m_refreshables.add(this)
            m_releasables.add(this)
            // The version icon is hidden on debug builds. Otherwise its drawable comes from a
            // theme attribute chosen by whether the user is a lite user.
            ivAccountVersion.visibility = if (ConnectionController.isDebugBuild()) View.GONE else View.VISIBLE
            if (!ConnectionController.isDebugBuild()) {
                val icon = TypedValue()
                // resolveAttribute with resolveRefs true follows theme references, so resourceId
                // ends up holding the drawable that the attribute points to.
                itemView.context.theme.resolveAttribute(
                    if (AppConfig.instance.isLiteUser) R.attr.lite_account_version_icon else R.attr.pro_account_version_icon,
                    icon,
                    true
                )
                ivAccountVersion.setImageResource(icon.resourceId)
            }
        }

        override fun release() {
            hideChooser()
        }

        override fun update() {
            hideChooser()
        }

        override fun bindItem(item: Any?) {
            bindNavItem(item as NavMenuItem?)
        }

        /**
         * With no current account, both strings are empty. The code line is hidden whenever code
         * equals nameOrId, which includes that empty case. The single-account name line is shown
         * only when allocation data reports a single account.
         */
        fun bindNavItem(item: NavMenuItem?) {
            val accountId: String = ConnectionController.getInstance().currentAccount?.code ?: ""
            val accountName: String = ConnectionController.getInstance().currentAccount?.nameOrId ?: ""
            tvSingleAccountNameOrId.visibility =
                if (ConnectionController.getInstance().allocationDataHolder.isSingleAccount) View.VISIBLE else View.GONE
            tvSingleAccountNameOrId.text = accountName
            tvSingleAccountCode.visibility = if (accountId == accountName) View.GONE else View.VISIBLE
            tvSingleAccountCode.text = accountId
            // Once dialogs are suppressed the opener is hidden. Otherwise it shares
            // hotKeyListener's trigger.
            if (BaseUIUtil.dialogsSuppressed) {
                hotKeysOpener.visibility = View.GONE
            } else {
                hotKeysOpener.setOnClickListener(hotKeyListener)
            }
            // Hides and then shows again through updateChooser. On the first bind this creates and
            // attaches the chooser; on later binds it reuses the existing one.
            hideChooser()
            updateChooser()
        }

        /**
         * The container is clickable, and opens the allocation dialog through openChooser, only
         * when there is more than one account. The chooser is created once per holder and attached
         * to accChooserPanel, and dropTouchEvents(true) is set on its choicer view before it is
         * shown.
         */
        fun updateChooser() {
            // an account can only be chosen when more than one account is present
            accChooserContainer.isClickable = !ConnectionController.getInstance().allocationDataHolder.isSingleAccount
            if (!ConnectionController.getInstance().allocationDataHolder.isSingleAccount) {
                accChooserContainer.setOnClickListener { openChooser() }
            }
            val chooser = m_accountChooser
            if (chooser == null) {
                val created: AccountChooser = AccountChooser.create(itemView.context, R.layout.account_selector_account_menu, false, false, null)
                m_accountChooser = created
                val choicerView: AccountChoicerView? = created.choicerView
                if (choicerView != null) choicerView.dropTouchEvents(true)
                created.attachTo(accChooserPanel)
                created.show()
            } else {
                chooser.show()
            }
        }

        fun hideChooser() {
            m_accountChooser?.hide()
        }

        /**
         * A no-op until updateChooser has created the chooser, or when the chooser has no choicer
         * view.
         */
        private fun openChooser() {
            val chooser = m_accountChooser
            if (chooser != null) {
                val choicerView: AccountChoicerView? = chooser.choicerView
                if (choicerView != null) choicerView.showAllocationDialog()
            }
        }
    }

    /**
     * Up to four fixed summary elements come from the layout, each held as a Triple of root, data
     * text and warning icon. The funds-on-hold element is inflated separately and is added to
     * summaryLinearLayout only when a non-blank value first arrives.
     */
    inner class AccountSummaryHolder(parent: ViewGroup) : BindableAdapter.BindableViewHolder(
        m_inflater.inflate(R.layout.account_summary, parent, false),
        this@NavMenuAdapter
    ) {
        /**
         * Becomes true once the funds-on-hold element has been added, and is never reset. The
         * element is therefore added at most once per holder and stays even if later values are
         * blank; in that case its text is simply not updated.
         */
        private var needToDisplayOnHold: Boolean = false
        private val netLiq: Triple<View, TextView, ImageView>? = findElement(R.id.net_liq_element)
        private val buyingPower: Triple<View, TextView, ImageView>? = findElement(R.id.buying_power_element)
        private val totalCash: Triple<View, TextView, ImageView>? = findElement(R.id.total_cash_element)
        private val dailyPnl: Triple<View, TextView, ImageView>? = findElement(R.id.daily_pnl_element)
        private val summaryLinearLayout: LinearLayout? = itemView.findViewById(R.id.summary_element_linearlayout)
        private val privacyMode: CheckableImageView
        private val progressBar: ProgressBar
        private val fundsOnHold: Triple<View, TextView, ImageView>?

        init {
            privacyMode = itemView.findViewById(R.id.privacy_mode_icon)
            progressBar = itemView.findViewById(R.id.progress_bar)
            // Inflated against parent without attaching, so it gets layout params but no parent.
            // bindSummary adds it to summaryLinearLayout later.
            val fundsOnHoldLayout: View? = m_inflater.inflate(R.layout.account_summary_element, parent, false)
            fundsOnHold = if (fundsOnHoldLayout != null) Triple(
                fundsOnHoldLayout,
                fundsOnHoldLayout.findViewById<TextView>(R.id.data),
                fundsOnHoldLayout.findViewById<ImageView>(R.id.warning)
            ) else null
        }

        override fun bindItem(item: Any?) {
            bindSummary(item as NavMenuItem?)
        }

        /**
         * Copies the animator's current int into the view's layout height. Assigning layoutParams
         * back is what makes the view lay out at the new height.
         */
        private fun setAnimatedHeight(view: View, animation: ValueAnimator) {
            if (animation.animatedValue != null) {
                val height: Int = animation.animatedValue as Int
                val layoutParams: ViewGroup.LayoutParams = view.layoutParams
                layoutParams.height = height
                view.layoutParams = layoutParams
            }
        }

        /**
         * Animates from the view's current measured height to toHeight over 350 ms. A target of 0
         * also sets the view GONE when the animation ends. For example, 120 px animated to 0
         * shrinks step by step and finishes hidden.
         */
        fun animateHeight(view: View, toHeight: Int) {
            val valueAnimator: ValueAnimator = ValueAnimator.ofInt(view.height, toHeight)
            valueAnimator.addUpdateListener { animation -> setAnimatedHeight(view, animation) }
            if (toHeight == 0) valueAnimator.addListener(HideOnAnimationEndListener(view))
            valueAnimator.duration = 350L
            valueAnimator.start()
        }

        /**
         * True if at least one of the five values is non-null and non-empty. bindSummary uses this
         * to choose between the loading spinner and the values.
         */
        fun hasAnyText(summaryItem: AccountMenuSummaryItem): Boolean {
            return !summaryItem.netLiqValue.isNullOrEmpty()
                || !summaryItem.buyingPowerValue.isNullOrEmpty()
                || !summaryItem.totalCashValue.isNullOrEmpty()
                || !summaryItem.dailyPnlValue.isNullOrEmpty()
                || !summaryItem.fundsOnHoldValue.isNullOrEmpty()
        }

        /**
         * A collapsed item animates the row away only while the spinner is still visible.
         * collapsed == false fills the values, and a null collapsed changes nothing. Element
         * labels are set only while the spinner is visible, which means before the first complete
         * data, because the spinner becomes GONE at the end once any value has text.
         */
        fun bindSummary(item: NavMenuItem?) {
            if (item is AccountMenuSummaryItem) {
                if (item.collapsed == true && progressBar.visibility == View.VISIBLE) {
                    progressBar.visibility = View.GONE
                    animateHeight(itemView, 0)
                } else if (item.collapsed == false) {
                    val netLiq = this.netLiq
                    if (netLiq != null) {
                        if (progressBar.visibility == View.VISIBLE) {
                            setLabel(netLiq.first, R.string.NET_LIQ_VALUE)
                        }
                        netLiq.second.text = item.netLiqValue
                        ComplianceAnnotationHelper.bindAnnotation(item.netLiqAnnotation, netLiq.first, netLiq.third, "Portfolio", null)
                    }
                    val buyingPower = this.buyingPower
                    if (buyingPower != null) {
                        if (progressBar.visibility == View.VISIBLE) {
                            setLabel(buyingPower.first, R.string.BUYING_POWER)
                        }
                        buyingPower.second.text = item.buyingPowerValue
                        // The buying power element shows no warning icon and is disabled, with its
                        // click listener cleared.
                        buyingPower.third.visibility = View.GONE
                        buyingPower.first.isEnabled = false
                        buyingPower.first.setOnClickListener(null)
                    }
                    val totalCash = this.totalCash
                    if (totalCash != null) {
                        if (progressBar.visibility == View.VISIBLE) {
                            setLabel(totalCash.first, R.string.TOTAL_CASH)
                        }
                        totalCash.second.text = item.totalCashValue
                        ComplianceAnnotationHelper.bindAnnotation(item.totalCashAnnotation, totalCash.first, totalCash.third, "Portfolio", null)
                    }
                    val dailyPnl = this.dailyPnl
                    if (dailyPnl != null) {
                        if (progressBar.visibility == View.VISIBLE) {
                            setLabel(dailyPnl.first, R.string.DAILY_P_L)
                        }
                        // The colour comes from the sign of the raw value. A non-blank,
                        // non-negative value gets a "+" prefix: "12.50" becomes "+12.50", while
                        // "-3.10" and "" are shown unchanged.
                        dailyPnl.second.setTextColor(BaseUIUtil.getSignColor(item.dailyPnlValue, dailyPnl.second.context))
                        val pnl: String? = item.dailyPnlValue
                        dailyPnl.second.text =
                            if (pnl != null && pnl.isNotBlank() && !BaseUIUtil.isNegative(item.dailyPnlValue)) "+" + item.dailyPnlValue else item.dailyPnlValue
                        ComplianceAnnotationHelper.bindAnnotation(null, dailyPnl.first, dailyPnl.third, null, null)
                    }
                    val fundsOnHold = this.fundsOnHold
                    if (fundsOnHold != null) {
                        val onHold: String? = item.fundsOnHoldValue
                        if (onHold != null && onHold.isNotBlank()) {
                            if (!needToDisplayOnHold) {
                                // The first non-blank value inserts the element. If buying power
                                // has already been measured, the new element starts at height 0
                                // and grows to match it; otherwise it is added at its natural
                                // size. Without a buying power element it is not added at all.
                                val buyingPowerView: View? = this.buyingPower?.first
                                if (buyingPowerView != null) {
                                    setLabel(fundsOnHold.first, R.string.FUNDS_ON_HOLD)
                                    val buyingPowerHeight: Int = buyingPowerView.height
                                    if (buyingPowerHeight > 0) {
                                        val layoutParams: ViewGroup.LayoutParams = fundsOnHold.first.layoutParams
                                        layoutParams.height = 0
                                        fundsOnHold.first.layoutParams = layoutParams
                                        summaryLinearLayout?.addView(fundsOnHold.first)
                                        animateHeight(fundsOnHold.first, buyingPowerHeight)
                                    } else {
                                        summaryLinearLayout?.addView(fundsOnHold.first)
                                    }
                                    needToDisplayOnHold = true
                                }
                            }
                            fundsOnHold.second.text = item.fundsOnHoldValue
                            ComplianceAnnotationHelper.bindAnnotation(item.fundsOnHoldAnnotation, fundsOnHold.first, fundsOnHold.third, "Portfolio", null)
                        }
                    }

                    // With every value empty, the spinner shows and the values are hidden as
                    // INVISIBLE, so they keep their space. Once any value has text, the values
                    // show and the spinner is removed.
                    if (!hasAnyText(item)) {
                        summaryLinearLayout?.visibility = View.INVISIBLE
                        this.netLiq?.first?.visibility = View.INVISIBLE
                        progressBar.visibility = View.VISIBLE
                    } else {
                        summaryLinearLayout?.visibility = View.VISIBLE
                        this.netLiq?.first?.visibility = View.VISIBLE
                        progressBar.visibility = View.GONE
                    }
                }
            }
            // Runs on every bind, whatever the item type, so the privacy icon always reflects the
            // activity's state.
            hostActivity.setupPrivacyMode(true, privacyMode)
        }

        /**
         * Each summary element must contain a label_fixed TextView. The label is set from a string
         * resource.
         */
        fun setLabel(root: View, text: Int) {
            root.findViewById<TextView>(R.id.label_fixed).setText(text)
        }

        /**
         * Returns null when the layout has no view with this id, so bindSummary skips that
         * element.
         */
        fun findElement(id: Int): Triple<View, TextView, ImageView>? {
            val element: View? = itemView.findViewById(id)
            if (element != null) {
                return Triple(element, element.findViewById<TextView>(R.id.data), element.findViewById<ImageView>(R.id.warning))
            }
            return null
        }
    }

    /**
     * The icon ids also serve as tag keys for setIcon's cache. accountIconReadOnly is the drawable
     * shown when the connection is ready and accountIconId2 the one shown otherwise; a 0 hides the
     * icon in that state.
     */
    abstract inner class HeaderBase(
        content: View, selAdapter: SelectionAdapter,
        accountTextId: Int, secAccountTextId: Int,
        accountIconId: Int, ibkrIconId: Int, accountIconReadOnly: Int, accountIconId2: Int
    ) : NavMenuItemHolderBase(content, selAdapter) {
        private val m_accountIconId: Int = accountIconId
        private val m_ibkrIconId: Int = ibkrIconId
        private val m_accountIconReadOnly: Int = accountIconReadOnly
        private val m_accountIconId2: Int = accountIconId2
        private val m_accountText: PrivacyModeTextView
        private val m_secAccountText: TextView?
        private val m_accountIcon: ImageView
        private val m_ibkrIcon: ImageView
        private val m_accountIconTintRes: Int

        init {
            m_accountText = itemView.findViewById(accountTextId)
            m_secAccountText = itemView.findViewById(secAccountTextId)
            m_accountIcon = itemView.findViewById(accountIconId)
            m_ibkrIcon = itemView.findViewById(ibkrIconId)
            bindClick(m_accountIcon)
            // A non-zero value is a label drawable and is used only when lite/pro icons are
            // allowed outside debug builds. A 0 here hides the second icon in bindHeaderItem.
            m_accountIconTintRes = if (AppConfig.instance.isLiteProIconAllowed && !ConnectionController.isDebugBuild()) {
                BaseUIUtil.getViewTypeLabelRes(content.context)
            } else {
                0
            }
        }

        /**
         * For example, HeaderHolder passes 0 as its offline drawable. Offline, iconRes is 0, so
         * the icon is cleared, set GONE and made unclickable. Online, it shows its read-only
         * drawable and becomes clickable. The account text is rebound each time from the current
         * account.
         */
        override fun refreshHeader() {
            val isOnline: Boolean = ConnectionClient.getInstance().isReady
            val iconRes: Int = if (isOnline) m_accountIconReadOnly else m_accountIconId2
            setIcon(m_accountIcon, m_accountIconId, iconRes)
            BaseUIUtil.setVisibleOrGone(m_accountIcon, iconRes != 0)
            m_accountIcon.isClickable = isOnline
            val account = ConnectionController.getInstance().currentAccount
            AccountTextBinder.instance.bind(m_secAccountText, m_accountText, account, null, AllowedFeatures.isHsbcGateOpen())
            m_accountText.requestLayout()
        }

        /**
         * Only impact builds with several accounts make the account panel open the bottom-sheet
         * account selector and show the spinner arrow. Single-account impact builds hide the
         * arrow. The tint icon and refreshHeader run for every build.
         */
        open fun bindHeaderItem(item: NavMenuItem?) {
            if (AllowedFeatures.isImpactBuild()) {
                if (!ConnectionController.getInstance().allocationDataHolder.isSingleAccount) {
                    val accountPanel: View = itemView.findViewById(R.id.accountPanel)
                    accountPanel.setOnClickListener { openAccountSelector() }
                    itemView.findViewById<View>(R.id.SpinnerAccount)?.visibility = View.VISIBLE
                } else {
                    itemView.findViewById<View>(R.id.SpinnerAccount)?.visibility = View.GONE
                }
            }
            setIcon(m_ibkrIcon, m_ibkrIconId, m_accountIconTintRes)
            BaseUIUtil.setVisibleOrGone(m_ibkrIcon, m_accountIconTintRes != 0)
            refreshHeader()
        }

        private fun openAccountSelector() {
            Oe2AccountBottomSheetDialogFragment.Companion.show(hostActivity.supportFragmentManager)
        }
    }

    inner class AllBalancesHolder(parent: ViewGroup) : BindableAdapter.BindableViewHolder(
        m_inflater.inflate(R.layout.all_balances, parent, false),
        this@NavMenuAdapter
    ) {
        override fun bindItem(item: Any?) {
            bindNavItem(item as NavMenuItem?)
        }

        fun bindNavItem(item: NavMenuItem?) {
            val el: NavMenuGeneralItem? = item as? NavMenuGeneralItem
            if (el != null) {
                val desc: NavMenuItemDescriptor? = el.descriptor
                if (desc != null) {
                    itemView.setOnClickListener { m_navDrawer.navigateTo(desc) }
                }
            }
        }
    }

    /**
     * Implementing Rebindable through refreshHeader means any header-type holder added to
     * m_rebindables is refreshed by onStart.
     */
    abstract inner class NavMenuItemHolderBase(content: View, selAdapter: SelectionAdapter) :
        BindableAdapter.BindableViewHolder(content, selAdapter), Rebindable {
        override fun rebind() {
            refreshHeader()
        }

        abstract fun refreshHeader()

        fun bindClick(accountIcon: View) {
            accountIcon.setOnClickListener { view -> openAccountPage(view) }
        }

        /**
         * The last resource set is cached as a tag under tagId, so repeated binds with the same
         * icon skip setImageResource. A missing or non-Int tag always sets the icon. For example,
         * two online refreshes set the image once.
         */
        fun setIcon(imageView: ImageView, tagId: Int, icon: Int) {
            val tag: Any? = imageView.getTag(tagId)
            if (tag !is Int || icon != tag) {
                imageView.setImageResource(icon)
                imageView.setTag(tagId, icon)
            }
        }

        /**
         * Opens the hub's account page with no_collapse set. Saving state is switched off on the
         * drawer layout before the drawer closes.
         */
        private fun openAccountPage(view: View) {
            val intent: Intent = UiHelper.createIntentWithExtra(view.context, NavigationHub.getInstance().accountPage, null, null)
            intent.putExtra("no_collapse", "true")
            m_navDrawer.startActivityOrNavigate(null, intent)
            m_navDrawer.drawerLayout.isSaveEnabled = false
            m_navDrawer.closeDrawerIfOpen()
        }
    }

    /**
     * The ids passed up are chosen from the single-account state at construction time. A single
     * account uses the single primary text plus a secondary text. Several accounts use
     * accountTextPrimary and 0 for the secondary id.
     */
    abstract inner class AccountSummaryBase(inflater: LayoutInflater, parent: ViewGroup, selAdapter: SelectionAdapter) : HeaderBase(
        inflater.inflate(R.layout.nav_menu_item_account_summary, parent, false),
        selAdapter,
        if (ConnectionController.getInstance().allocationDataHolder.isSingleAccount) R.id.accountTextPrimarySingle else R.id.accountTextPrimary,
        if (ConnectionController.getInstance().allocationDataHolder.isSingleAccount) R.id.accountTextSecondary else 0,
        R.id.accountIcon, R.id.accountIbkrIcon, R.drawable.ic_impact_readonly, R.drawable.ic_impact_account_2
    ) {
        private val m_timeStamp: TextView
        private val m_netLiqLabelSec: View
        private val m_netLiq: PrivacyModeTextView
        private val m_investedValue: PrivacyModeTextView
        private val m_cashLabel: TextView
        private val m_cashValue: PrivacyModeTextView
        private val m_cashOnHoldLabel: TextView
        private val m_cashOnHoldValue: PrivacyModeTextView
        private val m_cashOnHoldWarning: ImageView
        private val m_investedAndCashStackChartGroup: Group
        private val m_investedAndCashStackChart: ProgressBar
        private val m_accountMetrics: ImageView
        private val m_watermarkTextView: TextView
        private val m_negativeColor: Int
        private val m_primaryColor: Int
        private val m_singleAccPanel: View
        private val m_multiAccPanel: View
        private val m_investedLabel: TextView
        private val m_buyingPowerLabel: TextView
        private val m_buyingPowerValue: PrivacyModeTextView
        private val m_depositButton: Button
        private val m_withdrawButton: Button

        /**
         * The panels follow the single-account state read once here. The NavMenuTabPagerAdapter
         * created and initialised here is not stored; its overrides drive this holder's deposit
         * and withdraw buttons.
         */
        init {
            m_timeStamp = itemView.findViewById(R.id.timeStamp)
            m_netLiqLabelSec = itemView.findViewById(R.id.netLiqLabelSecondary)
            m_netLiq = itemView.findViewById(R.id.netLiqValue)
            m_investedValue = itemView.findViewById(R.id.investedValue)
            m_cashLabel = itemView.findViewById(R.id.cashLabel)
            m_cashValue = itemView.findViewById(R.id.cashValue)
            m_cashOnHoldLabel = itemView.findViewById(R.id.cashOnHoldLabel)
            m_cashOnHoldValue = itemView.findViewById(R.id.cashOnHoldValue)
            m_cashOnHoldWarning = itemView.findViewById(R.id.cashOnHoldWarning)
            m_investedAndCashStackChartGroup = itemView.findViewById(R.id.investedAndCashStackChartGroup)
            m_investedAndCashStackChart = itemView.findViewById(R.id.investedAndCashStackChart)
            m_accountMetrics = itemView.findViewById(R.id.accountMetrics)
            m_watermarkTextView = itemView.findViewById(R.id.watermarkTextView)
            // Both colours are resolved once from the theme and then passed to bindCashRow on each
            // bind.
            m_negativeColor = BaseUIUtil.resolveColor(itemView.context, R.attr.negative)
            m_primaryColor = BaseUIUtil.resolveColor(itemView.context, android.R.attr.textColorPrimary)
            m_singleAccPanel = itemView.findViewById(R.id.single_account_panel)
            m_multiAccPanel = itemView.findViewById(R.id.multi_account_panel)
            m_investedLabel = itemView.findViewById(R.id.investedLabel)
            m_buyingPowerLabel = itemView.requireViewById(R.id.buyingPowerLabel)
            m_buyingPowerValue = itemView.requireViewById(R.id.buyingPowerValue)
            m_depositButton = itemView.findViewById(R.id.depositButton)
            m_withdrawButton = itemView.findViewById(R.id.withdrawButton)
            val fragmentManager: FragmentManager = hostActivity.supportFragmentManager
            NavMenuTabPagerAdapter(fragmentManager).init()
            BaseUIUtil.setEnvironmentLabel(m_watermarkTextView)
            val isSingleAccount: Boolean = ConnectionController.getInstance().allocationDataHolder.isSingleAccount
            BaseUIUtil.setVisibleOrGone(m_singleAccPanel, isSingleAccount)
            BaseUIUtil.setVisibleOrGone(m_multiAccPanel, !isSingleAccount)
        }

        /**
         * The metrics icon does not navigate. It only asks the listener to refresh, and nothing
         * happens without a listener.
         */
        private fun openMetrics() {
            m_listener?.onRefreshRequested()
        }

        abstract fun canWithdraw(): Boolean

        val buyingPowerLabel: TextView
            get() = m_buyingPowerLabel

        val buyingPowerValue: PrivacyModeTextView
            get() = m_buyingPowerValue

        val depositButton: Button
            get() = m_depositButton

        val investedLabel: TextView
            get() = m_investedLabel

        val withdrawButton: Button
            get() = m_withdrawButton

        fun setupButtonsDefault() {
            m_depositButton.visibility = if (canWithdraw()) View.VISIBLE else View.GONE
            m_withdrawButton.visibility = if (canDeposit()) View.VISIBLE else View.GONE
        }

        /**
         * Hook that subclasses use to set the deposit and withdraw click listeners. It is reached
         * through rebuildTabs when the tab adapter refreshes.
         */
        open fun setupButtonListeners() {}

        fun hideButtons() {
            m_depositButton.visibility = View.GONE
            m_withdrawButton.visibility = View.GONE
        }

        abstract fun canDeposit(): Boolean

        override fun bindItem(item: Any?) {
            bindHeaderItem(item as NavMenuItem?)
        }

        /**
         * The item must be an ImpactNavigationAccountSummaryItem, or the cast throws. Net
         * liquidation text is replaced only when the new text is present, so an empty update keeps
         * the previous value. The invested and cash-on-hold rows are hidden when their text is
         * missing. Subclass hooks then fill the details and the chart.
         */
        override fun bindHeaderItem(item: NavMenuItem?) {
            super.bindHeaderItem(item)
            val accountSummaryItem = item as ImpactNavigationAccountSummaryItem
            m_timeStamp.text = accountSummaryItem.timeStamp
            bindNetLiqLabel(m_netLiqLabelSec, accountSummaryItem)
            if (StringUtils.hasText(accountSummaryItem.netLiqText)) {
                m_netLiq.text = accountSummaryItem.netLiqText
            }
            val shouldShowInvestedRow: Boolean = StringUtils.hasText(accountSummaryItem.investedText)
            if (shouldShowInvestedRow) {
                m_investedValue.text = accountSummaryItem.investedText
            }
            m_investedLabel.visibility = if (shouldShowInvestedRow) View.VISIBLE else View.GONE
            m_investedValue.visibility = if (shouldShowInvestedRow) View.VISIBLE else View.GONE
            bindCashRow(m_cashLabel, m_cashValue, m_primaryColor, m_negativeColor, accountSummaryItem)
            if (StringUtils.hasContent(accountSummaryItem.cashOnHoldText)) {
                m_cashOnHoldLabel.visibility = View.VISIBLE
                m_cashOnHoldValue.visibility = View.VISIBLE
                ComplianceAnnotationHelper.bindAnnotationWithResId(
                    accountSummaryItem.cashOnHoldAnnotation, m_cashOnHoldWarning,
                    m_cashOnHoldWarning, "AccountPage", R.string.FUNDS_ON_HOLD_FAQ_TITLE
                )
                m_cashOnHoldValue.text = accountSummaryItem.cashOnHoldText
            } else {
                m_cashOnHoldLabel.visibility = View.GONE
                m_cashOnHoldValue.visibility = View.GONE
                m_cashOnHoldWarning.visibility = View.GONE
            }
            bindSummaryDetails(accountSummaryItem)
            bindChart(m_investedAndCashStackChartGroup, m_investedAndCashStackChart, accountSummaryItem)
            m_accountMetrics.setOnClickListener { openMetrics() }
        }

        abstract fun bindChart(group: Group, progress: ProgressBar, item: ImpactNavigationAccountSummaryItem)

        open fun bindSummaryDetails(accountSummaryItem: ImpactNavigationAccountSummaryItem) {
            val shouldShowBpRow: Boolean = StringUtils.hasText(accountSummaryItem.buyingPowerText)
            if (shouldShowBpRow) {
                m_buyingPowerValue.text = accountSummaryItem.buyingPowerText
            }
            m_buyingPowerValue.visibility = if (shouldShowBpRow) View.VISIBLE else View.GONE
            m_buyingPowerLabel.visibility = if (shouldShowBpRow) View.VISIBLE else View.GONE
        }

        abstract fun bindCashRow(label: TextView, value: TextView, colorPrimary: Int, colorNegative: Int, item: ImpactNavigationAccountSummaryItem)

        abstract fun bindNetLiqLabel(accountValueSecLabel: View, item: ImpactNavigationAccountSummaryItem)

        /**
         * The manager must be non-null, because !! throws otherwise. As an inner class it reaches
         * the holder's buttons and button helpers.
         */
        inner class NavMenuTabPagerAdapter(manager: FragmentManager?) : TabPagerAdapter(manager!!) {
            // Resets button visibility, then points both buttons at handlers that run the base
            // setupButtons. refreshTabs sets listeners on the same buttons through
            // setupButtonListeners, so whichever runs last decides what a click does.
            override fun setupButtons() {
                resetTabs()
                depositButton.setOnClickListener(this@NavMenuTabPagerAdapter::onFirstButtonClick)
                withdrawButton.setOnClickListener(this@NavMenuTabPagerAdapter::onSecondButtonClick)
            }

            // Releasing the tabs hides both buttons, whatever canDeposit and canWithdraw return.
            override fun releaseTabs() = hideButtons()

            override fun refreshTabs() {
                resetTabs()
                rebuildTabs()
            }

            // Both buttons fall back to the base button setup
            private fun onFirstButtonClick(v: View) = super.setupButtons()
            private fun onSecondButtonClick(v: View) = super.setupButtons()

        }

        // Buttons are shown again by what the account may do, then their listeners are set anew.
        private fun resetTabs() = setupButtonsDefault()
        private fun rebuildTabs() = setupButtonListeners()
    }

    /**
     * A nested class without access to adapter state, which is why the inflater and adapter are
     * passed in. The layout can be overridden through layoutId. A missing icon falls back to
     * ic_impact_help, and the details line is hidden when there is no subtitle.
     */
    open class BasicImpactHolder(
        inflater: LayoutInflater, parent: ViewGroup,
        adapter: SelectionAdapter, layoutId: Int = R.layout.nav_menu_item_basic_impact
    ) : BindableAdapter.BindableViewHolder(inflater.inflate(layoutId, parent, false), adapter) {
        private val m_iconImageView: ImageView
        private val m_captionTextView: TextView
        private val m_detailsTextView: TextView

        init {
            m_iconImageView = itemView.findViewById(R.id.iconImageView)
            m_captionTextView = itemView.findViewById(R.id.captionTextView)
            m_detailsTextView = itemView.findViewById(R.id.detailsTextView)
        }

        override fun bindItem(item: Any?) {
            bindBasic(item as NavMenuItem?)
        }

        val caption: TextView
            get() = m_captionTextView

        val details: TextView
            get() = m_detailsTextView

        open fun bindBasic(item: NavMenuItem?) {
            val basicItem = item as NavMenuBasicItem
            m_iconImageView.setImageResource(basicItem.descriptor.getIconRes() ?: R.drawable.ic_impact_help)
            m_captionTextView.text = basicItem.descriptor.getDisplayTitle()
            val text: String? = basicItem.descriptor.getSubtitle()
            if (text != null) {
                m_detailsTextView.visibility = View.VISIBLE
                m_detailsTextView.text = text
            } else {
                m_detailsTextView.visibility = View.GONE
            }
        }
    }

    /**
     * The row is static. Everything it shows comes from its layout.
     */
    inner class CompleteApplicationHolder(parent: ViewGroup) : BindableAdapter.BindableViewHolder(
        m_inflater.inflate(R.layout.nav_menu_item_complete_application, parent, false),
        this@NavMenuAdapter
    ) {
        override fun bindItem(item: Any?) {
            bindComplete(item as NavMenuItem?)
        }

        fun bindComplete(item: NavMenuItem?) {}
    }

    /**
     * Reuses the card holder from the cards adapter, handing it the adapter's shared
     * BitmapFragment.
     */
    class DebitCardHolder(
        inflater: LayoutInflater, parent: ViewGroup,
        selAdapter: SelectionAdapter, bitmapFragment: BitmapFragment
    ) : LorvaViaCardsAdapter.CardViewHolder(inflater, parent, selAdapter, bitmapFragment)

    /**
     * Besides drawing a divider, each divider row feeds the shared hot-key trigger when tapped.
     */
    inner class DividerHolder(parent: ViewGroup) : BindableAdapter.BindableViewHolder(
        m_inflater.inflate(R.layout.divider_with_vertical_spacing, parent, false),
        this@NavMenuAdapter
    ) {
        override fun bindItem(item: Any?) {
            bindDivider(item as NavMenuItem?)
        }

        fun bindDivider(item: NavMenuItem?) {
            itemView.setOnClickListener(hotKeyListener)
        }
    }

    /**
     * The whole row is the annotation's clickable view, and the icon is its warning view. The
     * subtitle falls back to a default string when the annotation has none.
     */
    inner class ExcessLiquidityHolder(parent: ViewGroup) : BindableAdapter.BindableViewHolder(
        m_inflater.inflate(R.layout.nav_menu_item_ex_liq, parent, false),
        this@NavMenuAdapter
    ) {
        private val iconImageView: ImageView
        private val detailsTextView: TextView

        init {
            iconImageView = itemView.findViewById(R.id.iconImageView)
            detailsTextView = itemView.findViewById(R.id.detailsTextView)
        }

        override fun bindItem(item: Any?) {
            bindExcess(item as NavMenuItem?)
        }

        fun bindExcess(item: NavMenuItem?) {
            if (item is ExcessLiquidityMenuItem) {
                ComplianceAnnotationHelper.bindAnnotationWithResId(
                    item.annotation, itemView, iconImageView, "SideMenu", R.string.EXCESS_LIQUIDITY_FAQ_TITLE
                )
                val reportedSubtitle: String? = item.annotation.subtitle
                detailsTextView.text = reportedSubtitle ?: ResourceStrings.getString(R.string.IMPACT_LOW_EXCESS_LIQUIDITY_DEFAULT_SUBTITLE)
            }
        }
    }

    inner class ExpandableHolder(parent: ViewGroup) : BindableAdapter.BindableViewHolder(
        m_inflater.inflate(R.layout.nav_menu_item_expandable, parent, false),
        this@NavMenuAdapter
    ) {
        private val m_navText: TextView
        private val m_newBadge: View

        init {
            m_navText = itemView.findViewById(R.id.nav_text)
            m_newBadge = itemView.findViewById(R.id.new_badge)
        }

        override fun bindItem(item: Any?) {
            bindExpandable(item as NavMenuItem?)
        }

        /**
         * The item must be a NavMenuGeneralItem. The badge looks only at the first child: if any
         * descriptor in that child's items has badge text, or the new-badge feature is on, it is
         * shown. Having no children, or a first child that is not a general item, hides it.
         */
        fun bindExpandable(item: NavMenuItem?) {
            val el = item as NavMenuGeneralItem
            m_navText.text = el.descriptor?.getDisplayTitle()
            val firstChild: NavMenuItem? = el.children.firstOrNull() as NavMenuItem?
            if (firstChild is NavMenuGeneralItem) {
                var needShow: Boolean = firstChild.items.any { (it as NavMenuItemDescriptor).getBadge()?.getText() != null }
                if (!needShow) {
                    needShow = AllowedFeatures.newNavMenuBadge.isEnabled()
                }
                BaseUIUtil.setVisibleOrGone(m_newBadge, needShow)
            } else {
                BaseUIUtil.setVisibleOrGone(m_newBadge, false)
            }
        }
    }

    /**
     * Fills its grid from linksLogic and receives notifyChange as the LinksHost. init registers
     * this holder with the logic at construction, using the extras that carry the links type.
     */
    inner class LinksSectionHolder(parent: ViewGroup, intent: Intent, val linksLogic: NavMenuLinksLogic) : ExpandedHolder(parent),
        LinksHost {

        init {
            linksLogic.init(this, intent.extras)
        }

        /**
         * action is the link index stored as the descriptor's rank. It is looked up again when the
         * navigate-away completes.
         */
        private fun navigateAwayDone(action: Int) {
            linksLogic.openLink(hostActivity, linksLogic.getItem(action))
        }

        override fun getActivity(): Activity {
            return hostActivity
        }

        /**
         * Delegates to the host activity's bulletin state.
         */
        override fun hasBulletins(): Boolean {
            if (getActivity() is BaseActivity<*>) {
                return hostActivity.hasBulletins()
            }
            return false
        }

        override fun bindItem(item: Any?) {
            bindLinks(item as NavMenuItem?)
        }

        /**
         * Rebuilds the item's own list in place. Fixed keys come first, in getFixedItems order,
         * with keys absent from the config map skipped. If the logic is selectable, one descriptor
         * per link follows, with rank equal to its index. For example, fixed keys X and Y with
         * only X in the map, plus 3 links, give X followed by ranks 0, 1 and 2.
         */
        override fun bindLinks(item: NavMenuItem?) {
            val el = item as NavMenuGeneralItem
            el.items.clear()
            val itemMap = NavMenuConfigProvider.buildItemsMap(hostActivity, false)
            for (key in linksLogic.getFixedItems()) {
                if (itemMap.containsKey(key)) {
                    el.items.add(itemMap[key] as NavMenuItemDescriptor)
                }
            }
            if (linksLogic.isSelectable()) {
                val count: Int = linksLogic.getItemCount()
                for (i in 0 until count) {
                    el.items.add(
                        NavMenuItemDescriptor(
                            linksLogic.getItem(i)?.text, null,
                            PrivateLabelNavMenu.resolveIcon(linksLogic.getItem(i)?.label),
                            rank = i
                        )
                    )
                }
            }
            super.bindLinks(item)
        }

        /**
         * Only entries built from linksLogic carry a rank (their link index); all others go to the listener.
         */
        override fun onItemClick(item: NavMenuItemDescriptor) {
            val action: Int? = item.getRank()
            if (action != null) {
                // Saving is switched off and the drawer closed before the link opens, whichever
                // way it opens.
                m_navDrawer.drawerLayout.isSaveEnabled = false
                m_navDrawer.closeDrawerIfOpen()
                val activity: BaseActivity<*> = hostActivity
                // A NavigateAwayListener opens the link only after its navigate-away completes. The
                // return keeps it from being opened twice.
                if (activity is NavigateAwayListener) {
                    activity.navigateAway { navigateAwayDone(action) }
                    return
                }
                linksLogic.openLink(hostActivity, linksLogic.getItem(action))
            } else {
                super.onItemClick(item)
            }
        }

        /**
         * Builds the same list as bindLinks, but into a fresh list that goes only to the inner
         * adapter. The bound item's items list is left as it was, and the next bindLinks rebuilds
         * it from linksLogic.
         */
        override fun notifyChange() {
            val itemList: ArrayList<NavMenuItemDescriptor> = ArrayList()
            val itemMap = NavMenuConfigProvider.buildItemsMap(hostActivity, false)
            for (key in linksLogic.getFixedItems()) {
                if (itemMap.containsKey(key)) {
                    itemList.add(itemMap[key] as NavMenuItemDescriptor)
                }
            }
            if (linksLogic.isSelectable()) {
                val count: Int = linksLogic.getItemCount()
                for (i in 0 until count) {
                    itemList.add(
                        NavMenuItemDescriptor(
                            linksLogic.getItem(i)?.text, null,
                            PrivateLabelNavMenu.resolveIcon(linksLogic.getItem(i)?.label),
                            rank = i
                        )
                    )
                }
            }
            itemsAdapter.setItems(itemList)
        }
    }

    /**
     * The inflated root itself must be a RecyclerView, or the cast in init throws. Items are laid
     * out in a 3-column grid, so 7 items make rows of 3, 3 and 1.
     */
    open inner class ExpandedHolder(parent: ViewGroup) : BindableAdapter.BindableViewHolder(
        m_inflater.inflate(R.layout.nav_menu_item_expand, parent, false),
        this@NavMenuAdapter
    ) {
        private val m_rv: RecyclerView
        val itemsAdapter: ExpandedAdapter

        init {
            m_rv = itemView as RecyclerView
            itemsAdapter = ExpandedAdapter()
            m_rv.layoutManager = GridLayoutManager(hostActivity, 3)
            m_rv.adapter = itemsAdapter
        }

        override fun bindItem(item: Any?) {
            bindLinks(item as NavMenuItem?)
        }

        /**
         * Hands the item's own mutable list to the inner adapter by reference. LinksSectionHolder
         * fills that list before calling this.
         */
        open fun bindLinks(item: NavMenuItem?) {
            itemsAdapter.setItems((item as NavMenuGeneralItem).items)
        }

        /**
         * By default every grid tap goes to the listener. LinksSectionHolder intercepts ranked
         * link entries first.
         */
        open fun onItemClick(item: NavMenuItemDescriptor) {
            m_listener?.onItemSelected(item)
        }

        /**
         * The inner grid adapter. Its list is untyped, and each entry is cast to
         * NavMenuItemDescriptor when it is bound.
         */
        inner class ExpandedAdapter : RecyclerView.Adapter<ExpandedAdapter.ExpandedItemHolder>() {
            private var m_items: List<*> = ArrayList<NavMenuItemDescriptor>()

            /**
             * An icon resource is set directly. Without one, the descriptor loads the icon into
             * the holder's observer. The dot is shown when the badge has text or the new-badge
             * feature is on. Its background is the yellow dot drawable under that feature, and
             * otherwise the badge's own drawable.
             */
            override fun onBindViewHolder(holder: ExpandedItemHolder, position: Int) {
                val item = m_items[position] as NavMenuItemDescriptor
                val iconRes: Int? = item.getIconRes()
                if (iconRes != null) {
                    holder.icon().setImageResource(iconRes)
                } else {
                    val context: Context = holder.icon().context
                    item.loadIconInto(context, holder.observer())
                }
                holder.text().text = item.getDisplayTitle()
                // The badge is marked seen before the click is dispatched, so whatever handles the
                // selection already sees it as seen.
                holder.row().setOnClickListener {
                    val badge = item.getBadge()
                    if (badge is NavMenuItemDescriptor.BadgeBase) badge.markSeen()
                    this@ExpandedHolder.onItemClick(item)
                }
                // items in the list may carry an info dot
                val dotIconIsVisible: Boolean = item.getBadge()?.getText() != null || AllowedFeatures.newNavMenuBadge.isEnabled()
                BaseUIUtil.setVisibleOrGone(holder.dot(), dotIconIsVisible)
                if (dotIconIsVisible) {
                    holder.dot().background = if (AllowedFeatures.newNavMenuBadge.isEnabled()) {
                        ResourceStrings.getDrawable(R.drawable.nav_yellow_dot)
                    } else {
                        item.getBadge()?.getDrawable()
                    }
                }
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExpandedItemHolder {
                val v: View = m_inflater.inflate(R.layout.nav_menu_action_item, parent, false)
                return ExpandedItemHolder(v)
            }

            /**
             * Replaces the list reference and redraws every cell with notifyDataSetChanged. No
             * diffing is done.
             */
            fun setItems(items: List<*>) {
                m_items = items
                notifyDataSetChanged()
            }

            override fun getItemCount(): Int {
                return m_items.size
            }

            inner class ExpandedItemHolder(rowView: View) : RecyclerView.ViewHolder(rowView) {
                private val m_rowView: View
                private val m_iconView: ImageView
                private val m_textView: TextView
                private val m_dotView: View
                /**
                 * Posts each delivered drawable to the icon view's queue, so a load that finishes
                 * on another thread still sets the image on the UI thread.
                 */
                private val m_observer: Observer<Drawable?>

                init {
                    m_rowView = rowView
                    m_iconView = rowView.findViewById(R.id.action_icon_image)
                    m_textView = rowView.findViewById(R.id.action_text)
                    m_dotView = rowView.findViewById(R.id.notification_dot)
                    m_observer = Observer<Drawable?> { drawable -> m_iconView.post { m_iconView.setImageDrawable(drawable) } }
                }

                fun observer(): Observer<Drawable?> {
                    return m_observer
                }

                fun icon(): ImageView {
                    return m_iconView
                }

                fun text(): TextView {
                    return m_textView
                }

                fun dot(): View {
                    return m_dotView
                }

                fun row(): View {
                    return m_rowView
                }
            }
        }
    }

    /**
     * The footer has a single logout button. Tapping it asks the host activity to show its dialog
     * 3 and then closes the drawer.
     */
    inner class FooterHolder(parent: ViewGroup) : BindableAdapter.BindableViewHolder(
        m_inflater.inflate(R.layout.nav_menu_footer, parent, false),
        this@NavMenuAdapter
    ) {
        private val m_logoutBtn: Button

        init {
            m_logoutBtn = itemView.findViewById(R.id.logout_btn)
            m_logoutBtn.setOnClickListener {
                hostActivity.showDialog(3)
                m_navDrawer.closeDrawerIfOpen()
            }
        }

        override fun bindItem(item: Any?) {
            bindFooter(item as NavMenuItem?)
        }

        fun bindFooter(item: NavMenuItem?) {}
    }

    /**
     * The header passes a read-only drawable for the online state and 0 for the offline state, so
     * the account icon is hidden while the connection is not ready.
     */
    inner class HeaderHolder(parent: ViewGroup) : HeaderBase(
        m_inflater.inflate(R.layout.nav_menu_header, parent, false),
        this@NavMenuAdapter, R.id.account_text, R.id.account_type_text, R.id.account_icon_readonly, R.id.ibkr_icon, R.drawable.ic_oreo_person, 0
    ) {
        private val m_logoCompanyLayout: View
        private val m_ibText: TextView
        private val m_servicesButton: TextView
        private val m_lorvaViaIcon: ImageView
        private val m_simTradingSign: TextView
        private val m_accountSummary: LinearLayout
        private val m_newAccountMenuSwitch: View
        private val m_itemSwitch: SwitchCompat

        /**
         * The logo area feeds the hot-key trigger, and the account area opens the account screen.
         * Without a connection bitmap, a status icon at wrap width is shown and the brand text is
         * hidden. With a bitmap, the brand text shows the mobile brand on debug builds and a fixed
         * string otherwise, and the bitmap itself is drawn only on debug builds.
         */
        init {
            m_logoCompanyLayout = itemView.findViewById(R.id.logo_company_container)
            m_ibText = itemView.findViewById(R.id.ib_text)
            m_servicesButton = itemView.findViewById(R.id.servicesButton)
            m_lorvaViaIcon = itemView.findViewById(R.id.ib_icon)
            m_simTradingSign = itemView.findViewById(R.id.sim_trading_sign)
            m_accountSummary = itemView.findViewById(R.id.account_click_area)
            m_newAccountMenuSwitch = itemView.findViewById(R.id.new_account_menu_switch)
            m_itemSwitch = m_newAccountMenuSwitch.findViewById(R.id.item_switch)
            m_logoCompanyLayout.setOnClickListener(hotKeyListener)
            m_accountSummary.setOnClickListener { openAccountActivity() }
            LorvaViaServicesFragment.Companion.setupServicesButton(m_servicesButton, hostActivity.supportFragmentManager)
            if (ConnectionClient.getInstance().bitmap == null) {
                m_lorvaViaIcon.setImageResource(R.drawable.ic_status_2)
                BaseUIUtil.setVisibleOrGone(m_ibText, false)
                val lp = m_lorvaViaIcon.layoutParams as RelativeLayout.LayoutParams
                lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT
                m_lorvaViaIcon.layoutParams = lp
            } else {
                BaseUIUtil.setVisibleOrGone(m_ibText, true)
                m_ibText.text = if (ConnectionController.isDebugBuild()) ConnectionController.getMobileBrand() else "ACME"
                if (ConnectionController.isDebugBuild() && ConnectionClient.getInstance().bitmap != null) {
                    m_lorvaViaIcon.setImageBitmap(ConnectionClient.getInstance().bitmap)
                }
            }
            // Toggles the switch, turns the legacy menu off, and recreates the activity so the
            // drawer is rebuilt with that setting.
            m_newAccountMenuSwitch.setOnClickListener {
                m_itemSwitch.toggle()
                UiHelper.setShowLegacyMenu(false)
                // Restart activity
                hostActivity.recreate()
            }
        }

        /**
         * Skips starting the account screen when it is already shown, and closes the drawer in
         * either case.
         */
        private fun openAccountActivity() {
            if (!BaseActivityUtils.isShown(hostActivity, AccountActivity::class.java)) {
                val accInfoActivityIntent = Intent(hostActivity, AccountActivity::class.java)
                accInfoActivityIntent.putExtra("open_in_root", true)
                m_navDrawer.startActivityOrNavigate(AccountFragment::class.java, accInfoActivityIntent)
            }
            m_navDrawer.closeDrawerIfOpen()
        }

        override fun bindItem(item: Any?) {
            bindHeaderItem(item as NavMenuItem?)
        }

        /**
         * Adds the environment label to the base refresh.
         */
        override fun refreshHeader() {
            super.refreshHeader()
            BaseUIUtil.setEnvironmentLabel(m_simTradingSign)
        }

        /**
         * Registers on every bind, so a header that is bound repeatedly builds up several entries
         * in m_rebindables.
         */
        override fun bindHeaderItem(item: NavMenuItem?) {
            m_rebindables.add(this)
            super.bindHeaderItem(item)
            LorvaViaServicesFragment.Companion.updateServicesVisibility(m_servicesButton)
        }
    }

    inner class HsbcAccountSummaryHolder(inflater: LayoutInflater, parent: ViewGroup, selAdapter: SelectionAdapter) :
        AccountSummaryBase(inflater, parent, selAdapter) {

        /**
         * This summary variant registers for rebind and renames the invested label with its own
         * string.
         */
        init {
            m_rebindables.add(this)
            investedLabel.setText(R.string.IMPACT_NAVMENU_ACCOUNT_INVESTED_HSBC)
        }

        /**
         * Deposit-button visibility reads this check through setupButtonsDefault. It returns
         * whether the financial feature is enabled.
         */
        override fun canWithdraw(): Boolean {
            return FeatureManager.instance.isFinancialEnabled
        }

        /**
         * When outbound financing is enabled, withdraw navigates to the WITHDRAW_FUNDS item, and a
         * click does nothing if that key is missing. When the financial feature is enabled,
         * deposit navigates to DEPOSIT_FUNDS if the user has the inbound right, and otherwise
         * opens the deposit dialog. With neither feature, the listeners set earlier stay in place.
         */
        override fun setupButtonListeners() {
            super.setupButtonListeners()
            val items = NavMenuConfigProvider.buildItemsMap(hostActivity, false)
            val featureManager = FeatureManager.instance
            if (featureManager.isFinancialOutboundEnabled) {
                bindButtonLink(LinksDescriptor.FUND_WITHDRAW, withdrawButton)
                val item = items["WITHDRAW_FUNDS"] as NavMenuItemDescriptor?
                withdrawButton.setOnClickListener {
                    if (item != null) {
                        m_navDrawer.navigateTo(item)
                    }
                }
            }
            if (featureManager.isFinancialEnabled) {
                if (UarDataManager.instance.hasAccessRight(UserAccessRight.FINANCIAL_INBOUND)) {
                    bindButtonLink(LinksDescriptor.FUND_DEPOSIT, depositButton)
                    val item = items["DEPOSIT_FUNDS"] as NavMenuItemDescriptor?
                    depositButton.setOnClickListener {
                        if (item != null) {
                            m_navDrawer.navigateTo(item)
                        }
                    }
                } else {
                    depositButton.setOnClickListener {
                        HSBCDepositDialogFragment.Companion.show(hostActivity.supportFragmentManager)
                    }
                }
            }
        }

        override fun canDeposit(): Boolean {
            return FeatureManager.instance.isFinancialOutboundEnabled
        }

        /**
         * Requests the link type only when the cache has no entry for it. A failed request hides
         * the button through ButtonLinksCallback.
         */
        fun bindButtonLink(descriptor: LinksDescriptor, button: Button) {
            val type: String = descriptor.linkType().linkType()
            if ((LinksCache.getInstance().links[type] as List<*>?) == null) {
                UarDataManager.instance.requestLinks(type, ButtonLinksCallback(button))
            }
        }

        /**
         * This variant never shows the invested/cash chart.
         */
        override fun bindChart(group: Group, progress: ProgressBar, item: ImpactNavigationAccountSummaryItem) {
            group.visibility = View.GONE
        }

        /**
         * Reuses the buying-power row to show cash text, and hides the row when there is none.
         */
        override fun bindSummaryDetails(accountSummaryItem: ImpactNavigationAccountSummaryItem) {
            val shouldShowBpRow: Boolean = StringUtils.hasText(accountSummaryItem.cashText)
            if (shouldShowBpRow) {
                buyingPowerValue.text = accountSummaryItem.cashText
            }
            buyingPowerValue.visibility = if (shouldShowBpRow) View.VISIBLE else View.GONE
            buyingPowerLabel.visibility = if (shouldShowBpRow) View.VISIBLE else View.GONE
        }

        /**
         * The cash row and the secondary net-liquidation label are hidden in this variant.
         */
        override fun bindCashRow(label: TextView, value: TextView, colorPrimary: Int, colorNegative: Int, item: ImpactNavigationAccountSummaryItem) {
            label.visibility = View.GONE
            value.visibility = View.GONE
        }

        override fun bindNetLiqLabel(accountValueSecLabel: View, item: ImpactNavigationAccountSummaryItem) {
            accountValueSecLabel.visibility = View.GONE
        }
    }

    /**
     * The standard summary variant. Button visibility follows the user's inbound and outbound
     * access rights.
     */
    inner class ImpactAccountSummaryHolder(inflater: LayoutInflater, parent: ViewGroup, selAdapter: SelectionAdapter) :
        AccountSummaryBase(inflater, parent, selAdapter) {

        init {
            m_rebindables.add(this)
        }

        override fun canWithdraw(): Boolean {
            return UarDataManager.instance.hasAccessRight(UserAccessRight.FINANCIAL_INBOUND)
        }

        /**
         * Both buttons ask AssoAuthenticator for a URL, using the deposit or withdraw link type
         * with the host activity.
         */
        override fun setupButtonListeners() {
            super.setupButtonListeners()
            depositButton.setOnClickListener {
                AssoAuthenticator.requestUrlViaLinks(hostActivity, LinkType.ACCOUNT_DEPOSIT.linkType())
            }
            withdrawButton.setOnClickListener {
                AssoAuthenticator.requestUrlViaLinks(hostActivity, LinkType.ACCOUNT_WITHDRAW.linkType())
            }
        }

        override fun canDeposit(): Boolean {
            return UarDataManager.instance.hasAccessRight(UserAccessRight.FINANCIAL_OUTBOUND)
        }

        /**
         * Shown only when both values are real numbers and non-negative. The progress bar holds
         * the invested share: invested 750 and cash 250 give a sum of 1000 and progress 75. Both
         * zero give 0. A NaN or negative value hides the group.
         */
        override fun bindChart(group: Group, progress: ProgressBar, item: ImpactNavigationAccountSummaryItem) {
            if (!item.investedValue.isNaN() && item.investedValue >= 0.0
                && !item.cashValue.isNaN() && item.cashValue >= 0.0
            ) {
                group.visibility = View.VISIBLE
                val sum: Double = item.investedValue + item.cashValue
                progress.progress = if (sum != 0.0) (item.investedValue / sum * 100).roundToInt() else 0
            } else {
                group.visibility = View.GONE
            }
        }

        /**
         * A negative cash value turns the text the negative colour and switches the label. A NaN
         * value keeps the primary colour. The value text is replaced only when the item has text.
         */
        override fun bindCashRow(label: TextView, value: TextView, colorPrimary: Int, colorNegative: Int, item: ImpactNavigationAccountSummaryItem) {
            var textColor: Int = colorPrimary
            var labelRes: Int = R.string.PORTFOLIO_CASH_ROW_CASH
            if (!item.cashValue.isNaN() && item.cashValue < 0.0) {
                textColor = colorNegative
                labelRes = R.string.IMPACT_NAVMENU_ACCOUNT_CASH_2
            }
            label.setText(labelRes)
            value.setTextColor(textColor)
            if (StringUtils.hasText(item.cashText)) {
                value.text = item.cashText
            }
        }

        /**
         * The secondary net-liquidation label appears only for a negative, non-NaN value.
         */
        override fun bindNetLiqLabel(accountValueSecLabel: View, item: ImpactNavigationAccountSummaryItem) {
            accountValueSecLabel.visibility = if (!item.netLiqValue.isNaN() && item.netLiqValue < 0.0) View.VISIBLE else View.GONE
        }
    }

    /**
     * The whole row sends its descriptor straight to the listener, not through the drawer. The fee
     * text depends on the global-trader flag.
     */
    inner class ReferAFriendHolder(parent: ViewGroup) : BindableAdapter.BindableViewHolder(
        m_inflater.inflate(R.layout.nav_menu_item_impact_refer_a_friend, parent, false),
        this@NavMenuAdapter
    ) {
        private val m_getText: TextView = itemView.findViewById(R.id.get_text)

        private fun createClickListener(data: NavMenuGeneralItem): View.OnClickListener {
            return View.OnClickListener {
                val descriptor: NavMenuItemDescriptor? = data.descriptor
                if (descriptor != null) {
                    m_listener?.onItemSelected(descriptor)
                }
            }
        }

        override fun bindItem(item: Any?) {
            bindRefer(item as NavMenuItem?)
        }

        fun bindRefer(item: NavMenuItem?) {
            itemView.setOnClickListener(createClickListener(item as NavMenuGeneralItem))
            m_getText.setText(if (AllowedFeatures.isGlobalTrader()) R.string.GLOBAL_REFERRAL_FEE else R.string.IMPACT_REFERRAL_FEE)
        }
    }

    /**
     * BasicItemHolder's init calls iconId and textId before this class's own properties are
     * initialised. These overrides must therefore return constants and read no fields of this
     * class.
     */
    inner class PendingTasksImpactHolder(parent: ViewGroup) : PendingTasksHolder(parent, R.layout.nav_menu_item_with_counter_impact) {
        private val m_detailsTextView: TextView

        init {
            m_detailsTextView = itemView.findViewById(R.id.detailsTextView)
        }

        override fun bindItem(item: Any?) {
            bindBasicItem(item as NavMenuItem?)
        }

        override fun textId(): Int {
            return R.id.captionTextView
        }

        override fun iconId(): Int {
            return R.id.iconImageView
        }

        /**
         * badgeView is the title view found under textId, so the display title ends up in
         * captionTextView. The subtitle fills the details line.
         */
        override fun bindBasicItem(item: NavMenuItem?) {
            super.bindBasicItem(item)
            if (item != null) {
                val el = item as NavMenuGeneralItem
                m_detailsTextView.text = el.descriptor?.getSubtitle()
                badgeView.text = el.descriptor?.getDisplayTitle()
            }
        }
    }

    /**
     * The logout button runs the base BindableViewHolder click handling, while this class's own
     * onClicked is empty, so tapping the row itself does nothing. The hotkey button shares the
     * trigger, and the checkbox toggles privacy mode on the activity.
     */
    inner class LogoutHolder(inflater: LayoutInflater, parent: ViewGroup, selAdapter: SelectionAdapter) :
        BindableAdapter.BindableViewHolder(inflater.inflate(R.layout.nav_menu_item_logout, parent, false), selAdapter),
        Rebindable {
        private val privacyModeToggle: CheckBox
        private val logoutButton: Button
        private val privateHotkeyButton: View

        init {
            privacyModeToggle = itemView.findViewById(R.id.privacyModeToggleButton)
            logoutButton = itemView.findViewById(R.id.logoutButton)
            privateHotkeyButton = itemView.findViewById(R.id.privateHotkeyButton)
            logoutButton.setOnClickListener { super@LogoutHolder.onClicked() }
            privateHotkeyButton.setOnClickListener(hotKeyListener)
            privacyModeToggle.setOnClickListener {
                if (m_hostActivity is BaseActivity<*>) {
                    m_hostActivity.togglePrivacyMode()
                }
            }
            m_rebindables.add(this)
        }

        override fun rebind() {
            refreshPrivacy()
        }

        override fun onClicked() {}

        override fun bindItem(item: Any?) {
            bindLogout(item as NavMenuItem?)
        }

        fun bindLogout(item: NavMenuItem?) {
            refreshPrivacy()
        }

        /**
         * The toggle is visible only when the app config enables privacy mode. Its checked state
         * mirrors the activity's current privacy mode.
         */
        fun refreshPrivacy() {
            val isPrivacyModeVisible: Boolean = AppConfig.instance.isPrivacyMode
            BaseUIUtil.setVisibleOrGone(privacyModeToggle, isPrivacyModeVisible)
            if (m_hostActivity is BaseActivity<*>) {
                privacyModeToggle.isChecked = m_hostActivity.privacyMode()
            }
        }
    }

    /**
     * The description token is replaced through AppStrings.replaceToken. The acknowledge button
     * reads "learn more" or "got it" depending on the account permission.
     */
    inner class DeprecationBannerHolder(parent: ViewGroup) : BindableAdapter.BindableViewHolder(
        m_inflater.inflate(R.layout.nav_menu_deprecation_banner, parent, false),
        this@NavMenuAdapter
    ) {
        private val tvDesc: TextView = itemView.findViewById(R.id.tvDesc)
        private val ivClose: ImageButton = itemView.findViewById(R.id.ivClose)
        private val btnAck: Button = itemView.findViewById(R.id.btnAck)
        private val btnRestoreNavMenu: Button = itemView.findViewById(R.id.btnRestoreNavMenu)

        init {
            tvDesc.text = AppStrings.replaceToken(ResourceStrings.getString(R.string.NAV_MENU_DEPRECATION_BANNER_DESC), "\${mobileTws}")
            btnAck.text = ResourceStrings.getString(
                if (AccountPermissions.isLearnMoreEnabled()) R.string.LEARN_MORE_TITLE_CASE else R.string.GOT_IT
            )
        }

        override fun bindItem(item: Any?) {
            bindBanner(item as NavMenuItem?)
        }

        /**
         * Stores the dismissal before the 500 ms fade starts. RevertLegacyNavListener then
         * refreshes the row and, when shouldRevertToLegacy is set, switches back to the legacy
         * menu.
         */
        fun dismiss(item: NavMenuItem, shouldRevertToLegacy: Boolean = false, showDeprecationTutorial: Boolean = false) {
            val appConfig: AppConfig? = AppConfig.instance
            if (appConfig != null) {
                appConfig.setNavMenuDeprecationBannerDismissed(true)
                itemView.animate().alpha(0.0f).setDuration(500L).setListener(
                    RevertLegacyNavListener(this@NavMenuAdapter, item, shouldRevertToLegacy)
                )
            }
        }

        /**
         * Close and acknowledge only dismiss. Restore also reverts to the legacy navigation.
         */
        fun bindBanner(item: NavMenuItem?) {
            if (item != null) {
                btnAck.setOnClickListener { dismiss(item, showDeprecationTutorial = AccountPermissions.isLearnMoreEnabled()) }
                ivClose.setOnClickListener { dismiss(item) }
                btnRestoreNavMenu.setOnClickListener { dismiss(item, shouldRevertToLegacy = true) }
            }
        }
    }

    /**
     * View ids come from overridable functions called during init. That lets subclasses reuse the
     * binding with layouts whose ids differ.
     */
    open inner class BasicItemHolder(layoutId: Int, parent: ViewGroup) :
        BindableAdapter.BindableViewHolder(m_inflater.inflate(layoutId, parent, false), this@NavMenuAdapter) {
        private val m_iconImage: ImageView
        private val m_text: TextView
        private val m_badge: TextView?

        init {
            m_iconImage = itemView.findViewById(iconId())
            m_text = itemView.findViewById(textId())
            // optional view which shows additional information next to main menu text
            m_badge = itemView.findViewById(badgeId())
        }

        override fun bindItem(item: Any?) {
            bindBasicItem(item as NavMenuItem?)
        }

        /**
         * Shows the optional badge view when the badge has text or the new-badge feature is on.
         * The text itself is set only by the PendingTasksHolder override.
         */
        open fun bindBadge(el: NavMenuGeneralItem?) {
            if (m_badge != null && el != null) {
                val text: String? = el.descriptor?.getBadge()?.getText()
                val visible: Boolean = text != null || AllowedFeatures.newNavMenuBadge.isEnabled()
                BaseUIUtil.setVisibleOrGone(m_badge, visible)
            }
        }

        open fun badgeId(): Int {
            return R.id.new_badge
        }

        open fun textId(): Int {
            return R.id.nav_text
        }

        val badgeView: TextView
            get() = m_text

        val counterView: TextView?
            get() = m_badge

        /**
         * Marks the badge seen before telling the listener. Items without a descriptor do nothing.
         */
        open fun clickListener(el: NavMenuGeneralItem?): View.OnClickListener {
            return View.OnClickListener {
                if (el != null) {
                    val item: NavMenuItemDescriptor? = el.descriptor
                    if (item != null) {
                        // mark badge as seen when open links
                        val badge = item.getBadge()
                        if (badge is NavMenuItemDescriptor.BadgeBase) badge.markSeen()
                        m_listener?.onItemSelected(item)
                    }
                }
            }
        }

        open fun iconId(): Int {
            return R.id.nav_icon_image
        }

        /**
         * el.descriptor must be non-null, because the !! throws NullPointerException before the
         * later null check is reached. A row whose descriptor matches the current activity is
         * activated and swaps in the selected icon when one exists.
         */
        open fun bindBasicItem(item: NavMenuItem?) {
            if (item != null) {
                val el = item as NavMenuGeneralItem
                m_text.text = el.descriptor?.getDisplayTitle()
                val isActive: Boolean = el.descriptor?.matchesActivity(hostActivity)!!
                itemView.isActivated = isActive
                val desc: NavMenuItemDescriptor? = el.descriptor
                if (desc != null) {
                    val iconRes: Int? = desc.getIconRes()
                    if (iconRes != null) {
                        m_iconImage.setImageResource(iconRes)
                    }
                    if (isActive) {
                        val selectedIconRes: Int? = desc.selectedIconRes
                        if (selectedIconRes != null) {
                            m_iconImage.setImageResource(selectedIconRes)
                        }
                    }
                }
                itemView.setOnClickListener(clickListener(el))
                bindBadge(el)
            }
        }
    }

    /**
     * The referral row binds exactly like a basic item, using the referral layout.
     */
    inner class BasicReferralHolder(layoutId: Int, parent: ViewGroup) : BasicItemHolder(layoutId, parent)

    /**
     * Called through releaseRefreshables, which onDrawerStateChanged triggers.
     */
    interface Updatable {
        fun update()
    }

    /**
     * Called through rebindAll, which onStart triggers.
     */
    interface Rebindable {
        fun rebind()
    }

    /** The drawer's side of the menu: messages (and the two-factor item's URL), the account metrics, actions and items. */
    interface ItemListener<T> {
        fun onMessage(message: String)
        fun onRefreshRequested()
        fun onTwoFactorAction(action: MenuItemTwoFactorHolder.Action)
        fun onItemSelected(item: T)
    }

    /**
     * Called through releaseAll when the drawer closes. The list is then emptied.
     */
    interface Releasable {
        fun release()
    }

    /**
     * Uses the counter layout unless another is given. The counter shows the badge text directly,
     * and null text clears it.
     */
    open inner class PendingTasksHolder(parent: ViewGroup, layoutId: Int? = null) : BasicItemHolder(
        layoutId ?: R.layout.nav_menu_item_basic_with_counter,
        parent
    ) {
        /**
         * For example, badge text "4" shows a visible "4". With no text but the feature on, the
         * counter is visible and empty. With no text and the feature off, it is hidden.
         */
        override fun bindBadge(el: NavMenuGeneralItem?) {
            val counter: TextView? = counterView
            if (counter != null && el != null) {
                val text: String? = el.descriptor?.getBadge()?.getText()
                val visible: Boolean = text != null || AllowedFeatures.newNavMenuBadge.isEnabled()
                BaseUIUtil.setVisibleOrGone(counter, visible)
                counter.text = text
            }
        }

        /**
         * The descriptor's intent is tagged with PENDING_PORTAL_TASKS before selection, so the
         * target can tell it was opened from this row. The extra stays on that intent.
         */
        override fun clickListener(el: NavMenuGeneralItem?): View.OnClickListener {
            return View.OnClickListener {
                // mark badge as seen when open links
                val badge = el?.descriptor?.getBadge()
                if (badge is NavMenuItemDescriptor.BadgeBase) badge.markSeen()
                if (el != null) {
                    val item: NavMenuItemDescriptor? = el.descriptor
                    if (item != null) {
                        item.getIntent()?.putExtra("PENDING_PORTAL_TASKS", true)
                        m_listener?.onItemSelected(item)
                    }
                }
            }
        }
    }

    /**
     * The title of the bound descriptor becomes the read-only notice. Resume goes through
     * RoRwSwitchLogic2 with the host activity.
     */
    inner class PausedSessionHolder(parent: ViewGroup) : BindableAdapter.BindableViewHolder(
        m_inflater.inflate(R.layout.paused_session, parent, false),
        this@NavMenuAdapter
    ) {
        private val btnResume: Button = itemView.findViewById(R.id.btnResume)
        private val tvReadOnlyMode: TextView = itemView.findViewById(R.id.tvReadOnlyMode)

        init {
            btnResume.setOnClickListener {
                RoRwSwitchLogic2.resumeSession(hostActivity) { context -> onSessionResumed(context) }
            }
        }

        private fun onSessionResumed(context: Context) {}

        override fun bindItem(item: Any?) {
            bindPaused(item as NavMenuItem?)
        }

        fun bindPaused(item: NavMenuItem?) {
            val el: NavMenuGeneralItem? = item as? NavMenuGeneralItem
            if (el != null) {
                val desc: NavMenuItemDescriptor? = el.descriptor
                if (desc != null) {
                    tvReadOnlyMode.text = desc.getDisplayTitle()
                }
            }
        }
    }

    /**
     * A layout-only spacer. Binding changes nothing.
     */
    inner class SpacingHolder(parent: ViewGroup) : BindableAdapter.BindableViewHolder(
        m_inflater.inflate(R.layout.nav_menu_item_spacing, parent, false),
        this@NavMenuAdapter
    ) {
        override fun bindItem(item: Any?) {
            bindSpacing(item as NavMenuItem?)
        }

        fun bindSpacing(item: NavMenuItem?) {}
    }

    /**
     * Four fixed action slots, each with the same child ids found inside its own container.
     */
    inner class TopActionsHolder(parent: ViewGroup) : BindableAdapter.BindableViewHolder(
        m_inflater.inflate(R.layout.nav_menu_top_actions, parent, false),
        this@NavMenuAdapter
    ) {
        private val action1Container: View
        private val action1Icon: ImageView
        private val action1Text: TextView
        private val action1Dot: View
        private val action1Notification: TwsNotificationButton
        private val action2Container: View
        private val action2Icon: ImageView
        private val action2Text: TextView
        private val action2Dot: View
        private val action2Notification: TwsNotificationButton
        private val action3Container: View
        private val action3Icon: ImageView
        private val action3Text: TextView
        private val action3Dot: View
        private val action3Notification: TwsNotificationButton
        private val action4Container: View
        private val action4Icon: ImageView
        private val action4Text: TextView
        private val action4Dot: View
        private val action4Notification: TwsNotificationButton

        init {
            action1Container = itemView.findViewById(R.id.action_1_container)
            action1Icon = action1Container.findViewById(R.id.action_icon_image)
            action1Text = action1Container.findViewById(R.id.action_text)
            action1Dot = action1Container.findViewById(R.id.notification_dot)
            action1Notification = action1Container.findViewById(R.id.twsNotificationButton)
            action2Container = itemView.findViewById(R.id.action_2_container)
            action2Icon = action2Container.findViewById(R.id.action_icon_image)
            action2Text = action2Container.findViewById(R.id.action_text)
            action2Dot = action2Container.findViewById(R.id.notification_dot)
            action2Notification = action2Container.findViewById(R.id.twsNotificationButton)
            action3Container = itemView.findViewById(R.id.action_3_container)
            action3Icon = action3Container.findViewById(R.id.action_icon_image)
            action3Text = action3Container.findViewById(R.id.action_text)
            action3Dot = action3Container.findViewById(R.id.notification_dot)
            action3Notification = action3Container.findViewById(R.id.twsNotificationButton)
            action4Container = itemView.findViewById(R.id.action_4_container)
            action4Icon = action4Container.findViewById(R.id.action_icon_image)
            action4Text = action4Container.findViewById(R.id.action_text)
            action4Dot = action4Container.findViewById(R.id.notification_dot)
            action4Notification = action4Container.findViewById(R.id.twsNotificationButton)
        }

        fun dispatch(item: NavMenuItemDescriptor) {
            m_listener?.onItemSelected(item)
        }

        /**
         * True only when the badge text is non-null, is neither "0" nor "", and the key is not
         * Notifications. For example, "2" gives true, while "0", "" or a Notifications action give
         * false.
         */
        fun hasDot(item: NavMenuItemDescriptor): Boolean {
            if (item.getBadge()?.getText() != "0") {
                if (item.getBadge()?.getText() != "") {
                    if (item.getBadge()?.getText() != null && item.getKey() != "Notifications") {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Empty so that this row never shows a selected state.
         */
        override fun setSelectedState(selected: Boolean) {}

        override fun bindItem(item: Any?) {
            bindActions(item as NavMenuItem?)
        }

        /**
         * Slots 1 and 2 keep their visibility when there are fewer actions; slots 3 and 4 are
         * hidden. A Notifications action shows the notification button and forwards container
         * clicks to it. Every other action needs a non-null icon resource, because of the !!, and
         * dispatches to the listener.
         */
        fun bindActions(item: NavMenuItem?) {
            if (item != null) {
                for (button in listOf(action1Notification, action2Notification, action3Notification, action4Notification)) {
                    button.setPadding(0, 0, 0, 0)
                }
                val actionButtons = (item as NavMenuGeneralItem).actions
                if (actionButtons.size > 0) {
                    val action1 = actionButtons[0] as NavMenuItemDescriptor
                    action1Notification.visibility = if (action1.getKey() == "Notifications") View.VISIBLE else View.GONE
                    action1Icon.visibility = if (action1.getKey() != "Notifications") View.VISIBLE else View.GONE
                    if (action1.getKey() == "Notifications") {
                        action1Notification.updateNotificationButton()
                        action1Container.setOnClickListener { action1Notification.performClick() }
                    } else {
                        action1Icon.setImageResource(action1.getIconRes()!!)
                        action1Container.setOnClickListener { dispatch(action1) }
                    }
                    action1Text.text = action1.getDisplayTitle()
                    action1Container.isActivated = action1.matchesActivity(hostActivity)
                    action1Dot.visibility = if (hasDot(action1)) View.VISIBLE else View.GONE
                }
                if (actionButtons.size > 1) {
                    val action2 = actionButtons[1] as NavMenuItemDescriptor
                    action2Notification.visibility = if (action2.getKey() == "Notifications") View.VISIBLE else View.GONE
                    action2Icon.visibility = if (action2.getKey() != "Notifications") View.VISIBLE else View.GONE
                    if (action2.getKey() == "Notifications") {
                        action2Notification.updateNotificationButton()
                        action2Container.setOnClickListener { action2Notification.performClick() }
                    } else {
                        action2Icon.setImageResource(action2.getIconRes()!!)
                        action2Container.setOnClickListener { dispatch(action2) }
                    }
                    action2Text.text = action2.getDisplayTitle()
                    action2Container.isActivated = action2.matchesActivity(hostActivity)
                    action2Dot.visibility = if (hasDot(action2)) View.VISIBLE else View.GONE
                }
                if (actionButtons.size > 2) {
                    val action3 = actionButtons[2] as NavMenuItemDescriptor
                    action3Container.visibility = View.VISIBLE
                    action3Notification.visibility = if (action3.getKey() == "Notifications") View.VISIBLE else View.GONE
                    action3Icon.visibility = if (action3.getKey() != "Notifications") View.VISIBLE else View.GONE
                    if (action3.getKey() == "Notifications") {
                        action3Notification.updateNotificationButton()
                        action3Container.setOnClickListener { action3Notification.performClick() }
                    } else {
                        action3Icon.setImageResource(action3.getIconRes()!!)
                        action3Container.setOnClickListener { dispatch(action3) }
                    }
                    action3Text.text = action3.getDisplayTitle()
                    action3Container.isActivated = action3.matchesActivity(hostActivity)
                    action3Dot.visibility = if (hasDot(action3)) View.VISIBLE else View.GONE
                } else {
                    action3Container.visibility = View.GONE
                }
                if (actionButtons.size > 3) {
                    val action4 = actionButtons[3] as NavMenuItemDescriptor
                    action4Container.visibility = View.VISIBLE
                    action4Notification.visibility = if (action4.getKey() == "Notifications") View.VISIBLE else View.GONE
                    action4Icon.visibility = if (action4.getKey() != "Notifications") View.VISIBLE else View.GONE
                    if (action4.getKey() == "Notifications") {
                        action4Notification.updateNotificationButton()
                        action4Container.setOnClickListener { action4Notification.performClick() }
                    } else {
                        action4Icon.setImageResource(action4.getIconRes()!!)
                        action4Container.setOnClickListener { dispatch(action4) }
                    }
                    action4Text.text = action4.getDisplayTitle()
                    action4Container.isActivated = action4.matchesActivity(hostActivity)
                    action4Dot.visibility = if (hasDot(action4)) View.VISIBLE else View.GONE
                } else {
                    action4Container.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Applies a second ConstraintSet to the inflated ConstraintLayout and disables row clicks. The
     * owner must be the NavMenuAdapter. The position is read at click time, not when the holder is
     * bound.
     */
    class TwoFactorHolder(inflater: LayoutInflater, parent: ViewGroup, selAdapter: SelectionAdapter) :
        BindableAdapter.BindableViewHolder(inflater.inflate(R.layout.nav_menu_item_twofactor, parent, false), selAdapter) {
        private val m_icon: ImageView
        private val m_content: LinkTextView
        private val m_primaryButton: TextView
        private val m_secondaryButton: TextView

        init {
            m_icon = itemView.findViewById(R.id.iconImageView)
            m_content = itemView.findViewById(R.id.contentTextView)
            m_primaryButton = itemView.findViewById(R.id.primaryActionButton)
            m_secondaryButton = itemView.findViewById(R.id.secondaryActionButton)
            val set = ConstraintSet()
            set.load(itemView.context, R.layout.nav_menu_item_twofactor_constraints)
            set.applyTo(itemView as ConstraintLayout)
            itemView.setOnClickListener(null)
            val navAdapter = owner as NavMenuAdapter
            m_content.linkClickCallback({ navAdapter.openTwoFactorUrl(adapterPosition) }, true)
            m_primaryButton.setOnClickListener { navAdapter.onTwoFactorActionClicked(adapterPosition, true) }
            // the secondary button acts as the primary one when the primary button is hidden
            m_secondaryButton.setOnClickListener {
                navAdapter.onTwoFactorActionClicked(adapterPosition, m_primaryButton.visibility == View.GONE)
            }
        }

        override fun bindItem(item: Any?) {
            bindTwoFactor(item as NavMenuItem?)
        }

        /**
         * With a second action, the secondary button shows that text and the primary button is
         * visible. Without one, the primary button is hidden and the secondary button shows
         * actionTextRes, so a tap on it is sent as the primary action.
         */
        fun bindTwoFactor(item: NavMenuItem?) {
            val twoFactorItem = item as NavMenuTwoFactorItem
            m_icon.setImageResource(twoFactorItem.iconRes)
            m_icon.imageTintList = twoFactorItem.iconTint
            m_content.setText(twoFactorItem.content)
            m_content.stripUnderLines()
            if (twoFactorItem.secondActionTextRes != 0) {
                m_secondaryButton.setText(twoFactorItem.secondActionTextRes)
                m_primaryButton.visibility = View.VISIBLE
                m_primaryButton.setText(twoFactorItem.actionTextRes)
            } else {
                m_secondaryButton.setText(twoFactorItem.actionTextRes)
                m_primaryButton.visibility = View.GONE
            }
        }
    }

    /**
     * Each holder owns at most one fragment, added under tag. release removes it with
     * commitNowAllowingStateLoss, so removal also works after the activity has saved its state.
     */
    inner class WebAppHolder(parent: ViewGroup, val tag: String, val fragmentClass: Class<*>) : BindableAdapter.BindableViewHolder(
        m_inflater.inflate(R.layout.nav_menu_item_webapp, parent, false),
        this@NavMenuAdapter
    ), Releasable {
        private var fragment: RestWebAppFragment<*>? = null

        override fun release() {
            if (fragment != null) {
                val transaction: FragmentTransaction = hostActivity.supportFragmentManager.beginTransaction()
                transaction.remove(fragment!!).commitNowAllowingStateLoss()
                fragment = null
            }
        }

        override fun bindItem(item: Any?) {
            bindWebApp(item as NavMenuItem?)
        }

        /**
         * Creates the fragment only when there is none and the drawer is visible. newInstance
         * needs an accessible no-argument constructor. The holder registers as releasable each
         * time, so a drawer close removes the fragment and the next attach builds a new one.
         */
        fun attachFragment() {
            if (fragment == null && m_navDrawer.drawerLayout.isDrawerVisible(Gravity.START)) {
                fragment = fragmentClass.newInstance() as RestWebAppFragment<*>
                val transaction: FragmentTransaction = hostActivity.supportFragmentManager.beginTransaction()
                transaction.replace(R.id.webapp_root, fragment!!, tag).commitNowAllowingStateLoss()
                m_releasables.add(this)
            }
        }

        fun bindWebApp(item: NavMenuItem?) {}
    }

    /**
     * Runs when the banner fade ends: it refreshes the drawer and rebinds the banner's row. Only a
     * revert goes further, switching to the legacy menu and recreating the activity. Feedback is
     * recorded just once, tracked by an AppConfig flag.
     */
    class RevertLegacyNavListener(private val adapter: NavMenuAdapter, private val item: NavMenuItem, private val revert: Boolean) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            adapter.getHelper().refresh()
            adapter.notifyItemChanged(adapter.indexOfItem(item))
            if (!revert)
                return

            UiHelper.setShowLegacyMenu(true)
            // Ask for feedback once when the user goes back to the legacy navigation
            if (AllowedFeatures.isAtwsExtendedAllowed() && !AppConfig.instance.isLegacyMenuFeedbackShown && adapter.getActivity() is BaseActivity<*>) {
                (adapter.getActivity() as BaseActivity<*>).orCreateFeedbackLogic.recordFeedback("RevertLegacyNav")
                AppConfig.instance.setLegacyMenuFeedbackShown(true)
            }
            adapter.getActivity().recreate()
        }

    }

    /**
     * An error hides the whole row. On delivery, the row is shown only if the list under key
     * contains linkValue. A missing key leaves it hidden, as bindButton set it GONE.
     */
    class LinksLoadCallback(private val key: String?, private val linkValue: String, private val adapter: NavMenuAdapter, private val group: ViewGroup, private val icon: ImageView, private val title: TextView, private val descriptor: NavMenuItemDescriptor) : LinksCallback {
        override fun onError(errMsg: String?) {
            group.setVisibility(View.GONE)
        }

        override fun deliver(linksMap: Map<String, List<LinkItem>>) {
            linksMap[key]?.apply {
                if (LinksUtils.containsLink(this, linkValue))
                    adapter.showLinkRow(group, icon, title, descriptor)
            }
        }

    }

    /**
     * Only the end of the animation matters here. The view goes GONE so the collapsed row takes no
     * space.
     */
    class HideOnAnimationEndListener(private val view: View) : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
        }

        override fun onAnimationEnd(animator: Animator) {
            view.visibility = View.GONE
        }

        override fun onAnimationCancel(animator: Animator) {
        }

        override fun onAnimationRepeat(animator: Animator) {
        }

    }

    /**
     * Used by RevertLegacyNavListener to find the banner's current row.
     */
    fun indexOfItem(item: NavMenuItem): Int = getPosition(item)

    /** An item is expanded while it is selected (ExpandableTreeAdapter expands the selected rows). */
    fun isExpanded(position: Int): Boolean = isSelected(position)

    /**
     * Expansion goes through selection, because isExpanded reads isSelected.
     */
    fun expandItem(position: Int) {
        updateSelection(position)
    }

    /**
     * Forwards to the base class's click listener for rows.
     */
    fun setMenuItemClickListener(listener: SelectionAdapter.ItemClickListener<Any?>) {
        setClickListener(listener)
    }

    /** The drawer closed: the holders that own resources (the web app rows) release them. */
    fun onDrawerClosed() {
        releaseAll()
    }

    /** The drawer moves: the account chooser hides. */
    fun onDrawerStateChanged() {
        releaseRefreshables()
    }

    /** The navigation starts: the header and toggle rows refresh. */
    fun onStart() {
        rebindAll()
    }

    /**
     * Gives the nested listener access to the drawer.
     */
    private fun getHelper(): NavMenuDrawerBase = m_navDrawer

    private fun getActivity(): Activity = m_hostActivity

    /**
     * Callback path from LinksLoadCallback back to bindLink. A null descriptor does nothing.
     */
    private fun showLinkRow(group: ViewGroup, icon: ImageView, title: TextView, descriptor: NavMenuItemDescriptor?) {
        if (descriptor != null) bindLink(group, icon, title, descriptor)
    }

    /**
     * The target of CrateBitmapFragmentRef, which the lazy bitmapFragment uses.
     */
    private fun crateBitmapFragment(): BitmapFragment = findOrCreateBitmapFragment()

    /**
     * Only an error changes the button, by hiding it. A successful delivery leaves it as it is.
     */
    class ButtonLinksCallback(private val button: Button) : LinksCallback {
        override fun onError(errMsg: String?) {
            button.visibility = View.GONE
        }

        override fun deliver(links: Map<String, List<LinkItem>>) {

        }
    }

    /**
     * Bound zero-argument reference to p's crateBitmapFragment.
     */
    class CrateBitmapFragmentRef(private val p: NavMenuAdapter) : Function0<BitmapFragment> {
        /**
         * Called once by the lazy delegate.
         */
        override fun invoke(): BitmapFragment {
            return p.crateBitmapFragment()
        }
    }

    /**
     * A fixed tag, so after recreation findOrCreateBitmapFragment finds the retained fragment
     * instead of adding another one.
     */
    companion object {
        private const val BITMAP_FRAGMENT_TAG: String = "atws.activity.navmenu.NavMenuItemsAdapter.bitmap"
    }
}
