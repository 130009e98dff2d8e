package atws.shared.activity.orders.oe2

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import app.orderedit.OrderEditorCallback
import app.orderedit.OrderEditorParcel

import atws.activity.base.BaseActivity

/**
 * The order editor sheet of the order entry screen: the editors that the order's callback enables
 * (Oe2EditorAdapter), one page each, side by side. The order entry holder adds it to its
 * coordinator under TAG and hands it the callback; the statics reach the sheet shown in an
 * activity by that tag.
 */
class Oe2EditorBottomSheetDialog : Fragment() {
    private var m_editorCallback: OrderEditorCallback? = null
    private var m_adapter: Oe2EditorAdapter? = null
    private var m_list: RecyclerView? = null
    private var m_editorType: Oe2EditorType? = null

    fun modifiedValueListener(callback: OrderEditorCallback) {
        m_editorCallback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (m_editorType == null) {
            m_editorType = arguments?.getParcelable(EDITOR_PARCEL, OrderEditorParcel::class.java)?.startingEditorType
        }
    }

    /**
     * A sheet restored without its callback (the holder that showed it is gone) has no view; the
     * new holder dismisses it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val callback = m_editorCallback ?: return null
        val adapter = Oe2EditorAdapter(callback) { dismiss() }
        m_adapter = adapter
        return RecyclerView(inflater.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            this.adapter = adapter
            PagerSnapHelper().attachToRecyclerView(this)
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // The page the user swiped to is the current editor.
                        val position = (recyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                        adapter.getVisibleEditors().getOrNull(position)?.let { selectEditor(it, false) }
                    }
                }
            })
            m_list = this
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        m_editorType?.let { updateEditorType(it) }
    }

    override fun onDestroyView() {
        m_list = null
        m_adapter = null
        super.onDestroyView()
    }

    /**
     * Shows the given editor's page and makes its order row the current one.
     */
    fun updateEditorType(type: Oe2EditorType) {
        selectEditor(type, true)
    }

    private fun selectEditor(type: Oe2EditorType, scroll: Boolean) {
        m_editorType = type
        val position = m_adapter?.getVisibleEditors()?.indexOf(type) ?: -1
        if (position < 0) {
            return
        }
        if (scroll) {
            m_list?.scrollToPosition(position)
        }
        m_editorCallback?.selectEditor(type)
    }

    /**
     * Goes on to the editor after the current one; after the last one the sheet closes.
     */
    fun requestNextEditor() {
        val editors = m_adapter?.getVisibleEditors() ?: return
        val next = editors.getOrNull(editors.indexOf(m_editorType) + 1)
        if (next != null) {
            updateEditorType(next)
        } else {
            dismiss()
        }
    }

    fun dismiss() {
        if (isAdded && !parentFragmentManager.isStateSaved) {
            parentFragmentManager.beginTransaction().remove(this).commit()
        }
        m_editorCallback?.onDismiss()
    }

    private fun notifyEditor(type: Oe2EditorType, payload: Any?) {
        val position = m_adapter?.getVisibleEditors()?.indexOf(type) ?: -1
        if (position >= 0) {
            m_adapter?.notifyItemChanged(position, payload)
        }
    }

    companion object {
        const val TAG = "OrderEntryEditorBottomSheetDialog"
        private const val EDITOR_PARCEL = "atws.oe2.editor_parcel"

        @JvmStatic
        fun newInstance(parcel: OrderEditorParcel): Oe2EditorBottomSheetDialog =
            Oe2EditorBottomSheetDialog().apply {
                arguments = Bundle().apply { putParcelable(EDITOR_PARCEL, parcel) }
            }

        private fun find(activity: Activity?): Oe2EditorBottomSheetDialog? =
            (activity as? FragmentActivity)?.supportFragmentManager?.findFragmentByTag(TAG) as? Oe2EditorBottomSheetDialog

        /**
         * Closes the sheet shown in the activity; false when none was shown.
         */
        @JvmStatic
        fun dismissEditor(activity: Activity?): Boolean = find(activity)?.let { it.dismiss(); true } ?: false

        @JvmStatic
        fun updateEstimateLabel(activity: Activity?) {
            find(activity)?.apply {
                notifyEditor(Oe2EditorType.QUANTITY, "ESTIMATED_AMOUNT_CHANGE")
                notifyEditor(Oe2EditorType.AMOUNT, "ESTIMATED_AMOUNT_CHANGE")
            }
        }

        /**
         * The record changed: every editor is bound again (prices, position, estimates).
         */
        @JvmStatic
        fun updateFromRecord(activity: FragmentActivity?) {
            find(activity)?.m_adapter?.let { it.notifyItemRangeChanged(0, it.itemCount) }
        }

        @JvmStatic
        fun updateEditor(activity: FragmentActivity?, type: Oe2EditorType) {
            find(activity)?.notifyEditor(type, null)
        }

        @JvmStatic
        fun enableEditor(activity: BaseActivity<*>?, enabled: Boolean, type: Oe2EditorType) {
            find(activity)?.m_adapter?.setEditorEnabled(enabled, type)
        }

        /**
         * The order row's field was typed into: the editor's wheel and percent buttons follow it.
         */
        @JvmStatic
        fun valueChangedByField(activity: FragmentActivity?, type: Oe2EditorType) {
            find(activity)?.apply {
                notifyEditor(type, "SPINNER_SELECTION_CHANGED")
                notifyEditor(type, "PERCENT_INPUT_CHANGED")
            }
        }
    }
}
