package utils.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.TypedValue
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import atws.app.R
import dialogs.ConfirmDialogParams

/**
 * A confirmation dialog built from [ConfirmDialogParams]. Its answer goes to the fragment result
 * listener registered under the dialog's tag: TWS_DIALOG_FRAGMENT_RESULT_CODE is 1 for the
 * positive button, 2 for the negative one and 0 when cancelled; EXTRA carries the bundle given
 * when the dialog was shown.
 */
class TwsDialogFragment : DialogFragment() {

    private val params: ConfirmDialogParams
        get() = requireArguments().getSerializable(PARAMS) as ConfirmDialogParams

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val p = params
        isCancelable = p.cancelable
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(p.title)
            .setMessage(p.message)
            .setPositiveButton(p.positiveButtonLabel ?: getString(R.string.OK)) { _, _ -> deliver(RESULT_POSITIVE) }
            .setNegativeButton(p.negativeButtonLabel ?: getString(R.string.CANCEL)) { _, _ -> deliver(RESULT_NEGATIVE) }
            .create()
        if (p.positiveButtonColorAttr != 0) {
            dialog.setOnShowListener {
                val value = TypedValue()
                if (requireContext().theme.resolveAttribute(p.positiveButtonColorAttr, value, true)) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(value.data)
                }
            }
        }
        return dialog
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        deliver(RESULT_CANCELED)
    }

    private fun deliver(code: Int) {
        val key = tag ?: return
        parentFragmentManager.setFragmentResult(key, bundleOf(RESULT_CODE to code, EXTRA to arguments?.getBundle(EXTRA)))
    }

    companion object {
        const val RESULT_CODE = "TWS_DIALOG_FRAGMENT_RESULT_CODE"
        const val EXTRA = "EXTRA"
        const val RESULT_CANCELED = 0
        const val RESULT_POSITIVE = 1
        const val RESULT_NEGATIVE = 2
        private const val PARAMS = "TWS_DIALOG_FRAGMENT_PARAMS"

        @JvmStatic
        fun newInstance(params: ConfirmDialogParams, extra: Bundle?): TwsDialogFragment =
            TwsDialogFragment().apply { arguments = bundleOf(PARAMS to params, EXTRA to extra) }

        @JvmStatic
        fun createConfirmDialog(params: ConfirmDialogParams): TwsDialogFragment = newInstance(params, null)

        /** Shows the dialog under the tag; null when the manager has saved its state and can't show it. */
        @JvmStatic
        @JvmOverloads
        fun show(manager: FragmentManager, params: ConfirmDialogParams, tag: String, extra: Bundle? = null): TwsDialogFragment? {
            if (manager.isStateSaved) {
                return null
            }
            return newInstance(params, extra).also { it.show(manager, tag) }
        }

        /** True when the dialog is shown and its answer will come through the result listener. */
        @JvmStatic
        @JvmOverloads
        fun showDialog(manager: FragmentManager, params: ConfirmDialogParams, tag: String, extra: Bundle? = null): Boolean =
            show(manager, params, tag, extra) != null

        @JvmStatic
        fun showDialogWithArgs(manager: FragmentManager, params: ConfirmDialogParams, tag: String, args: Bundle): Boolean =
            showDialog(manager, params, tag, args)
    }
}
