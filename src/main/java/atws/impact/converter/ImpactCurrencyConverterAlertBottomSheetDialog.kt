/*
 * Shows a bottom-sheet alert before the conversion preview. Either button dismisses it and opens
 * ImpactConverterPreviewBottomSheetDialog. "Don't show again" also records the "converter_alert"
 * flag in PersistentStore.
 */
package atws.impact.converter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import persistent.PersistentStore

class ImpactCurrencyConverterAlertBottomSheetDialog : TwsBottomSheetDialogFragment() {
  override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
    super.onViewCreated(root, savedInstanceState)
    root.findViewById<View>(R.id.dont_show_again).setOnClickListener { v: View? ->
      PersistentStore.instance().setDontShowAgain("converter_alert")
      navigateToPreview()
    }

    root.findViewById<View>(R.id.continue_button)
        .setOnClickListener(View.OnClickListener { v: View? -> navigateToPreview() })
  }

  private fun navigateToPreview() {
    dismiss()
    // Shown with the same tag that the activity's showPreviewBottomSheet and
    // showPreviewBottomSheetError look up.
    ImpactConverterPreviewBottomSheetDialog.create().show(parentFragmentManager, "atws.impact.converter.ImpactConverterPreviewBottomSheetDialog")
  }

  override fun onCreateViewGuarded(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View {
    val view = inflater.inflate(R.layout.impact_currency_converter_alert_bottom_sheet_fragment, container, false)
    return view
  }

  companion object {
    fun create(): TwsBottomSheetDialogFragment {
      return ImpactCurrencyConverterAlertBottomSheetDialog()
    }
  }
}
