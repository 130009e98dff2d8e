package atws.impact.options

import android.view.View
import atws.app.R
import control.Record

/**
 * Shows the implied volatility verbatim; a null result passes through unchanged.
 */
class ImpliedVolatilityColumn(view: View?) : ImpactOptionChainFragment.ValueColumn(R.string.IMPLIED_VOLATILITY_ABBREVIATION, view!!) {

    override fun formatValue(record: Record): String? {
        return record.impliedVolatility()
    }
}
