package atws.activity.exercise

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.lifecycle.ViewModelProvider
import app.resources2.ResourceStrings
import atws.app.R
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.TwsBottomSheetDialogFragment
import control.ConnectionController

/**
 * The filter picker of the option exercise list: one row per filter (strategies only where they are
 * allowed). A pick is set on the list's filter model, which the list observes, and closes the sheet.
 */
class OptionExerciseFilterBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The list fragment shows this sheet with its child fragment manager, so it is the parent
        // and owns the filter model.
        val viewModel = ViewModelProvider(requireParentFragment()).get(OptionFilterViewModel::class.java)
        val current = viewModel.getCurrentState()?.filter
        val rows = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        OptionFilter.values()
            .filter { it != OptionFilter.STRATEGY || ConnectionController.getInstance().subscriptionManager.strategiesAllowed() }
            .forEach { filter ->
                rows.addView(RadioButton(requireContext()).apply {
                    text = label(filter)
                    isChecked = filter == current
                    setOnClickListener {
                        viewModel.setFilter(filter)
                        dismiss()
                    }
                })
            }
        return rows
    }

    private fun label(filter: OptionFilter): String = when (filter) {
        OptionFilter.STRATEGY -> ResourceStrings.getString(R.string.GROUPED_BY_STRATEGY)
        OptionFilter.LONG_AND_SHORT -> ResourceStrings.getString(R.string.LONG_AND_SHORT_POSITIONS)
        OptionFilter.UPCOMING_EXP_AND_DIV -> ResourceStrings.getString(R.string.UPCOMING_EXP_AND_DIV)
        OptionFilter.EXP_IN_DAYS -> ResourceStrings.formatString(R.string.EXPIRING_IN_X_DAYS,
            UserPersistentStorage.getInstance()?.optionExerciseExpiringInDays() ?: 10)
    }

    companion object {
        fun newInstance() = OptionExerciseFilterBottomSheetDialogFragment()
    }
}
