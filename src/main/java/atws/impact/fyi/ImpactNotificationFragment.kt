/*
 * Impact notification center that inflates its own layout, turns off swipe paging, adds a
 * configuration tool icon that opens the FYI settings screen, and supplies the notifications pager
 * adapter. The FYI page is an ImpactFyiFragment created by fyiFragment, which shares this
 * fragment's arguments.
 */
package atws.impact.fyi

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import atws.activity.base.ActivityHost
import atws.activity.base.ToolbarHost
import atws.activity.fyi.BaseNotificationFragment
import atws.app.R
import atws.shared.fyi.FyiPagerAdapter
import app.fyi.FyiNotificationsList
import app.navigation.NavigationHub

class ImpactNotificationFragment : BaseNotificationFragment() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(
            R.layout.impact_notification_center_fragment,
            container,
            false
        )

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        val viewPager = view.findViewById<ViewPager2>(R.id.viewpager)
        // With user input off, the ViewPager2 pages can only change programmatically, not by
        // swiping.
        viewPager.isUserInputEnabled = false
    }

    override fun addConfigurationIcon(accessor: ToolbarHost): List<View> {
        return accessor.addToolbarToolView(R.drawable.ic_impact_fyi_config, R.id.configure, "config")
    }

    override fun onConfigureClicked() {
        val intent = Intent(requireContext(), ImpactFyiSettingsActivity::class.java)
        // In read-only mode the settings screen is opened through the RO/RW switch logic.
        if (NavigationHub.getLoginIntents().isReadOnly()) {
            roRwSwitchLogic().startActivity(intent)
        } else {
            requireContext().startActivity(intent)
        }
    }

    override fun createPagerAdapter(): FyiPagerAdapter {
        return FyiNotificationsList(this, this)
    }

    override fun fyiFragment(): ActivityHost {
        return ImpactFyiFragment().apply {
            // The labeled this takes the notification fragment's arguments. Inside apply, a bare
            // this is the new ImpactFyiFragment, so m_fyiProvider is set to that fragment itself.
            arguments = this@ImpactNotificationFragment.arguments
            m_fyiProvider = this
        }
    }
}
