/*
 * Impact-specific referral content that hides the disclaimer and wires four share actions (SMS,
 * email, URL and generic share), each from an image button id and a text button id. newInstance
 * packs the lamp count, layouts, image and texts into the base class's argument bundle.
 */
package atws.impact.friendreferral

import android.view.View
import android.widget.TextView
import atws.activity.rating.FriendReferralFragment
import atws.app.R
import app.resources2.ResourceStrings

class ImpactFriendReferralFragment : FriendReferralFragment() {

    override fun setupDisclaimerTextView(disclaimerTV: TextView) {
        disclaimerTV.visibility = View.GONE
    }

    /**
     * Each button pair gets its own fixed code value (1, 2, 4 or 8), along with the same lamp
     * count and refapp flag.
     */
    override fun initShareButtons(contentView: View, numOfELamps: Int, isRefapp: Boolean) {
        initShareAction(contentView, R.id.smsImageButton, R.id.smsButton, 1, numOfELamps, isRefapp)
        initShareAction(contentView, R.id.emailImageButton, R.id.emailButton, 2, numOfELamps, isRefapp)
        initShareAction(contentView, R.id.urlImageButton, R.id.urlButton, 4, numOfELamps, isRefapp)
        initShareAction(contentView, R.id.shareImageButton, R.id.shareButton, 8, numOfELamps, isRefapp)
    }

    companion object {
        fun newInstance(numOfELamps: Int) = ImpactFriendReferralFragment().apply {
            arguments = FriendReferralFragment.createBundle(
                numOfELamps,
                R.layout.friend_referral_description,
                R.layout.friend_referral_actions,
                R.drawable.impact_friend_referral,
                R.string.IMPACT_FRIEND_REFERRAL_CONTENT_TITLE,
                ResourceStrings.getString(R.string.IMPACT_FRIEND_REFERRAL_CONTENT_DETAILS),
                true)
        }

        @JvmStatic
        fun createFragment(numOfELamps: Int) = newInstance(numOfELamps)
    }
}
