package atws.activity.deposit

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.FragmentActivity

import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.ThemeUtil

import app.resources2.ResourceStrings

import links.LinkType
import navigation2.AssoAuthenticator

import utils.SpannableTextUtils

/**
 * The deposit sheet of the portfolio's config menu: one row that opens the account's deposit link (as the withdraw button
 * opens the withdraw link), then closes the sheet.
 */
class DepositBottomSheetFragment : TwsBottomSheetDialogFragment() {

    override fun getTheme(): Int = if (ThemeUtil.isDarkTheme(requireContext())) {
        R.style.TwsConvertDepositDialogDark
    } else {
        R.style.TwsConvertDepositDialog
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val rows = LinearLayout(context)
        rows.orientation = LinearLayout.VERTICAL
        rows.addView(
            SpannableTextUtils.createActionRow(
                context,
                R.drawable.ic_deposit,
                ResourceStrings.getString(R.string.DEPOSIT_FUNDS),
                ResourceStrings.getString(R.string.DEPOSIT_FUNDS_DESCRIPTION),
                true
            ) {
                AssoAuthenticator.requestUrlViaLinksAndProcess(requireActivity(), LinkType.ACCOUNT_DEPOSIT.linkType(), true)
                dismissAllowingStateLoss()
            }
        )
        return rows
    }

    companion object {
        const val TAG = "DepositBottomSheetFragment"

        /** Shows the sheet over the activity (a FragmentActivity), unless it is already shown. */
        @JvmStatic
        fun show(activity: Activity) {
            val fragmentManager = (activity as? FragmentActivity)?.supportFragmentManager ?: return
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                DepositBottomSheetFragment().show(fragmentManager, TAG)
            }
        }
    }
}
