/*
 * Friend referral screen variant for the impact app that creates the impact referral fragment,
 * hides the nav menu, uses a back-only title bar and supports wide screens. Callers build the
 * launch intent through the companion, which stores the impact share subject and content string
 * resources as extras for the base activity.
 */
package atws.impact.friendreferral

import android.content.Context
import android.content.Intent
import android.os.Bundle
import atws.activity.rating.FriendReferralActivity
import atws.app.R
import logging.ILogger
import utils.Logger

class ImpactFriendReferralActivity : FriendReferralActivity<ImpactFriendReferralFragment>() {

    override fun logger(): ILogger = Logger("ImpactFriendReferralActivity")

    override fun createFriendReferralFragment(numOfELamps: Int) = ImpactFriendReferralFragment.createFragment(numOfELamps)

    override fun allowShowNavMenu(): Boolean = false

    override fun customTitleLayoutId() = R.layout.window_title_notitle_nofyi_back

    override fun supportsWideScreen(): Boolean = true

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // The toolbar's navigation view triggers the same back handling as the system back button.
        twsToolbar?.navigationView?.setOnClickListener { onBackPressed() }
    }

    companion object {
        fun newIntent(packageContext: Context): Intent = Intent(packageContext, ImpactFriendReferralActivity::class.java).apply {
            FriendReferralActivity.putIntentExtras(
                this,
                false,
                R.string.IMPACT_FRIEND_REFERRAL_SHARE_MESSAGE_SUBJECT,
                R.string.IMPACT_FRIEND_REFERRAL_SHARE_MESSAGE_CONTENT,
                R.string.IMPACT_FRIEND_REFERRAL_SHARE_MESSAGE_CONTENT,
                false)
        }

        @JvmStatic
        fun createStartIntent(context: Context) = newIntent(context)
    }
}
