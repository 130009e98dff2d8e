package atws.impact.navigation

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import atws.app.R

/**
 * Shown from the navigation menu's deposit button when the user has no right to deposit here: the
 * funds come in through the partner bank instead. The OK button only closes the dialog.
 */
class HSBCDepositDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireActivity())
            .setTitle(R.string.HSBC_DEPOSIT_TITLE)
            .setMessage(R.string.HSBC_DEPOSIT_MESSAGE)
            .setPositiveButton(R.string.OK) { _, _ -> dismiss() }
            .create()

    companion object {
        private const val TAG = "HSBCDepositDialogFragment"

        /** Shows the dialog unless one is already shown. */
        fun show(fragmentManager: FragmentManager) {
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                HSBCDepositDialogFragment().show(fragmentManager, TAG)
            }
        }
    }
}
