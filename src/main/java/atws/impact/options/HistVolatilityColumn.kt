package atws.impact.options

import android.view.View
import atws.app.R
import control.Record

/**
 * Shows the historical volatility verbatim; a null result passes through unchanged.
 */
class HistVolatilityColumn(view: View?) : ImpactOptionChainFragment.ValueColumn(R.string.IV_LAST_HIST_VOL_PCT, view!!) {
    override fun formatValue(record: Record): String? {
        return record.histVolatility()
    }
}
