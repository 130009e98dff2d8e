package utils

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

/**
 * Picks a date. The picked date goes to the fragment result listener registered under the
 * dialog's tag, as DATE_PICKER_DIALOG_FRAGMENT_PARAMS (the params with the picked date).
 */
class DatePickerDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val params = requireArguments().getParcelable<DatePickerParams>(PARAMS)!!
        val dialog = DatePickerDialog(requireContext(), { _, year, month, day ->
            parentFragmentManager.setFragmentResult(tag ?: TAG, bundleOf(PARAMS to params.copy(year = year, month = month + 1, day = day)))
        }, params.year, params.month - 1, params.day)
        if (params.minMillis > 0) {
            dialog.datePicker.minDate = params.minMillis
        }
        return dialog
    }

    companion object {
        const val TAG = "DatePickerDialogFragment"
        const val PARAMS = "DATE_PICKER_DIALOG_FRAGMENT_PARAMS"

        @JvmStatic
        fun create(params: DatePickerParams) = DatePickerDialogFragment().apply { arguments = bundleOf(PARAMS to params) }
    }
}
