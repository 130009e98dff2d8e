/*
 * Notification center whose pager adapter, FyiNotificationTabsLogic, gets this fragment as
 * FyiFragmentProvider and so uses the fyi, bulletin and push page factories below.
 * onViewCreatedGuarded stores the TabLayout before the base setup runs, so setupTabLayoutMediator
 * and updateTabs can use it. Every fyi and bulletin update callback ends in updateTabs, which
 * rewrites the tab titles and the bulletin badge. The bulletin page is told whether it is on
 * screen when it is created and again on each page change.
 */
package atws.activity.fyi

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import atws.activity.base.ActivityHost
import atws.activity.base.BaseActivity
import atws.activity.base.ToolbarHost
import atws.activity.bulletin.BulletinDetailsFragment
import atws.activity.config.SettingsActivity
import atws.activity.ibpush.TwsPushFragment
import atws.app.R
import atws.shared.activity.config.SettingScreen
import atws.shared.app.BaseTwsPlatform
import atws.shared.bulletin.BulletinsMessageHandler
import atws.shared.fyi.FyiFragmentProvider
import atws.shared.fyi.FyiNotificationTabsLogic
import atws.shared.fyi.FyiPagerAdapter
import atws.shared.fyi.NotificationMode
import atws.shared.ui.CounterBadgeTextView
import atws.shared.util.BaseUIUtil
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import app.navigation.NavigationHub
import bulletins.BulletinViewer

class NotificationFragment : BaseNotificationFragment(), FyiFragmentProvider {

    /**
     * Bulletin page, set when bulletinFragment creates it or when initFragments receives one; it
     * gets its on-screen flag on page changes.
     */
    private var m_bulletinViewer: BulletinViewer? = null
    /**
     * Push page, taken from initFragments or created lazily by twsPushFragment, then reused.
     */
    private var m_twsPushFragment: TwsPushFragment? = null
    /**
     * Tab strip, found in onViewCreatedGuarded; while it is null, mediator setup, title refresh
     * and badge updates do nothing.
     */
    private var m_tabs: TabLayout? = null

    override fun addConfigurationIcon(accessor: ToolbarHost): List<View> =
            accessor.addToolbarToolView(R.drawable.ic_settings, R.id.configure, "config")

    @SuppressLint("MissingSuperCall")
    override fun allowFeedback() = false

    override fun allowGlobalSearch() = false

    /**
     * Creates the bulletin page with this fragment's arguments and keeps it so onPageSelectedInt
     * can update its on-screen flag.
     */
    override fun bulletinFragment(): ActivityHost = BulletinDetailsFragment().apply {
        arguments = this@NotificationFragment.arguments
        // On screen only when the selected tab is the adapter's bulletin index; for example,
        // selected 1 with bulletin at 1 gives true.
        onScreen(m_tabs?.getSelectedTabPosition() == this@NotificationFragment.adapter?.indexOfMode(NotificationMode.BULLETIN))
        m_bulletinViewer = this
    }

    /**
     * This fragment is passed in both argument positions; it supplies the FyiFragmentProvider
     * methods below.
     */
    override fun createPagerAdapter(): FyiPagerAdapter = FyiNotificationTabsLogic(this, this)

    override fun fyiFragment(): ActivityHost = FyiFragment().apply {
        arguments = this@NotificationFragment.arguments
        // Records the new fyi page as m_fyiProvider.
        m_fyiProvider = this
    }

    /**
     * Base handling runs first, then the tab titles and badge are refreshed so they follow the new
     * data.
     */
    override fun fyiUpdateArrived(bundle: Bundle?) {
        super.fyiUpdateArrived(bundle)
        updateTabs()
    }

    /**
     * Bulletin and push pages handed in here are kept, and twsPushFragment reuses that push page;
     * any other fragment goes to the base class.
     */
    override fun initFragments(fragment: Fragment?) {
        when {
            fragment is BulletinViewer -> {
                m_bulletinViewer = fragment
            }
            fragment is TwsPushFragment -> {
                m_twsPushFragment = fragment
            }
            else -> {
                super.initFragments(fragment)
            }
        }
    }

    override fun loggerName() = "NotificationFragment"

    /**
     * Refreshes the tab titles and bulletin badge, then returns true.
     */
    override fun onBulletinsUpdated(handler: BulletinsMessageHandler?): Boolean {
        updateTabs()
        return true
    }

    override fun onConfigureClicked() {
        val activity = requireActivity()
        SettingsActivity.openSettingsScreenIfAuthorized(activity, SettingScreen.NOTIFICATION)
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.notification_center, container, false)
    }

    /**
     * Same refresh as for bulletin updates, also returning true.
     */
    override fun onFyisUpdated(): Boolean {
        updateTabs()
        return true
    }

    /**
     * After the base page handling, the bulletin page learns whether the new position is its own
     * tab.
     */
    override fun onPageSelectedInt(position: Int) {
        super.onPageSelectedInt(position)
        m_bulletinViewer?.onScreen(position == adapter?.indexOfMode(NotificationMode.BULLETIN) )
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        // Stored before calling the base setup, so tab-related overrides reached from that setup
        // see the tab strip.
        m_tabs = view.findViewById(R.id.tabs)
        super.onViewCreatedGuarded(view, savedInstanceState)
    }

    override fun setupTabLayoutMediator(pager: ViewPager2) {
        m_tabs?.also {
            // Binds the tab strip to the pager. The callback runs once per tab and gives it the
            // custom tab layout, the adapter's page title and a red badge color for its counter.
            TabLayoutMediator(it, pager, ) { tab, position ->
                tab.setCustomView(R.layout.tws_tab_item)
                tab.text = adapter?.getPageTitle(position)

                val holder = tab.customView
                val counter: CounterBadgeTextView? = holder?.findViewById(R.id.counter)
                counter?.setBadgeColorResId(BaseUIUtil.resolveColor(counter.context, R.attr.bg_red))
            }.attach()
        }
    }

    override fun twsPushFragment(): ActivityHost? {
        // Created once with this fragment's arguments, and the same instance is returned on later
        // calls.
        if (m_twsPushFragment == null) {
            m_twsPushFragment = TwsPushFragment().apply { setArguments(this@NotificationFragment.arguments) }
        }
        return m_twsPushFragment
    }

    /**
     * Updates the toolbar navigation view, then, inside the block given to BaseTwsPlatform.h,
     * resets every tab title from the adapter and refreshes the bulletin badge.
     */
    fun updateTabs() {
        BaseActivity.updateToolbarNavigationView(activity)
        m_tabs?.also {
            BaseTwsPlatform.h {
                for (i in 0 until it.tabCount) {
                    it.getTabAt(i)?.text = adapter?.getPageTitle(i)
                }
                updateBulletinsBadge()
            }
        }
    }

    /**
     * Sets the bulletin tab's counter to the popup bulletin count, or to empty text when no
     * handler or count is available.
     */
    private fun updateBulletinsBadge() {
        m_tabs?.also { tabs ->
            val bulletinsTabPosition = adapter?.indexOfMode(NotificationMode.BULLETIN)
            // A missing adapter (null) or a missing bulletin tab (-1) means there is no badge to
            // set; this return leaves the whole method.
            if (bulletinsTabPosition == null || bulletinsTabPosition == -1) return
            tabs.getTabAt(bulletinsTabPosition)?.apply {
                customView?.apply {
                    findViewById<CounterBadgeTextView>(R.id.counter)?.apply {
                        val bulletinsHandler = NavigationHub.instance().appHost()?.demoHandler?.bulletinsHandler
                        text = bulletinsHandler?.countPopupBulletins()?.toString().orEmpty()
                    }
                }
            }
        }
    }

}
