/*
 * Bottom sheet that lists price trigger methods as radio rows and returns the tapped one to the
 * parent fragment manager as a result keyed by TAG. newInstance packs the cell ref id, the current
 * selection and the available method ids into arguments. onViewCreated reads them, throws if the
 * id or list is missing, and inflates one row per available method. onStart then checks the
 * selected method's radio. A row tap checks its radio, posts the cell ref id and method id, and
 * dismisses the sheet.
 */
package atws.activity.orders.orderconditions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.os.bundleOf
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment

class PriceMethodSelectorBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    companion object {
        const val TAG = "PriceMethodSelectorBottomSheetDialogFragment"

        /**
         * The same key carries the cell ref id in the result bundle, so receivers read it with
         * CELL_REF_ID.
         */
        const val CELL_REF_ID = "ITEM_ID"
        const val SELECTED_PRICE_METHOD_ID = "SELECTED_PRICE_METHOD_ID"
        const val AVAILABLE_PRICE_TRIGGER_METHOD_IDS = "AVAILABLE_PRICE_TRIGGER_METHOD_IDS"

        fun newInstance(
            cellRefId: String,
            selectedPriceMethod: String?,
            availablePriceTriggerMethodIds: List<String>
        ): PriceMethodSelectorBottomSheetDialogFragment {
            return PriceMethodSelectorBottomSheetDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(CELL_REF_ID, cellRefId)
                    putString(SELECTED_PRICE_METHOD_ID, selectedPriceMethod)
                    // Copied into an ArrayList because putStringArrayList accepts only ArrayList.
                    putStringArrayList(AVAILABLE_PRICE_TRIGGER_METHOD_IDS, ArrayList(availablePriceTriggerMethodIds))
                }
            }
        }
    }

    private lateinit var containerView: ViewGroup
    /**
     * Filled by addItem in row order and read by setSelection to toggle radios.
     */
    private val priceTriggerMethodToRadioButtonMap = LinkedHashMap<PriceTriggerMethod, RadioButton>()

    private lateinit var cellRefId: String
    private lateinit var availablePriceTriggerMethods: List<PriceTriggerMethod>

    private fun addItem(method: PriceTriggerMethod) {
        // Inflated without attaching so the container's layout params apply; the row is added
        // explicitly at the end of addItem.
        val itemView = layoutInflater.inflate(R.layout.selectable_row, containerView, false)
        itemView.findViewById<TextView>(R.id.tvLabel)
            .apply { text = method.displayName }
        priceTriggerMethodToRadioButtonMap[method] = itemView.findViewById<RadioButton>(R.id.radioButton)
        // The whole row is the click target, so tapping the label also selects, posts the result
        // and closes the sheet.
        itemView.findViewById<ViewGroup>(R.id.rowContainer)
            .setOnClickListener {
                // Update the radio button selection
                setSelection(method)
                // Send selected price method back to requester
                parentFragmentManager.setFragmentResult(
                    TAG, bundleOf(
                        CELL_REF_ID to cellRefId,
                        SELECTED_PRICE_METHOD_ID to method.id,
                    )
                )
                // Close down the dialog
                dismiss()
            }
        containerView.addView(itemView)
    }

    private fun setSelection(method: PriceTriggerMethod) {
        for (availableMethod in availablePriceTriggerMethods) {
            // Methods without a row are skipped; if the selected method is not available, for
            // example LAST with rows for BID_ASK and MIDPOINT only, no radio ends up checked.
            val radioButton = priceTriggerMethodToRadioButtonMap[availableMethod] ?: continue
            radioButton.isChecked = method.id == availableMethod.id
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.bottom_sheet_empty_container, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Runs after onViewCreated, so the rows exist; a missing or unknown id falls back to LAST
        // through fromId, and each restart resets the check to the argument value.
        val priceTriggerMethod = PriceTriggerMethod.fromId(arguments?.getString(SELECTED_PRICE_METHOD_ID))
        setSelection(priceTriggerMethod)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        containerView = view.findViewById(R.id.container)

        // If arguments are null, availablePriceTriggerMethods is never set and reading it in the
        // loop below throws.
        arguments?.let {
            val itemId = it.getString(CELL_REF_ID)
                ?: throw RuntimeException("Id of cell ref must be provided!")
            cellRefId = itemId
            val availablePriceTriggerMethodIds = it.getStringArrayList(AVAILABLE_PRICE_TRIGGER_METHOD_IDS)
                ?: throw RuntimeException("List of available price trigger methods must be provided.")
            // Rows follow enum declaration order, not the order of the passed ids, and unknown ids
            // are dropped.
            availablePriceTriggerMethods = PriceTriggerMethod.filterByIds(availablePriceTriggerMethodIds)
        }

        for (priceTriggerMethod in availablePriceTriggerMethods) {
            addItem(priceTriggerMethod)
        }
    }
}
