package atws.impact.options

import android.view.View
import atws.app.R
import control.Record

/**
 * Shows the string from h2 verbatim; a null result passes through unchanged.
 */
class ImpliedVolatilityColumn(view: View?) : ImpactOptionChainFragment.ValueColumn(R.string.IMPLIED_VOLATILITY_ABBREVIATION, view!!) {

    override fun formatValue(record: Record): String? {
        return record.h2()
    }
}
