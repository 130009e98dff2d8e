package atws.impact.options

import android.view.View
import atws.app.R
import control.Record

/**
 * Shows the open interest verbatim; a null result passes through unchanged.
 */
class OpenInterestColumn(view: View?) : ImpactOptionChainFragment.ValueColumn(R.string.OPTION_OPEN_INTEREST, view!!) {
    override fun formatValue(record: Record): String? {
        return record.openInterest()
    }
}
