/*
 * Builds a bottom sheet that lists each TradeSortMethod as a row, with the radio button marking
 * the parent fragment's current sort. Tapping a row passes that method to the shared
 * TradesSortViewModel, which saves it and hands it to observers, and then closes the sheet. The
 * view model is looked up on the parent fragment, so the sheet must be shown as a child of that
 * fragment or requireParentFragment throws.
 */
package trades

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import atws.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** The sort choice of the trades list: one row per TradeSortMethod; a pick goes to the parent fragment's TradesSortViewModel. */
class TradesSortBottomSheetDialogFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val model = ViewModelProvider(requireParentFragment()).get(TradesSortViewModel::class.java)
        val current = model.selectedSortMethod
        val list = LinearLayout(inflater.context)
        list.orientation = LinearLayout.VERTICAL
        TradeSortMethod.values().forEach { method ->
            val item = inflater.inflate(R.layout.portfolio_orders_sort_item, list, false)
            item.findViewById<View>(R.id.item_switch)?.visibility = View.GONE
            item.findViewById<TextView>(R.id.item_title)?.text = method.sortName
            item.findViewById<RadioButton>(R.id.item_radio_button)?.apply {
                text = null
                isChecked = method == current
                // The radio button only shows the state; with clicks off, a tap goes to the row's
                // listener instead.
                isClickable = false
            }
            item.setOnClickListener {
                model.selectSortMethod(method)
                dismiss()
            }
            list.addView(item)
        }
        return list
    }

    companion object {
        @JvmStatic
        fun newInstance(): TradesSortBottomSheetDialogFragment = TradesSortBottomSheetDialogFragment()
    }
}
