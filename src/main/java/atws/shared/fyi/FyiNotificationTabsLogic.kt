/*
 * Builds the tabs of the FYI notification pager. The FYI and bulletin tabs are always added, and a
 * push tab follows when the subscription manager reports push enabled. Each tab takes its title
 * and fragment from its mode.
 */
package atws.shared.fyi

import androidx.fragment.app.Fragment
import control.ConnectionController
import strings.AppStrings

class FyiNotificationTabsLogic(provider: FyiFragmentProvider, fragment: Fragment) : FyiPagerAdapter(provider, fragment) {

    init {
        tabs.add(FyiNotificationTab(NotificationMode.FYI))
        tabs.add(FyiNotificationTab(NotificationMode.BULLETIN))
        // The push tab is decided once, while the pager is being built.
        if (ConnectionController.getInstance().subscriptionManager.isPushEnabled()) {
            tabs.add(FyiNotificationTab(NotificationMode.TWS_PUSH))
        }
    }

    inner class FyiNotificationTab(mode: NotificationMode) : FyiPagerAdapter.FyiPagerTab(mode) {
        override fun buildTitle() = when (mode) {
            // The shared titles on FyiPagerAdapter must be set before titles are built, or the !!
            // throws.
            NotificationMode.FYI -> FyiPagerAdapter.fyiTabTitle!!
            NotificationMode.BULLETIN -> FyiPagerAdapter.bulletinTabTitle!!
            // The title comes from resolving a placeholder string, and the !! throws if resolve
            // returns null.
            NotificationMode.TWS_PUSH -> AppStrings.resolve("\${companyName}")!!
            else -> ""
        }

        /**
         * The host must implement FyiFragmentProvider, or the cast throws.
         */
        override fun buildFragment() = (host as FyiFragmentProvider).let { f ->
            when (mode) {
                // The FYI tab and any unlisted mode keep the base pager fragment, while the
                // bulletin and push tabs take theirs from the provider.
                NotificationMode.FYI -> super.buildFragment()
                NotificationMode.BULLETIN -> f.bulletinFragment().getFragment()
                NotificationMode.TWS_PUSH -> f.twsPushFragment().getFragment()
                else -> super.buildFragment()
            }
        }
    }
}
