/*
 * Builds a bottom sheet with one text row per PreCreatedDateRange and bolds the range passed in as
 * the current choice. Tapping a fixed range computes its dates, hands them to the callback and
 * dismisses the sheet. Tapping CUSTOM instead opens a Material date range picker, seeded with the
 * previous dates if there are any, and its confirmed range is reported as CUSTOM. The selection,
 * dates and callback are plain fields that only the companion's show sets, before the sheet is
 * shown.
 */
package atws.activity.trades.dateselect

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.util.Pair
import androidx.fragment.app.FragmentManager
import app.resources2.ResourceStrings
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import com.google.android.material.datepicker.MaterialDatePicker
import java.util.Calendar
import java.util.Date

/**
 * Lets the user pick the period of the trades list: one of the ranges counted back from today, or
 * a custom range from a date range picker. The choice goes to the callback with its dates.
 */
class DateSelectBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    /**
     * A range of days ending today; CUSTOM has no dates of its own.
     */
    enum class PreCreatedDateRange(private val titleRes: Int, private val daysBack: Int?) {
        TODAY(R.string.TODAY, 0),
        /**
         * daysBack counts the days before today, so LAST_7_DAYS goes back 6 days and covers today
         * plus six earlier days, seven in all.
         */
        LAST_7_DAYS(R.string.LAST_7_DAYS, 6),
        LAST_30_DAYS(R.string.LAST_30_DAYS, 29),
        LAST_90_DAYS(R.string.LAST_90_DAYS, 89),
        CUSTOM(R.string.CUSTOM, null);

        val title: String
            get() = ResourceStrings.getString(titleRes)

        /**
         * From the start of the first day to now; null for CUSTOM.
         */
        fun getDates(): Pair<Date, Date>? {
            val days = daysBack ?: return null
            val start = Calendar.getInstance().apply {
                // For example, with daysBack 6 on the 10th of a month, the start becomes the 4th
                // at 00:00:00.000 and the end is the current moment.
                add(Calendar.DAY_OF_YEAR, -days)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            return Pair(start.time, Date())
        }
    }

    private var m_selected: PreCreatedDateRange? = null
    private var m_dates: Pair<Date, Date>? = null
    private var m_callback: ((PreCreatedDateRange, Pair<Date, Date>) -> Unit)? = null

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val padding = BaseUIUtil.dpToPx(16)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, padding, 0, padding)
        }
        for (range in PreCreatedDateRange.values()) {
            root.addView(TextView(context).apply {
                text = range.title
                setPadding(padding, padding / 2, padding, padding / 2)
                // Compared by identity with the enum constant, so a null m_selected bolds no row.
                if (range == m_selected) {
                    setTypeface(typeface, Typeface.BOLD)
                }
                setOnClickListener { onRangeClicked(range) }
            })
        }
        return root
    }

    private fun onRangeClicked(range: PreCreatedDateRange) {
        val dates = range.getDates()
        if (dates != null) {
            deliver(range, dates)
            dismiss()
        } else {
            showCustomRangePicker()
        }
    }

    private fun showCustomRangePicker() {
        val builder = MaterialDatePicker.Builder.dateRangePicker()
        // The picker's selection is in epoch milliseconds, so the previous range is converted with
        // Date.time before seeding it.
        m_dates?.let { builder.setSelection(Pair(it.first.time, it.second.time)) }
        val picker = builder.build()
        picker.addOnPositiveButtonClickListener { selection ->
            val first = selection.first
            val second = selection.second
            // Either end of the picker's selection may be null; only a complete range is
            // delivered, but the sheet is dismissed either way.
            if (first != null && second != null) {
                deliver(PreCreatedDateRange.CUSTOM, Pair(Date(first), Date(second)))
            }
            dismiss()
        }
        // The picker is shown on the parent's fragment manager, so it is not a child of this
        // sheet, which it dismisses.
        picker.show(parentFragmentManager, CUSTOM_TAG)
    }

    private fun deliver(range: PreCreatedDateRange, dates: Pair<Date, Date>) {
        // m_callback is set only by show; when it is null, the choice reaches no one.
        m_callback?.invoke(range, dates)
    }

    companion object {
        private const val TAG = "DateSelectBottomSheetDialogFragment"
        private const val CUSTOM_TAG = "DateSelectCustomRange"

        @JvmStatic
        fun show(
            fragmentManager: FragmentManager,
            selected: PreCreatedDateRange?,
            dates: Pair<Date, Date>?,
            callback: (PreCreatedDateRange, Pair<Date, Date>) -> Unit
        ) {
            val dialog = DateSelectBottomSheetDialogFragment()
            // These fields must be set before show, because onCreateViewGuarded reads m_selected
            // when it builds the rows.
            dialog.m_selected = selected
            dialog.m_dates = dates
            dialog.m_callback = callback
            dialog.show(fragmentManager, TAG)
        }
    }
}
