package atws.impact.options

import android.view.View
import atws.app.R
import control.Record

/**
 * Shows the VWAP verbatim; a null result passes through unchanged.
 */
class VwapColumn(view: View?) : ImpactOptionChainFragment.ValueColumn(R.string.VWAP, view!!) {
    override fun formatValue(record: Record): String? {
        return record.vwap()
    }
}
