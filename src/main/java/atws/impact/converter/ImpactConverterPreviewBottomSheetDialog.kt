package atws.impact.converter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.flags.OrderPreviewModel
import app.impact5.ImpactWarningsEditor
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import app.resources2.ResourceStrings
import text.StringUtils

/**
 * The preview of the conversion: its cost and warnings once the impact came (updatePreview), or
 * the error when it failed (previewFailed). It opens with the impact the flow already holds.
 */
class ImpactConverterPreviewBottomSheetDialog : TwsBottomSheetDialogFragment() {
    private var m_text: TextView? = null
    private var m_progress: View? = null
    private var m_warnings: ImpactWarningsEditor? = null

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.impact_converter_preview_bottom_sheet, container, false)
    }

    override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
        super.onViewCreated(root, savedInstanceState)
        m_text = root.findViewById(R.id.text)
        m_progress = root.findViewById(R.id.balance_progress)
        m_warnings = ImpactWarningsEditor(root.findViewById(R.id.warnings_panel))
        val subs = (activity as? ImpactCurrencyConverterActivity)?.getSubscription()
        val impact = subs?.impactData
        if (impact != null) {
            updatePreview(impact)
        }
    }

    fun updatePreview(info: OrderPreviewModel.OrderPreviewInfo?) {
        if (info == null || !info.isSuccess) {
            previewFailed(info?.errorMessage())
            return
        }
        m_progress?.visibility = View.GONE
        m_text?.text = info.cost
        val warnings = m_warnings ?: return
        if (info.warnings().isEmpty()) {
            warnings.hide()
        } else {
            warnings.show(info)
            warnings.setWarnings(info.warnings())
        }
    }

    /** An empty message falls back to the generic impact failure text. */
    fun previewFailed(errorMessage: String?) {
        m_progress?.visibility = View.GONE
        m_warnings?.hide()
        m_text?.text = if (StringUtils.isNotEmpty(errorMessage)) errorMessage else ResourceStrings.getString(R.string.FAILED_TO_GET_IMPACT)
    }

    companion object {
        /** The tag the preview is shown under; the activity finds it by this tag. */
        const val TAG = "atws.impact.converter.ImpactConverterPreviewBottomSheetDialog"

        fun create(): ImpactConverterPreviewBottomSheetDialog {
            return ImpactConverterPreviewBottomSheetDialog()
        }
    }
}
