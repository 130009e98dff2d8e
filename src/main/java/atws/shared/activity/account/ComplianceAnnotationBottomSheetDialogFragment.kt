/*
 * Shows the compliance annotation of an order as a bottom sheet: a vertical layout holds a table
 * list above a timeline list, both filled once from the view model's current response, followed by
 * a Learn More button and an OK button. Both buttons report to ComplianceAnnotationViewModel, and
 * OK also closes the sheet. The companion's factory puts the response and the two strings into the
 * fragment's arguments.
 */
package atws.shared.activity.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.compliance.ComplianceAnnotationTableAdapter
import app.compliance.ComplianceAnnotationTimelineAdapter
import app.compliance.ComplianceAnnotationViewModel
import atws.app.R
import atws.shared.structuredproperty.StructuredPropertyResponse
import atws.shared.ui.TwsBottomSheetDialogFragment

/**
 * The compliance annotation of an order: the response's table and timeline rows, with Learn More
 * and Accept (ComplianceAnnotationViewModel reports both; Accept closes the sheet).
 */
class ComplianceAnnotationBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val viewModel = ViewModelProvider(this)[ComplianceAnnotationViewModel::class.java]
        // The state is read once here, so a later change to uiState does not refresh the lists.
        val state = viewModel.uiState.value
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val tableAdapter = ComplianceAnnotationTableAdapter()
        val timelineAdapter = ComplianceAnnotationTimelineAdapter()
        // The order in listOf sets the order on screen: the table comes first, then the timeline,
        // each in its own RecyclerView.
        for (adapter in listOf<RecyclerView.Adapter<*>>(tableAdapter, timelineAdapter)) {
            root.addView(RecyclerView(context).apply {
                layoutManager = LinearLayoutManager(context)
                // The bare name means the loop variable, so the explicit this is needed to set the
                // RecyclerView's own adapter.
                this.adapter = adapter
            })
        }
        tableAdapter.submitList(state.response.tableRows)
        timelineAdapter.submitList(state.response.timelineRows)
        root.addView(Button(context).apply {
            setText(R.string.LEARN_MORE_TITLE_CASE)
            setOnClickListener { viewModel.onLearnMore() }
        })
        root.addView(Button(context).apply {
            setText(R.string.OK)
            // onAccept runs before dismiss, so the view model hears the accept before the sheet
            // closes.
            setOnClickListener {
                viewModel.onAccept()
                dismiss()
            }
        })
        return root
    }

    companion object {
        /**
         * A null screen or structured property is stored in the bundle as null under its key.
         */
        fun newInstance(response: StructuredPropertyResponse, screen: String?, structuredProperty: String?) =
            ComplianceAnnotationBottomSheetDialogFragment().apply {
                arguments = bundleOf(
                    "STRUCTURED_PROPERTY_RESPONSE_KEY" to response,
                    "SCREEN_KEY" to screen,
                    "STRUCTURED_PROPERTY_KEY" to structuredProperty
                )
            }
    }
}
