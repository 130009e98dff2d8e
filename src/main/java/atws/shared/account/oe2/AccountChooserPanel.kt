/*
 * Builds an account spinner whose chooser sheet always shows the header and the show-all option,
 * with badges optional. Whether selection is switched on, and whether the spinner is enabled, both
 * depend on WebAppOption.lacksLongDisclosure for the given accounts.
 */
package atws.shared.account.oe2

import android.view.View
import androidx.fragment.app.FragmentActivity
import atws.shared.web.WebAppOption

class AccountChooserPanel(
    activity: FragmentActivity,
    container: View,
    val accounts: List<*>?,
    needShowBadges: Boolean,
) : AccountSpinner(
    activity,
    container,
    Oe2AccountBottomSheetDialogFragment.ChooserArgs()
        .setShowBadges(needShowBadges)
        .setShowHeader(true)
        .setShowAll(true),
    null
) {
    init {
        if (WebAppOption.lacksLongDisclosure(accounts)) {
            enableSelection()
        }

        initView()
    }

    override fun onPrepare() = Unit

    /**
     * The same accounts check made at construction is repeated on each call, and the base spinner
     * must also report itself enabled.
     */
    override fun isEnabled() = WebAppOption.lacksLongDisclosure(accounts) && super.isEnabled()
}
