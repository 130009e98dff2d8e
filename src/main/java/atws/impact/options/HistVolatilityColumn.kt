package atws.impact.options

import android.view.View
import atws.app.R
import control.Record

/**
 * Shows the string from i2 verbatim; a null result passes through unchanged.
 */
class HistVolatilityColumn(view: View?) : ImpactOptionChainFragment.ValueColumn(R.string.IV_LAST_HIST_VOL_PCT, view!!) {
    override fun formatValue(record: Record): String? {
        return record.i2()
    }
}
