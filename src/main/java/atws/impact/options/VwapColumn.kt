package atws.impact.options

import android.view.View
import atws.app.R
import control.Record

/**
 * Shows the string from X3 verbatim; a null result passes through unchanged.
 */
class VwapColumn(view: View?) : ImpactOptionChainFragment.ValueColumn(R.string.VWAP, view!!) {
    override fun formatValue(record: Record): String? {
        return record.X3()
    }
}
