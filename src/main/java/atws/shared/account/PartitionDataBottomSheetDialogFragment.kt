/*
 * Shows a bottom sheet listing the partitions passed in the arguments under PARTITION_DATA_LIST.
 * The initial selection comes from saved state if present, else from the arguments under
 * SELECTED_PARTITION, and the current selection is written back in onSaveInstanceState. The
 * item-click listener may be set before or after the view exists: it is stored in a field and
 * handed to the adapter whenever one exists. The close button dismisses the sheet, while dragging
 * it to hidden removes the fragment through a transaction.
 */
package atws.shared.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.shared.ui.SelectionAdapter
import atws.shared.ui.TwsBottomSheetDialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import resources.LayoutIds
import resources.ViewIds
import java.io.Serializable

class PartitionDataBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {
    /**
     * Created in onViewCreated, so it is null before then, and getSelectedItem calls made earlier
     * yield null.
     */
    var m_partitionAdapter: PartitionDataAdapter? = null
    /**
     * Kept so that a listener set before onViewCreated reaches the adapter once it is created.
     */
    var m_partitionSelectListener: SelectionAdapter.ItemClickListener<PartitionDataHolder>? = null

    /**
     * Display the [BottomSheetDialogFragment] with a given [FragmentManager] and tag.
     *
     * @param fm A FragmentManager.
     */
    private fun show(fm: FragmentManager) {
        // call the actual show method and add this BottomSheetDialogFragment to the
        // manager
        super.show(fm, "PartitionBottomSheetDialogFragment")
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // inflate the layout
        return inflater.inflate(LayoutIds.partition_bottom_sheet, container)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This is null when there is no adapter yet or nothing is selected, and the null is stored
        // as well.
        val partition = m_partitionAdapter?.getSelectedItem() as PartitionDataHolder?
        outState.putSerializable(SELECTED_PARTITION, partition)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // The cast requires the dialog to be a BottomSheetDialog. m_dismissListener is initialised
        // at construction, so it is already non-null here even though it is declared below.
        val behavior = (dialog as BottomSheetDialog).behavior
        behavior.addBottomSheetCallback(m_dismissListener)

        // setup the close button and add a OnClickListener to this button
        val closeButton = view.findViewById<Button>(ViewIds.close_button)
        closeButton.setOnClickListener(View.OnClickListener { dismiss() })


        val staticsPartitionsRecycler = view.findViewById<RecyclerView>(ViewIds.partitions_list)
        val partitionsLayoutManager: LinearLayoutManager = LinearLayoutManager(view.context)
        staticsPartitionsRecycler.layoutManager = partitionsLayoutManager
        // The arguments must hold a serializable List under PARTITION_DATA_LIST, and a missing
        // entry makes this cast fail.
        val items: List<PartitionDataHolder> = arguments?.getSerializable(PARTITION_DATA_LIST) as List<PartitionDataHolder>
        m_partitionAdapter = PartitionDataAdapter(context)
        // Applies a listener stored by an earlier setOnPartitionSelectListener call.
        m_partitionAdapter!!.setClickListener(m_partitionSelectListener)
        m_partitionAdapter?.setPartitions(items)
        staticsPartitionsRecycler.adapter = m_partitionAdapter

        // restore the latest selected partition
        var selectedPartition: Serializable? = savedInstanceState?.getSerializable(SELECTED_PARTITION)
        // Saved state wins over the arguments, so after recreation the latest choice is shown, not
        // the initial one.
        if (selectedPartition == null) {
            selectedPartition = arguments?.getSerializable(SELECTED_PARTITION)
        }

        if (selectedPartition != null) {
            // selectPartition matches by equality, so a deserialized copy still selects the
            // adapter's own instance.
            m_partitionAdapter?.selectPartition(selectedPartition as PartitionDataHolder)
        }
    }

    /**
     * definition of the BottomSheetBehavior's behavior to check the states of the sheet
     * and close the BottomSheet when the BottomSheet is hidden.
     */
    private val m_dismissListener: BottomSheetBehavior.BottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(
                bottomSheet: View,
                slideOffset: Float
            ) {
            }

            // Only STATE_HIDDEN is acted on, and the fragment is removed from its parent manager
            // so no empty sheet remains; other states are ignored.
            override fun onStateChanged(
                p0: View,
                newState: Int
            ) {
                // remove this fragment if the bottom sheet is hidden
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    // get the current FragmentManager
                    val fragmentManager = parentFragmentManager
                    // begin the transaction
                    val transaction = fragmentManager
                        .beginTransaction()
                    // remove this Fragment
                    transaction.remove(this@PartitionDataBottomSheetDialogFragment)
                    // commit the changes
                    transaction.commit()
                }
            }
        }

    /**
     * Safe to call either before the view exists, when only the field is set, or after, when the
     * live adapter is updated too.
     */
    fun setOnPartitionSelectListener(listener: SelectionAdapter.ItemClickListener<PartitionDataHolder>) {
        m_partitionSelectListener = listener
        m_partitionAdapter?.setClickListener(listener)
    }

    companion object {
        /**
         * These keys are shared by the arguments and the saved state, and SELECTED_PARTITION is
         * read from both.
         */
        const val PARTITION_DATA_LIST: String = "PARTITION_DATA_BOTTOMSHEETDIALOGFRAGMENT.LIST"
        const val SELECTED_PARTITION: String = "PARTITION_DATA_BOTTOMSHEETDIALOGFRAGMENT.SELECTED"
    }
}
