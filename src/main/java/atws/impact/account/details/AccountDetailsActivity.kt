/*
 * Hosts a single AccountDetailsFragment on a themed, wide-screen screen with a back-only title bar
 * and no navigation menu. The fragment receives the launching intent's extras, and getSubscription
 * takes the subscription from that fragment, so it needs the fragment to exist.
 */
package atws.impact.account.details

import android.os.Bundle
import atws.activity.base.BaseSingleFragmentActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription

class AccountDetailsActivity : BaseSingleFragmentActivity<AccountDetailsFragment>() {
  override fun getSubscription(): BaseSubscription = fragment()!!.getOrCreateSubscription()
  override fun enableImpactTradeLaunchpad(): Boolean = false

  override fun supportsTheming(): Boolean = true
  override fun supportsWideScreen(): Boolean = true
  override fun allowShowNavMenu(): Boolean = false
  override fun customTitleLayoutId(): Int = R.layout.window_title_nofyi_privacy_back

  override fun createFragment(): AccountDetailsFragment {
    val fragment = AccountDetailsFragment()
    fragment.arguments = intent.extras
    return fragment
  }

  override fun onCreateGuarded(savedInstanceState: Bundle?) {
    super.onCreateGuarded(savedInstanceState)
    // Tapping the toolbar's navigation view closes the screen.
    twsToolbar?.navigationView?.setOnClickListener { finish() }
  }

}
