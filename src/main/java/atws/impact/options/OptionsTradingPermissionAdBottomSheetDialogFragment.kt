/*
 * Bottom sheet promoting options trading permission. Its button opens the enable-trading flow with
 * the options security type, closes the sheet, then reports the tap to telemetry. TAG and
 * newInstance serve callers that show the sheet.
 */
package atws.impact.options

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import atws.activity.contractdetails.TradingPermissionUtils
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import app.login.telemetry.OptionsToolsTelemetry
import app.contracts.SecType

class OptionsTradingPermissionAdBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.impact_options_trading_permission_bottom_dialog_fragment, container, false).apply {
            this.findViewById<Button>(R.id.request_permission).setOnClickListener {
                // The sectype entry limits the request to the options security type code.
                TradingPermissionUtils.openEnableTradeSso(activity, mutableMapOf("sectype" to SecType.OPTIONS.code))
                dismiss()
                OptionsToolsTelemetry.instance.reportTradingPermissionOptionsTapped()
            }
        }

    companion object {
        const val TAG = "OptionsTradingPermissionAdBottomSheetDialogFragment"

        @JvmStatic
        fun newInstance() = OptionsTradingPermissionAdBottomSheetDialogFragment()
    }
}
