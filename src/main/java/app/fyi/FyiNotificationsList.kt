/*
 * Pager adapter whose inherited tabs list is seeded at construction with a single tab for the FYI
 * notification mode.
 */
package app.fyi

import androidx.fragment.app.Fragment

import atws.shared.fyi.FyiFragmentHost
import atws.shared.fyi.FyiPagerAdapter
import atws.shared.fyi.FyiPagerAdapter.FyiPagerTab
import atws.shared.fyi.NotificationMode

class FyiNotificationsList(provider: FyiFragmentHost, fragment: Fragment) : FyiPagerAdapter(provider, fragment) {
    init {
        tabs.add(FyiPagerTab(NotificationMode.FYI))
    }
}
