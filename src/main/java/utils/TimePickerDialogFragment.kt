package utils

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

/**
 * Picks a time of day, in the device's 12/24-hour style. The picked time goes to the fragment
 * result listener registered under the dialog's tag, as TIME_PICKER_DIALOG_FRAGMENT_PARAMS.
 */
class TimePickerDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val params = requireArguments().getParcelable<TimePickerParams>(PARAMS)!!
        return TimePickerDialog(requireContext(), { _, hour, minute ->
            parentFragmentManager.setFragmentResult(tag ?: TAG, bundleOf(PARAMS to params.copy(hour = hour, minute = minute)))
        }, params.hour, params.minute, DateFormat.is24HourFormat(requireContext()))
    }

    companion object {
        const val TAG = "TimePickerDialogFragment"
        const val PARAMS = "TIME_PICKER_DIALOG_FRAGMENT_PARAMS"

        @JvmStatic
        fun create(params: TimePickerParams) = TimePickerDialogFragment().apply { arguments = bundleOf(PARAMS to params) }
    }
}
